/*
 * Frame layout that paints a scrim drawable over the system-window inset strips around its edges.
 * initAttributes reads the drawable from the first ScrimInsetsFrameLayout styleable attribute and
 * marks the view as not drawing. fitSystemWindows stores the insets, enables drawing only when a
 * scrim exists, and requests a redraw. draw then paints four strips on top of the children. The
 * drawable's callback is tied to window attachment so it can invalidate this view only while
 * attached.
 */
package clar.amharicquran.luna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A custom FrameLayout that draws a scrim over the areas of the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
   private Drawable scrim;
   /**
    * Null until fitSystemWindows runs, and draw paints nothing before then.
    */
   private Rect insets;
   /**
    * Reused for each strip so draw allocates no objects per frame.
    */
   private Rect bounds = new Rect();
   private InsetsCallback insetsCallback;

   public interface InsetsCallback
   {
   }

   public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      initAttributes(context, attrs, 0);
   }

   public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      initAttributes(context, attrs, defStyle);
   }

   private void initAttributes(Context context, AttributeSet attrs, int defStyle)
   {
      TypedArray ta = context.obtainStyledAttributes(attrs,
              R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
      if (ta == null) return;
      scrim = ta.getDrawable(0);
      ta.recycle();
      // No drawing is wanted until insets arrive, so the framework may skip this view's own
      // drawing until then.
      setWillNotDraw(true);
   }

   @Override
   public void draw(Canvas canvas) {
      super.draw(canvas);
      int width = getWidth();
      int height = getHeight();
      if (insets != null && scrim != null) {
         int sc = canvas.save();
         // Shifting by the scroll offset keeps the strips fixed at the view's visible edges.
         canvas.translate(getScrollX(), getScrollY());
         // Top
         bounds.set(0, 0, width, insets.top);
         scrim.setBounds(bounds);
         scrim.draw(canvas);
         // Bottom
         bounds.set(0, height - insets.bottom, width, height);
         // Example: width 1080, height 1920, insets top 63, bottom 126, sides 0. Top is
         // (0,0,1080,63), bottom is (0,1794,1080,1920), and the side strips get zero width.
         scrim.setBounds(bounds);
         scrim.draw(canvas);
         // Left
         bounds.set(0, insets.top, insets.left, height - insets.bottom);
         scrim.setBounds(bounds);
         scrim.draw(canvas);
         // Right
         bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
         scrim.setBounds(bounds);
         scrim.draw(canvas);
         canvas.restoreToCount(sc);
      }
   }

   @Override
   protected boolean fitSystemWindows(Rect insets) {
      // The insets are copied because the framework owns the passed Rect. Returning true marks
      // them consumed.
      this.insets = new Rect(insets);
      setWillNotDraw(scrim == null);
      android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
      return true;
   }

   @Override
   protected void onAttachedToWindow()
   {
      super.onAttachedToWindow();
      if (scrim != null) {
         // The callback lets an animated or changing drawable invalidate this view; it is cleared
         // on detach.
         scrim.setCallback(this);
      }
   }

   @Override
   protected void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
      if (scrim != null) {
         scrim.setCallback(null);
      }
   }

   public void setOnInsetsCallback(InsetsCallback callback)
   {
      insetsCallback = callback;
   }
}
