/*
 * Marks one track as downloaded in a named cache file, on a worker thread under a foreground
 * notification. It uses the map registered with AudioCacheService, else loads it with
 * AudioCacheLoader.readFile, else starts an empty one. It then sets the path, the downloaded flag
 * and the status, registers the map and writes it back with AudioCacheSaver.writeFile. The reply
 * carries every extra of the request, so the receiver can tell which key and file it concerns.
 */
package clar.amharicquran.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the working one: SET_DOWNLOADED marks
 * extra.KEY downloaded at extra.PATH in the map of extra.AUDIO_CACHE_FILENAME, registers and
 * writes that map, and answers SAVED (or ERROR) with all the extras of the request. Started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
   /**
    * Its own notification id, apart from the saver's 2.
    */
   private static final int NOTIFICATION_ID = 3;

   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Any other action does nothing here but still leaves the foreground below.
      if ("clar.amharicquran.luna.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      {
         String fileName = intent.getStringExtra("clar.amharicquran.luna.extra.AUDIO_CACHE_FILENAME");
         String key = intent.getStringExtra("clar.amharicquran.luna.extra.KEY");
         String action = "clar.amharicquran.luna.AudioCacheUpdater.broadcast.SAVED";
         try
         {
            // The registered map, else the one in the file, else a new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
            {
               try
               {
                  map = AudioCacheLoader.readFile(this, fileName);
               }
               catch (FileNotFoundException e)
               {
                  // A missing file means a fresh map. Any other read failure goes to the outer
                  // catch and answers ERROR.
                  map = new AudioCacheMap(null);
               }
            }
            map.setPath(key, intent.getStringExtra("clar.amharicquran.luna.extra.PATH"));
            map.setDownloaded(key, true);
            // setStatus notifies the map's listener when the status changed. A map freshly read or
            // created here has no listener.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Registered before writing, so the registered map holds the update even when the
            // write then fails and the answer is ERROR.
            AudioCacheService.putCacheMap(fileName, map);
            AudioCacheSaver.writeFile(this, fileName, map);
         }
         catch (IOException e)
         {
            action = "clar.amharicquran.luna.AudioCacheUpdater.broadcast.ERROR";
         }
         Intent broadcast = new Intent(action);
         broadcast.addCategory("android.intent.category.DEFAULT");
         // Copies all of the request's extras, including KEY, PATH and AUDIO_CACHE_FILENAME, into
         // the reply.
         broadcast.putExtras(intent);
         LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
      }
      stopForeground(true);
   }
}
