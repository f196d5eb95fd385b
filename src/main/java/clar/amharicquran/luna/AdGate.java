/*
 * Answers whether a context may show ads from a named network, and every call returns false
 * whatever the arguments.
 */
package clar.amharicquran.luna;

import android.content.Context;

/**
 * Stand-in for the ad network, which this build does not include: it says whether a screen may
 * show ads from the given network, and no network is ever allowed here ("none" least of all).
 */
public class AdGate
{
   public boolean isAllowed(Context context, String network)
   {
      return false;
   }
}
