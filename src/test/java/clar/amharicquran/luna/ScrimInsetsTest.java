/*
 * Checks that both scrim-insets layouts paint their insetForeground colour only over the
 * window-inset bands. Each view is laid out at 100 x 100, given insets, and drawn into a bitmap
 * under native graphics so real pixel values can be read. Without the attribute, or without
 * insets, nothing is painted.
 */
package clar.amharicquran.luna;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest
{
   /**
    * With a scrim, the attribute set gives insetForeground opaque red, which the pixel checks
    * compare to Color.RED. Without one, the set is empty.
    */
   private static AttributeSet scrim(boolean withScrim)
   {
      return withScrim ? Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build()
            : Robolectric.buildAttributeSet().build();
   }

   /** Lays the view out at 100 x 100, hands it insets of left 10, top 20, right 5, bottom 15 and draws it. */
   private static Bitmap drawWithInsets(View view, boolean fitted)
   {
      view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
      view.layout(0, 0, 100, 100);
      // When fitted is false no insets are dispatched, so the view has no bands to paint.
      if (fitted)
         view.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 20, 5, 15)).build());
      Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
      view.draw(new Canvas(bitmap));
      return bitmap;
   }

   private static void assertScrimOnlyInBands(Bitmap b)
   {
      // Probes each band edge. Top inset 20 covers rows 0 to 19, bottom 15 covers rows 85 to 99,
      // left 10 covers columns 0 to 9 and right 5 covers columns 95 to 99. Hence (50,19) is red
      // and (50,20) is clear, while (94,84), just inside both the right and bottom edges, stays 0,
      // fully transparent.
      assertEquals(Color.RED, b.getPixel(50, 19));
      assertEquals(Color.RED, b.getPixel(50, 85));
      assertEquals(Color.RED, b.getPixel(9, 50));
      assertEquals(Color.RED, b.getPixel(95, 50));
      assertEquals(0, b.getPixel(50, 20));
      assertEquals(0, b.getPixel(10, 50));
      assertEquals(0, b.getPixel(94, 84));
   }

   @Test
   public void frameLayoutDrawsTheScrimOverTheInsetsOnly()
   {
      assertScrimOnlyInBands(drawWithInsets(new ScrimInsetsFrameLayout(Host.app(), scrim(true)), true));
      // (50,5) lies inside the top band. It stays transparent when there is no colour to paint,
      // and on the next line when no insets were given.
      assertEquals(0, drawWithInsets(new ScrimInsetsFrameLayout(Host.app(), scrim(false)), true).getPixel(50, 5));
      assertEquals(0, drawWithInsets(new ScrimInsetsFrameLayout(Host.app(), scrim(true)), false).getPixel(50, 5));
   }

   @Test
   public void linearLayoutDrawsTheScrimOverTheInsetsOnly()
   {
      assertScrimOnlyInBands(drawWithInsets(new ScrimInsetsLinearLayout(Host.app(), scrim(true)), true));
      assertEquals(0, drawWithInsets(new ScrimInsetsLinearLayout(Host.app(), scrim(false)), true).getPixel(50, 5));
   }
}
