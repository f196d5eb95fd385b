/*
 * Small wrappers over theme attribute lookups.
 */
package clar.amharicquran.luna;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values out of the current theme.
 */
public final class ThemeUtils
{
   private ThemeUtils()
   {
   }

   /**
    * Returns the resource the theme attribute points to, or 0 when the theme does not set it.
    */
   public static int resolveThemeAttr(Context context, int attr)
   {
      TypedValue value = new TypedValue();
      // resolveRefs is true, so a chain of references in the theme is followed to its final value
      // before resourceId is read.
      if (!context.getTheme().resolveAttribute(attr, value, true))
         return 0;
      return value.resourceId;
   }

   /**
    * Returns the primary text colour that the given theme overlay sets.
    */
   public static TypedValue resolveTypedValue(Context context, int themeResId)
   {
      TypedValue value = new TypedValue();
      // Reads textColorPrimary from the given style resource, not from the context's own theme.
      // recycle returns the array, so it must come after getValue.
      TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
      a.getValue(0, value);
      a.recycle();
      return value;
   }

   public static int getColorFrom(TypedValue value)
   {
      // data holds a colour only when the value's type is one of the TypedValue colour types.
      return value.data;
   }
}
