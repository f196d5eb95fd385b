/*
 * Static helpers that turn seconds, milliseconds and byte counts into display strings.
 */
package clar.amharicquran.luna;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for the player's labels.
 */
public final class TimeFormatter
{
   private TimeFormatter()
   {
   }

   /**
    * Seconds as m:ss, or h:mm:ss from an hour on.
    */
   public static String formatDuration(int seconds)
   {
      // 3725 s gives 1, 2 and 5, formatted "1:02:05"; 125 s gives "2:05", with the minutes
      // unpadded under an hour.
      int hours = seconds / 3600;
      int minutes = (seconds / 60) % 60;
      int secs = seconds % 60;
      if (hours > 0)
         return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
      return String.format(Locale.US, "%d:%02d", minutes, secs);
   }

   /**
    * Milliseconds as m:ss.
    */
   public static String formatTime(int millis)
   {
      // Integer division drops the remainder, so 65999 ms shows as "1:05".
      return formatDuration(millis / 1000);
   }

   /**
    * Fills a format of percent, current size and total size, for example
    * "Downloading %1$d%% (%2$s of %3$s)".
    */
   public static String formatProgress(Context context, long current, long total, String format)
   {
      // Multiplying before dividing keeps precision: 512 of 2048 bytes gives 51200 / 2048 = 25. A
      // total of 0 throws ArithmeticException.
      int percent = (int)(current * 100 / total);
      return String.format(format, percent, Formatter.formatShortFileSize(context, current),
              Formatter.formatShortFileSize(context, total));
   }

   public static String formatBytes(Context context, long bytes, String format)
   {
      // formatShortFileSize formats with the context's locale.
      return String.format(format, Formatter.formatShortFileSize(context, bytes));
   }

   public static int toKb(long bytes)
   {
      // Truncates, so 1536 bytes gives 1.
      return (int)(bytes / 1024);
   }
}
