/*
 * Models one track of a playlist and carries it between components as a Parcelable. Its identity
 * is its url together with its source: isSameTrack and sameTrack compare both, so an asset and a
 * remote track with the same url stay different tracks. AudioService reads the source to choose
 * whether it opens the track from assets, from a cached download or from its url.
 */
package com.syriVan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of a playlist: its tags, its url (the identity, the cache key, and for a bundled file the
 * asset's name under the playlist folder) and where it plays from.
 */
public class AudioItem implements Parcelable {
  /** Where a track plays from; its lower-case name is its type in the AudioNNN_track_types arrays. */
  public enum Source {
    /** A file bundled in assets/, under the playlist folder. */
    ASSET,
    /** A file on a server, which can be downloaded into the cache. */
    REMOTE,
    /** A live stream. */
    STREAM,
    /** A podcast feed, which expanding turns into REMOTE tracks. */
    FEED;

    public boolean isLive() {
      return this == STREAM;
    }
  }

  /**
   * The url is null, which is what makes isSameTrack false in both directions.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.REMOTE);

  public String title;
  public String artist;
  public String album;
  public String year;
  public String url;
  public String description;
  public Source source;

  public AudioItem(String _url, String _title, String _description, Source _source) {
    url = _url;
    title = _title;
    description = _description;
    source = _source;
  }

  /** An item that is no track, so that no track is the same as it. */
  public static AudioItem empty() {
    return EMPTY;
  }

  /** The path of a bundled file in assets/: its name under the playlist folder, when there is one. */
  public String getAssetPath(String _folder) {
    // With folder "jazz" and url "a.mp3" this gives "jazz/a.mp3"; a null or empty folder gives the
    // url alone.
    return _folder != null && _folder.length() > 0 ? _folder + "/" + url : url;
  }

  /** What the rows and the now-playing text show for the track: its title, or its url without one. */
  public String getDisplayTitle() {
    return title != null && title.length() > 0 ? title : url;
  }

  public boolean isAsset() {
    return source == Source.ASSET;
  }

  /**
   * Everything that isn't an asset counts as remote, STREAM and FEED tracks included.
   */
  public boolean isRemote() {
    return !isAsset();
  }

  /**
   * Only REMOTE: streams and feeds are remote but have no file to download.
   */
  public boolean isDownloadable() {
    return source == Source.REMOTE;
  }

  public boolean isSameTrack(AudioItem _other) {
    // A null url never matches, not even another null url.
    return _other != null && url != null && url.equals(_other.url) && source == _other.source;
  }

  public static boolean sameTrack(AudioItem _a, AudioItem _b) {
    return _a != null && _a.isSameTrack(_b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel _out, int _flags) {
    _out.writeString(url);
    _out.writeString(title);
    _out.writeString(description);
    // The fields are written in this order and createFromParcel must read them in the same order;
    // the source goes as its enum name.
    _out.writeString(source.name());
    _out.writeString(artist);
    _out.writeString(album);
    _out.writeString(year);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel _in) {
      final AudioItem item = new AudioItem(_in.readString(), _in.readString(), _in.readString(), Source.valueOf(_in.readString()));
      item.artist = _in.readString();
      item.album = _in.readString();
      item.year = _in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int _size) {
      return new AudioItem[_size];
    }
  };
}
