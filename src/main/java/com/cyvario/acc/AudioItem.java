/*
 * Describes one track as public, changeable fields and carries it between components as a
 * Parcelable. Tracks are told apart only by uri, through matches and the null-safe same. The type
 * decides where playback and caching look for the file.
 */
package com.cyvario.acc;

import android.os.Parcel;
import android.os.Parcelable;

//One track of a playlist: an asset, a remote file or a live stream.
public class AudioItem implements Parcelable {

  //The track types named in the screens' R.array.AudioNNNNNN_track_types.
  public enum Type {
    ASSET, REMOTE, STREAM,
    //A remote list of tracks (one uri a line, as in M3U); expanding a playlist replaces it by its tracks.
    PLAYLIST;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    static Type fromName(String name) {
      // Trims and uppercases in Locale.ROOT, so " stream " gives STREAM whatever the device
      // locale; a name that is no constant makes valueOf throw IllegalArgumentException.
      return Type.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
    }
  }

  /**
   * One shared instance: every empty() call returns this same object.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

  public String uri;
  public String title;
  public String description;
  public String album;
  public String artist;
  public String year;
  public Type type;

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  //Null-safe test that two items are the same track.
  public static boolean same(AudioItem a, AudioItem b) {
    return a == b || (a != null && a.matches(b));
  }

  public boolean matches(AudioItem other) {
    // A null uri never matches, not even on the same object; same() still counts that case as
    // equal through ==.
    return other != null && uri != null && uri.equals(other.uri);
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  public boolean isRemote() {
    // True for REMOTE, STREAM and PLAYLIST alike.
    return type != Type.ASSET;
  }

  //A remote file can be downloaded for offline play; a live stream has no end to download.
  public boolean isCacheable() {
    return type == Type.REMOTE;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The fields go out in this order and CREATOR reads them back in the same order, so adding or
    // moving a field means changing both; the type travels by its constant name.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      item.type = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
