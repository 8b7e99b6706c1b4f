/*
 * Static helpers that read one attribute at a time through a one-element TypedArray, taken either
 * from a context's theme or from a Theme built with getStyle. Each helper recycles the array
 * before returning.
 */
package com.cyvario.acc;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

//Reads colours and styles from the theme of a screen.
public class ThemeUtils {

  //The resource a theme attribute refers to, 0 if it refers to none.
  public static int getResourceId(Context context, int attr) {
    TypedArray values = context.obtainStyledAttributes(new int[] {attr});
    // Index 0 because the array holds only the single requested attribute.
    int resId = values.getResourceId(0, 0);
    values.recycle();
    return resId;
  }

  //The context's theme with the style applied over it.
  public static Resources.Theme getStyle(Context context, int styleRes) {
    return new ContextThemeWrapper(context, styleRes).getTheme();
  }

  public static int getTextColor(Resources.Theme theme) {
    // Primary text falls back to 0 when the theme lacks it; secondary text falls back to the
    // caller's colour.
    return getColor(theme, android.R.attr.textColorPrimary, 0);
  }

  public static int getSecondaryTextColor(Resources.Theme theme, int fallbackColor) {
    return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
  }

  public static int getColor(Context context, int attr) {
    return getColor(context.getTheme(), attr, 0);
  }

  private static int getColor(Resources.Theme theme, int attr, int fallbackColor) {
    TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
    int color = values.getColor(0, fallbackColor);
    values.recycle();
    return color;
  }
}
