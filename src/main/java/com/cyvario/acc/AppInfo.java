/*
 * Looks up the app's display name: getNameRes reads the manifest label's resource id, and
 * getAppName turns it into text.
 */
package com.cyvario.acc;

import android.content.Context;

//The app's name, as the manifest gives it.
public class AppInfo {

  //The string resource of the app's label.
  public static int getNameRes(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getAppName(Context context, int nameRes) {
    return context.getString(nameRes);
  }
}
