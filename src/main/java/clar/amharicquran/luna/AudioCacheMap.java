/*
 * Holds per-URL cache records in a HashMap guarded by the map's own lock, and stores them in a
 * versioned binary format. Getters answer with a blank item's values for absent keys and store
 * nothing, while setters create the item on first use through itemFor. Status setters compare the
 * old and new status under the lock but call the listener after releasing it. mergeFrom, read and
 * write let the loader, saver and updater services combine, load and save maps.
 */
package clar.amharicquran.luna;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache file, by key (the file URL). Safe to use from several threads: the
 * helper services read, change and write maps on their worker threads.
 */
public class AudioCacheMap
{
   public interface DeleteCallback
   {
      void onFileDeleted(String key, String filePath, boolean success);
   }

   private static final int VERSION = 1;

   /**
    * A shared instance built with no delete callback.
    */
   public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   /** Only stored here; AudioCacheService reads and sets it. */
   public volatile DeleteCallback deleteCallback;
   /** Told (key, new status) each time an item's status actually changes. */
   public volatile AudioCacheStatusListener statusListener;

   /**
    * Guarded by this map's lock and touched only inside synchronized methods or blocks. The two
    * volatile callback fields are read without the lock.
    */
   private final Map<String, CacheItem> items = new HashMap<>();

   public AudioCacheMap(DeleteCallback deleteCallback)
   {
      this.deleteCallback = deleteCallback;
   }

   public synchronized boolean contains(String key)
   {
      return items.containsKey(key);
   }

   /** The stored item, or a fresh empty one when the key is absent. */
   public synchronized CacheItem getItem(String key)
   {
      CacheItem item = items.get(key);
      // The blank item is not put into items, so reading an unknown key leaves contains(key)
      // false.
      return item != null ? item : CacheItem.empty();
   }

   public synchronized int getProgress(String key)
   {
      return getItem(key).progress;
   }

   public synchronized void setProgress(String key, int progress)
   {
      // Unlike the getters, every setter adds the key when it is absent, so setProgress on a new
      // key makes contains(key) true.
      itemFor(key).progress = progress;
   }

   public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
   {
      boolean changed;
      synchronized (this)
      {
         CacheItem item = itemFor(key);
         item.progress = progress;
         // Compared before the assignment, so setting the same status again notifies nobody. For
         // example, PAUSED to PAUSED sends nothing, while PAUSED to PLAYING sends one call.
         changed = item.status != status;
         item.status = status;
      }
      if (changed)
      {
         // Called after the synchronized block ends, so the listener runs without this map's lock
         // held.
         notifyStatus(key, status);
      }
   }

   public synchronized CacheItem.CacheState getStatus(String key)
   {
      return getItem(key).status;
   }

   public void setStatus(String key, CacheItem.CacheState status)
   {
      boolean changed;
      synchronized (this)
      {
         CacheItem item = itemFor(key);
         changed = item.status != status;
         item.status = status;
      }
      if (changed)
      {
         notifyStatus(key, status);
      }
   }

   public synchronized boolean isDownloaded(String key)
   {
      return getItem(key).downloaded;
   }

   public synchronized void setDownloaded(String key, boolean downloaded)
   {
      itemFor(key).downloaded = downloaded;
   }

   public synchronized String getPath(String key)
   {
      return getItem(key).path;
   }

   public synchronized void setPath(String key, String path)
   {
      itemFor(key).path = path;
   }

   /**
    * Adds the other map's items. For a key in both maps the other's item wins, unless only this
    * map's item is downloaded.
    */
   public void mergeFrom(AudioCacheMap other)
   {
      List<CacheItem> others;
      // The other map's items are copied under its lock first, and the two locks are never held
      // together.
      synchronized (other)
      {
         others = new ArrayList<>(other.items.values());
      }
      synchronized (this)
      {
         for (CacheItem item : others)
         {
            CacheItem mine = items.get(item.key);
            // Examples: mine downloaded and the other not keeps mine. Mine not downloaded is
            // replaced by the other whatever its flag. Both downloaded lets the other win. Merged
            // items go in directly, with no status notification.
            if (mine == null || !mine.downloaded || item.downloaded)
            {
               items.put(item.key, item);
            }
         }
      }
   }

   /** The folder on external storage where downloads are kept. */
   public String getDirectory()
   {
      // The shared Podcasts folder on external storage. The path is worked out on every call, and
      // the folder is not created here.
      File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
      return new File(podcasts, "clar.amharicquran.luna").getPath();
   }

   /**
    * A file in getDirectory() named after the URI's last path segment, prefixed with the URI's hash
    * so that equal names from different URIs do not collide.
    */
   public String createPath(String uri)
   {
      String name = Uri.parse(uri).getLastPathSegment();
      // toHexString treats the hash as unsigned. Example: a URI ending in /ep1.mp3 whose hashCode
      // is 255 gives a name ending in ff_ep1.mp3, and a URI with no path segment gives just ff.
      String prefix = Integer.toHexString(uri.hashCode());
      return new File(getDirectory(), name != null ? prefix + "_" + name : prefix).getPath();
   }

   /** Writes the version, the item count, then each item's fields in a fixed order. */
   public synchronized void write(DataOutputStream out) throws IOException
   {
      out.writeInt(VERSION);
      // The count comes before the records so that read knows how many follow. The field order
      // here must match read exactly.
      out.writeInt(items.size());
      for (CacheItem item : items.values())
      {
         out.writeUTF(item.key);
         out.writeUTF(item.path);
         out.writeInt(item.progress);
         out.writeBoolean(item.downloaded);
         // Status is stored by enum constant name, so renaming a CacheState constant makes files
         // written before the rename unreadable.
         out.writeUTF(item.status.name());
      }
   }

   /** Reads what write wrote; the new map has no callbacks. */
   public static AudioCacheMap read(DataInputStream in) throws IOException
   {
      int version = in.readInt();
      // Any other version fails the whole read with IOException, which AudioCacheLoader reports as
      // ERROR.
      if (version != VERSION)
      {
         throw new IOException("Unknown audio cache version " + version);
      }
      AudioCacheMap map = new AudioCacheMap(null);
      // Counts down from the stored number, so a count of zero or less yields an empty map.
      for (int count = in.readInt(); count > 0; count--)
      {
         CacheItem item = new CacheItem();
         item.key = in.readUTF();
         item.path = in.readUTF();
         item.progress = in.readInt();
         item.downloaded = in.readBoolean();
         item.status = CacheItem.CacheState.valueOf(in.readUTF());
         // Items are put straight into the map, so loading sends no status notifications.
         map.items.put(item.key, item);
      }
      return map;
   }

   // The item of key, created when absent. Called with the lock held.
   private CacheItem itemFor(String key)
   {
      CacheItem item = items.get(key);
      if (item == null)
      {
         // Apart from its key, the new item keeps CacheItem's default field values.
         item = new CacheItem();
         item.key = key;
         items.put(key, item);
      }
      return item;
   }

   private void notifyStatus(String key, CacheItem.CacheState status)
   {
      // Read once into a local, so a concurrent change to the volatile field cannot turn it null
      // between the check and the call.
      AudioCacheStatusListener listener = statusListener;
      if (listener != null)
      {
         listener.onStatusChanged(key, status);
      }
   }
}
