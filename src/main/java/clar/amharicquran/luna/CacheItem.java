/*
 * Holds one cache entry as public, unchecked fields, plus the state enum whose labels come from
 * string resources looked up by ordinal. empty() returns an entry that has only the field
 * defaults.
 */
package clar.amharicquran.luna;

import android.content.Context;

/**
 * One entry of an audio cache map: the file URL (key), where its download lives, the resume
 * position in ms, whether the download is complete, and its state.
 */
public class CacheItem
{
   public enum CacheState
   {
      NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STOPPED, PLAYING, PAUSED, STREAMING, CANCELLED, ERROR;

      /** The label shown for this state: the string resource status_<name in lower case>. */
      public String getLabel(Context context)
      {
         // The ordinal indexes LABELS, so both must list the states in the same order. A state
         // added without a label throws ArrayIndexOutOfBoundsException here.
         return context.getString(LABELS[ordinal()]);
      }
   }

   /** The labels of the states, in their order. */
   private static final int[] LABELS = {
      R.string.status_none, R.string.status_queued, R.string.status_downloading, R.string.status_downloaded,
      R.string.status_ready, R.string.status_stopped, R.string.status_playing, R.string.status_paused,
      R.string.status_streaming, R.string.status_cancelled, R.string.status_error
   };

   public String key = "";
   public String path = "";
   public int progress;
   public boolean downloaded;
   public CacheState status = CacheState.NONE;

   /** A fresh item: no key, no path, no progress, not downloaded, status NONE. */
   public static CacheItem empty()
   {
      return new CacheItem();
   }
}
