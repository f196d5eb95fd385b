/*
 * Wraps a task so that it reruns every 500 ms on the main looper for as long as running stays
 * true. The caller sets running and posts task to start it. Clearing running ends the chain after
 * the next run.
 */
package clar.amharicquran.luna;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set.
 */
public class BlinkTimer
{
   public final Handler handler = new Handler(Looper.getMainLooper());
   public final long interval = 500L;
   public boolean running;
   public final Runnable task;

   public BlinkTimer(final Runnable blink)
   {
      task = new Runnable()
      {
         @Override
         public void run()
         {
            blink.run();
            if (running)
               handler.postDelayed(this, interval);
         }
      };
   }
}
