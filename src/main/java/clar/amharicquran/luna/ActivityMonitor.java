/*
 * Keeps, in one static field shared by every caller, the class name of whichever activity was most
 * recently reported as stopped.
 */
package clar.amharicquran.luna;

import android.app.Activity;

/**
 * Remembers which of the app's screens was stopped last.
 */
public final class ActivityMonitor
{
   private static String lastStopped = "";

   private ActivityMonitor()
   {
   }

   public static void onActivityStopped(Activity activity)
   {
      lastStopped = activity.getClass().getName();
   }
}
