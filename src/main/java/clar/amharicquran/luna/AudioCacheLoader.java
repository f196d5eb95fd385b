/*
 * Loads a saved audio cache map on the IntentService worker thread and reports the outcome by
 * local broadcast. onHandleIntent reads the file through readFile. It hands the map to
 * AudioCacheService.putCacheMap under the same file name, then picks the broadcast action from how
 * the read ended. The MERGE_AND_DELETE flag is echoed back unchanged, so the receiver decides what
 * to do with the loaded map.
 */
package clar.amharicquran.luna;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the app's private file extra.FILENAME, registers it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR, each with the file
 * name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService
{
   public AudioCacheLoader()
   {
      super("AudioCacheLoader");
   }

   /** Reads the map from the app's private file; FileNotFoundException when there is none. */
   static AudioCacheMap readFile(Context context, String fileName) throws IOException
   {
      // openFileInput throws FileNotFoundException when the private file does not exist, and
      // onHandleIntent reports that apart from other read failures.
      DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
      try
      {
         return AudioCacheMap.read(in);
      }
      finally
      {
         // Closing in finally releases the file even when read throws, for example on an unknown
         // version.
         in.close();
      }
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String fileName = intent.getStringExtra("clar.amharicquran.luna.extra.FILENAME");
      String action;
      try
      {
         // The map is registered only when the whole read succeeds. On any failure nothing is put.
         AudioCacheService.putCacheMap(fileName, readFile(this, fileName));
         action = "clar.amharicquran.luna.AudioCacheLoader.broadcast.LOADED";
      }
      catch (FileNotFoundException e)
      {
         // This catch must come before the IOException one, because FileNotFoundException is a
         // subclass of it.
         action = "clar.amharicquran.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
      }
      catch (IOException e)
      {
         action = "clar.amharicquran.luna.AudioCacheLoader.broadcast.ERROR";
      }
      Intent broadcast = new Intent(action);
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("clar.amharicquran.luna.extra.FILENAME", fileName);
      // Defaults to false when the request carried no flag.
      broadcast.putExtra("clar.amharicquran.luna.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("clar.amharicquran.luna.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
