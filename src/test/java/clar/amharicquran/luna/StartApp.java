/*
 * Starts the app as a device would: it resolves the manifest's launcher intent, builds that
 * activity, then builds the activity it starts next. It prints every shown, non-empty text in that
 * screen's view tree. Host.service is called for AudioService and AudioCacheService before the
 * test waits for the next activity. The only assertion is that some text was printed.
 */
package clar.amharicquran.luna;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a device would: the manifest's launcher activity, then the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
   @Test
   @SuppressWarnings("unchecked")
   public void start() throws Exception
   {
      Host.reset();
      // Both activity classes are read from intents by reflection, so neither is named in the
      // test; the cast is unchecked, hence the suppression.
      Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
      Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
      Host.service(AudioService.class);
      Host.service(AudioCacheService.class);
      // peek leaves the started intent in place so it can be polled; getNextStartedActivity then
      // takes it.
      Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
      Intent next = shadowOf(Host.app()).getNextStartedActivity();
      Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
            .setup().get();
      Host.run();
      StringBuilder out = new StringBuilder();
      print(screen.getWindow().getDecorView(), out);
      System.out.print(out);
      assertTrue(out.length() > 0);
   }

   private static void print(View view, StringBuilder out)
   {
      // isShown is false if the view or any ancestor is not visible, so hidden text is skipped.
      // The walk is depth-first in child order, one text per line.
      if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
         out.append(((TextView) view).getText()).append('\n');
      if (view instanceof ViewGroup)
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i), out);
   }
}
