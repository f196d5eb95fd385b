/*
 * Saves a registered cache map from a worker thread while a foreground notification shows.
 * onStartCommand enters the foreground before IntentService queues the request. onHandleIntent
 * then looks the map up by file name, writes it through writeFile and broadcasts the result.
 * stopForeground removes the notification after each request. notification and writeFile are
 * shared with AudioCacheUpdater, which uses the same write path.
 */
package clar.amharicquran.luna;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under extra.FILENAME (AudioCacheService.getCacheMap) to the
 * app's private file of that name and answers SAVED, or ERROR when there is no such map or the
 * write fails. Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
   /** Distinct from AudioCacheService's download notification, which may be showing meanwhile. */
   private static final int NOTIFICATION_ID = 2;

   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   /** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
   static Notification notification(Context context)
   {
      // Built on the audio_cache channel. setOnlyAlertOnce keeps later posts under the same id
      // from alerting again.
      return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).setShowWhen(false).build();
   }

   /** Writes the map to the app's private file, replacing it. */
   static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException
   {
      // MODE_PRIVATE replaces the file's old contents. The buffered stream must be closed for them
      // to reach the file.
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
      try
      {
         map.write(out);
      }
      finally
      {
         // Closing flushes the buffer. Without it, the tail of the map would not be written.
         out.close();
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // startForegroundService requires this soon after the start, so it runs here on the main
      // thread rather than in onHandleIntent on the worker.
      startForeground(NOTIFICATION_ID, notification(this));
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String fileName = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      // ERROR is the default, and only a completed write replaces it.
      String action = "clar.amharicquran.luna.AudioCacheSaver.broadcast.ERROR";
      if (map != null)
      {
         try
         {
            writeFile(this, fileName, map);
            action = "clar.amharicquran.luna.AudioCacheSaver.broadcast.SAVED";
         }
         catch (IOException e)
         {
            // answered with ERROR
         }
      }
      Intent broadcast = new Intent(action);
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("clar.amharicquran.luna.extra.FILENAME", fileName);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
      // Runs after every request, and true also removes the notification.
      stopForeground(true);
   }
}
