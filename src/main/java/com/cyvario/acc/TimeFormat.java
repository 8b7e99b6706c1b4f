/*
 * Truncates to whole seconds and never rolls minutes into hours, e.g. 3725000 ms gives "62:05".
 */
package com.cyvario.acc;

import java.util.Locale;

//Shows a time in milliseconds as minutes and seconds, "0:00" for zero.
public class TimeFormat {

  public static String format(int millis) {
    int seconds = millis / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
