/*
 * Downloads one URL for each queued intent on the IntentService worker thread, writing to a .part
 * file beside the target and renaming it only once the whole body has been read. Each step goes
 * out as a local broadcast built from the request's own extras, so receivers can tell which
 * request it answers: DOWNLOADING, throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * Cancellation is shared state. onStartCommand marks the URI at once on the main thread, the
 * worker checks the mark before connecting and after each read, and the CANCEL intent clears the
 * mark when it reaches the front of the queue.
 */
package clar.amharicquran.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads extra.FROM_URI over HTTP to extra.TO_PATH and reports each step as a
 * local broadcast carrying the request's extras.
 */
public class FileDownloader extends IntentService
{
   /**
    * Throttles PROGRESS broadcasts; the final count is always sent.
    */
   private static final long PROGRESS_INTERVAL_MS = 250;
   /**
    * URIs whose download is cancelled. onStartCommand adds them on the main thread; the worker
    * checks them between reads and drops one when it reaches that URI's CANCEL intent, which is
    * queued behind every download of it that the CANCEL meant to stop.
    */
   private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
   /**
    * Set in onCreate, which runs before any intent is handled.
    */
   private LocalBroadcastManager broadcastManager;

   public FileDownloader()
   {
      super("FileDownloader");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread before the intent is queued, so a CANCEL reaches a running download.
      if (intent != null && "clar.amharicquran.luna.FileDownloader.action.CANCEL".equals(intent.getAction()))
      {
         String uri = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
         if (uri != null)
         {
            cancelledUris.add(uri);
         }
      }
      // CANCEL intents are queued too, so onHandleIntent later clears the mark.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null) return;
      String fromUri = intent.getStringExtra("clar.amharicquran.luna.extra.FROM_URI");
      // A CANCEL that reaches the worker only clears its mark and downloads nothing.
      if ("clar.amharicquran.luna.FileDownloader.action.CANCEL".equals(intent.getAction()))
      {
         // Every download this CANCEL was meant for has been handled by now.
         if (fromUri != null)
         {
            cancelledUris.remove(fromUri);
         }
         return;
      }
      String toPath = intent.getStringExtra("clar.amharicquran.luna.extra.TO_PATH");
      File target = new File(toPath);
      // Bytes go to a sibling .part file, so a partial body never appears under the target name.
      File temp = new File(toPath + ".part");
      HttpURLConnection connection = null;
      try
      {
         // A download queued before its CANCEL was handled is dropped without connecting.
         if (cancelledUris.contains(fromUri))
         {
            send(intent, "clar.amharicquran.luna.FileDownloader.broadcast.CANCELLED");
            return;
         }
         connection = (HttpURLConnection) new URL(fromUri).openConnection();
         String accept = intent.getStringExtra("clar.amharicquran.luna.extra.ACCEPT_HEADER");
         if (accept != null)
         {
            connection.setRequestProperty("Accept", accept);
         }
         // getResponseCode sends the request. Any 4xx or 5xx status ends as ERROR carrying the
         // status line, for example "HTTP 404 Not Found".
         int status = connection.getResponseCode();
         if (status >= 400)
         {
            sendError(intent, "HTTP " + status + " " + connection.getResponseMessage());
            return;
         }
         String contentType = connection.getContentType();
         ArrayList<String> refused = intent.getStringArrayListExtra("clar.amharicquran.luna.extra.UNACCEPTABLE_MIME_TYPES");
         if (contentType != null && refused != null)
         {
            // Drops the parameters and the case, so "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg".
            String baseType = contentType.split(";")[0].trim().toLowerCase();
            if (refused.contains(baseType))
            {
               sendError(intent, "Unacceptable content type " + baseType);
               return;
            }
         }
         // getContentLengthLong returns -1 when the server sends no length, and that -1 is passed
         // on as TOTAL_BYTES.
         long total = connection.getContentLengthLong();
         send(intent, "clar.amharicquran.luna.FileDownloader.broadcast.DOWNLOADING");
         long count = 0;
         // Starting at 0 makes the first read always send PROGRESS; after that at most one goes
         // out every 250 ms. For example, reads at t, t+100 and t+260 send at t and at t+260.
         long lastProgressTime = 0;
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
         {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
               // Checked before writing, so a cancel stops the copy at the next read without
               // storing that chunk.
               if (cancelledUris.contains(fromUri))
               {
                  break;
               }
               out.write(buffer, 0, n);
               count += n;
               long now = System.currentTimeMillis();
               if (now - lastProgressTime >= PROGRESS_INTERVAL_MS)
               {
                  lastProgressTime = now;
                  sendProgress(intent, count, total);
               }
            }
         }
         // Checked again after the streams close, because a cancel may arrive after the last read.
         // The part file is removed and the target is left as it was.
         if (cancelledUris.contains(fromUri))
         {
            temp.delete();
            send(intent, "clar.amharicquran.luna.FileDownloader.broadcast.CANCELLED");
            return;
         }
         // Always sends the final count, which the throttle may have skipped.
         sendProgress(intent, count, total);
         // renameTo reports failure by returning false, not by throwing. The part file is then
         // removed and ERROR is sent.
         if (!temp.renameTo(target))
         {
            temp.delete();
            sendError(intent, "Unable to write " + toPath);
            return;
         }
         send(intent, "clar.amharicquran.luna.FileDownloader.broadcast.DOWNLOADED");
      }
      catch (IOException e)
      {
         // Network and file errors alike discard the part file. The message falls back to toString
         // when the exception has none.
         temp.delete();
         sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
      }
      finally
      {
         if (connection != null)
         {
            connection.disconnect();
         }
      }
   }

   /**
    * The broadcast carries a copy of the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
    * AUTOPLAY, AUTOPLAY_INTENT, ...) plus the given ones.
    */
   private Intent broadcast(Intent request, String action)
   {
      Intent intent = new Intent(action);
      // Receivers' IntentFilters must list CATEGORY_DEFAULT, because an intent only matches a
      // filter that contains all of its categories.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Copies every extra of the request. The keys added after this call are set on top of the
      // copy.
      intent.putExtras(request);
      return intent;
   }

   private void send(Intent request, String action)
   {
      broadcastManager.sendBroadcast(broadcast(request, action));
   }

   private void sendProgress(Intent request, long count, long total)
   {
      Intent intent = broadcast(request, "clar.amharicquran.luna.FileDownloader.broadcast.PROGRESS");
      intent.putExtra("clar.amharicquran.luna.extra.PROGRESS_BYTES", count);
      intent.putExtra("clar.amharicquran.luna.extra.TOTAL_BYTES", total);
      broadcastManager.sendBroadcast(intent);
   }

   private void sendError(Intent request, String message)
   {
      Intent intent = broadcast(request, "clar.amharicquran.luna.FileDownloader.broadcast.ERROR");
      intent.putExtra("clar.amharicquran.luna.extra.ERROR_MESSAGE", message);
      broadcastManager.sendBroadcast(intent);
   }
}
