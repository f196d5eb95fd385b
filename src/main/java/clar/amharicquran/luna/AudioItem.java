/*
 * Describes one playlist track and classifies it by file URL and track type as stream-only, a
 * local file or downloadable over HTTP. The Parcel constructor and writeToParcel must keep the
 * same field order. CREATOR is what Android uses to rebuild items and arrays from a parcel.
 */
package clar.amharicquran.luna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels between the player and the screens as a Parcelable.
 */
public class AudioItem implements Parcelable
{
   public String fileUrl;
   public String title;
   public String description;
   public String date;
   public String artist;
   public String album;
   public String trackType;
   public int durationSeconds;
   /** Set on the track that the player has loaded. */
   boolean current;

   public AudioItem()
   {
   }

   public AudioItem(String fileUrl, String title, String description, String trackType)
   {
      this.fileUrl = fileUrl;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
   }

   protected AudioItem(Parcel in)
   {
      fileUrl = in.readString();
      title = in.readString();
      description = in.readString();
      date = in.readString();
      artist = in.readString();
      album = in.readString();
      trackType = in.readString();
      durationSeconds = in.readInt();
      // The flag travels as an int, and any non-zero value reads as true.
      current = in.readInt() != 0;
   }

   /** True for the track that the player has loaded (see Playlist.setCurrentIndex). */
   public boolean isCurrent()
   {
      return current;
   }

   /** True when the track plays with no cache: a stream-only track or a local file. */
   public boolean isPlayable()
   {
      return isStreamOnly() || fileUrl.startsWith("file:") || fileUrl.startsWith("/");
   }

   /** True when the track type says the track can only be streamed. */
   public boolean isStreamOnly()
   {
      // Case-insensitive, and a null trackType is simply not stream-only.
      return "stream".equalsIgnoreCase(trackType);
   }

   /** True for an http(s) URL that is not stream-only. */
   public boolean isDownloadable()
   {
      return (fileUrl.regionMatches(true, 0, "http://", 0, 7) || fileUrl.regionMatches(true, 0, "https://", 0, 8))
            && !isStreamOnly();
   }

   /** True when the other item is the same track, that is it has the same file URL. */
   public boolean matches(AudioItem other)
   {
      // Items with a null URL never match, so blank items are never taken for the same track.
      return other != null && fileUrl != null && fileUrl.equals(other.fileUrl);
   }

   @Override
   public int describeContents() { return 0; }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeString(fileUrl);
      dest.writeString(title);
      dest.writeString(description);
      dest.writeString(date);
      dest.writeString(artist);
      dest.writeString(album);
      dest.writeString(trackType);
      dest.writeInt(durationSeconds);
      // Must mirror the Parcel constructor's read order, so a new field goes at the same place in
      // both.
      dest.writeInt(current ? 1 : 0);
   }

   public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
   {
      @Override
      public AudioItem createFromParcel(Parcel in) { return new AudioItem(in); }

      @Override
      public AudioItem[] newArray(int size) { return new AudioItem[size]; }
   };
}
