/*
 * A single static lookup that ignores its context and returns the enum's only constant.
 */
package com.cyvario.acc;

import android.content.Context;

//The player settings; nothing sets another player type, so it is streaming.
public class PodcastPreferences {

  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
