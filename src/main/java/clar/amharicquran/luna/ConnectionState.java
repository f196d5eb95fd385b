/*
 * Tracks network availability in a static flag that the connectivity receiver sets and any thread
 * can read, and checks external storage when asked.
 */
package clar.amharicquran.luna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

/**
 * Keeps what the system last said of the network; registered in the manifest for
 * android.net.conn.CONNECTIVITY_CHANGE. Until a broadcast says otherwise the network counts as
 * available.
 */
public class ConnectionState extends BroadcastReceiver
{
   /**
    * Volatile, so a read on any thread sees the value the last broadcast wrote on the main thread.
    */
   private static volatile boolean available = true;

   public static boolean isAvailable()
   {
      return available;
   }

   /** True when external storage, where downloads go, is mounted. */
   public static boolean isStorageReady()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      // A broadcast without the no-connectivity extra counts as connected.
      available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
   }
}
