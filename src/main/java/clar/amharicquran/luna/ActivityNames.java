package clar.amharicquran.luna;

import android.content.Context;

/**
 * Names the app's screens by their position in activity_000_classes.
 */
public final class ActivityNames
{
   private ActivityNames()
   {
   }

   /**
    * Returns "" for a position outside the list.
    */
   public static String getTitle(Context context, int index)
   {
      String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
      return (index >= 0 && index < classes.length) ? classes[index] : "";
   }
}
