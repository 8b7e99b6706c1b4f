package com.cyvario.acc;

import android.app.Activity;
import android.widget.LinearLayout;

//A STAND-IN for the app's ad service, which is not rebuilt here: it shows no ads and uses no network.
public class AdManager {

  //Would show a banner in the layout; shows nothing.
  public static void loadBanner(Activity activity, LinearLayout layout) {
  }

  //Would reload the ads when a screen comes back; does nothing.
  public static void onActivityRestart() {
  }
}
