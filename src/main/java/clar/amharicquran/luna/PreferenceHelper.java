/*
 * Empties the given layout and sets it GONE, so it takes no room on the screen; a null layout is
 * ignored.
 */
package clar.amharicquran.luna;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: the ad layout is left empty and
 * hidden, so it takes no room on the screen.
 */
public final class PreferenceHelper
{
   private PreferenceHelper()
   {
   }

   public static void loadAd(Activity activity, LinearLayout adLayout)
   {
      if (adLayout != null)
      {
         adLayout.removeAllViews();
         adLayout.setVisibility(View.GONE);
      }
   }
}
