/*
 * Measures an ImageView so that it keeps its drawable's intrinsic aspect ratio, changing the
 * width, the height or both as an XML flag chooses. The constructor reads the styled attributes
 * once into final fields. onMeasure can first cap the space it works with to a fraction of an
 * ancestor's size, finding that ancestor by walking up the parent chain to the view whose id is
 * targetViewId. It then turns the drawable's intrinsic size into exact measure specs and hands
 * them to ImageView's own measuring.
 */
package com.quaderio.best_country_songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
   private final boolean adjustWidth;
   private final boolean adjustHeight;
   /**
    * Id of an ancestor whose size caps this view; it is View.NO_ID when unset, which turns the cap
    * off.
    */
   private final int targetViewId;
   /**
    * Fractions of the ancestor's width and height used as the cap; both default to 1.
    */
   private final double widthRatio;
   private final double heightRatio;


   // ---------------------------------------------------
   // Constructors
   // ---------------------------------------------------

   public AspectRatioImageView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }


   public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle)
   {
      super(context, attrs, defaultStyle);

      // The default style passed in also applies here, and typedArray must be recycled after the
      // last read, as the end of the constructor does.
      TypedArray typedArray = context.obtainStyledAttributes(attrs,
                        R.styleable.AspectRatioImageView,
                        defaultStyle,
                        0);

      // adjust is a flag set: bit 1 asks for width adjustment and bit 2 for height, so the
      // value 3 sets both.
      adjustWidth    = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) &
                         1) == 1);

      adjustHeight   = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) &
                         2) == 2);

      targetViewId   = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetView,
                                       View.NO_ID);

      widthRatio     = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio,
                                  1f);

      heightRatio    = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio,
                                  1f);

      typedArray.recycle();
   }


   // ---------------------------------------------------
   // Methods
   // ---------------------------------------------------

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      int    widthMode  = MeasureSpec.getMode(widthMeasureSpec);
      int   heightMode  = MeasureSpec.getMode(heightMeasureSpec);
      int     widthVal  = MeasureSpec.getSize(widthMeasureSpec);
      int    heightVal  = MeasureSpec.getSize(heightMeasureSpec);
      int xPaddingTotal = getPaddingLeft() + getPaddingRight();
      int yPaddingTotal = getPaddingTop() + getPaddingBottom();
      // Targets are content sizes: the spec size minus padding, so a 300 px spec with 10 px
      // padding on each side gives 280.
      double    widthTarget = (double)widthVal - (double)xPaddingTotal;
      double   heightTarget = (double)heightVal - (double)yPaddingTotal;

      // The ancestor search runs only when a target id is set and a ratio differs from 1, so a 1:1
      // ratio never caps, even when a target is named.
      if (targetViewId != View.NO_ID &&            // target view specified
          (widthRatio != 1 || heightRatio != 1))  // one not 1:1
      {
         ViewParent parent = getParent();

         // walk up the ancestors until the target view is found
         while (parent != null)
         {
            // Stops at the first parent that is not a View, such as the view root, so a target
            // that is not found among the ancestors leaves both targets unchanged.
            if (!(parent instanceof View)) { break; }

            View            pv = (View)parent;
            ViewGroup.LayoutParams params = pv.getLayoutParams();

            if (pv.getId() == targetViewId)
            {
               if (params != null)
               {
                  double adjWidthTarget;
                  double adjHeightTarget;

                  // A fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are negative, so for
                  // them the ancestor's last measured size is used instead, which is 0 if it has
                  // not been measured yet.
                  if (params.width > 0) { adjWidthTarget = (double)params.width; }
                  else                  { adjWidthTarget = (double)pv.getMeasuredWidth(); }

                  // Example: an ancestor 600 px wide with widthRatio 0.5 and 20 px of horizontal
                  // padding gives 600 * 0.5 - 20 = 280.
                  adjWidthTarget = adjWidthTarget * widthRatio - xPaddingTotal;

                  if (params.height > 0) { adjHeightTarget = (double)params.height; }
                  else                   { adjHeightTarget = (double)pv.getMeasuredHeight(); }

                  adjHeightTarget = adjHeightTarget * heightRatio - yPaddingTotal;

                  // A cap only ever shrinks a target, and a cap of zero or less (an unmeasured
                  // ancestor, or padding larger than the scaled size) is ignored.
                  if (adjWidthTarget > 0)
                  {
                     if (widthTarget > adjWidthTarget) { widthTarget = adjWidthTarget; }
                  }

                  if (adjHeightTarget > 0)
                  {
                     if (heightTarget > adjHeightTarget) { heightTarget = adjHeightTarget; }
                  }
               }

               // Only the nearest ancestor with the id is used.
               break;
            }

            parent = pv.getParent();
         }
      }

      Drawable image = getDrawable();

      // Without a drawable there is no ratio to keep, so ImageView measures normally.
      if (image == null)
      {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (adjustWidth && adjustHeight)
      {
         double imageWidth  = (double)image.getIntrinsicWidth();
         double imageHeight = (double)image.getIntrinsicHeight();

         // Drawables with no intrinsic size report -1, so they fall back to normal measuring.
         if (imageWidth > 0 && imageHeight > 0)
         {
            double widthScale  = Math.abs(widthTarget / imageWidth);
            double heightScale = Math.abs(heightTarget / imageHeight);
            // The smaller scale keeps the image inside both targets: a 200x100 image with 280x280
            // targets gives scales 1.4 and 2.8, so 1.4 is used and the content is 280x140 before
            // padding is added back.
            double scale       = (widthScale < heightScale) ? widthScale : heightScale;
            // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
            int      width     = (int)((imageWidth * scale) + 0.5) + xPaddingTotal;
            int      height    = (int)((imageHeight * scale) + 0.5) + yPaddingTotal;

            super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                                                        MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height,
                                                        MeasureSpec.EXACTLY));
         }
         else
         {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
      else if (adjustWidth)
      {
         double imageWidth = (double)image.getIntrinsicWidth();

         if (imageWidth > 0)
         {
            double imageHeight = (double)image.getIntrinsicHeight();
            // The width spec is kept as the parent gave it and the height is forced to match: a
            // 280 width target with a 200x100 image gives 140 plus the vertical padding.
            int      height    = (int)((widthTarget * imageHeight / imageWidth) + 0.5) + yPaddingTotal;

            super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height,
                                                        MeasureSpec.EXACTLY));
         }
         else
         {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
      else if (adjustHeight)
      {
         double imageHeight = (double)image.getIntrinsicHeight();

         if (imageHeight > 0)
         {
            double imageWidth = (double)image.getIntrinsicWidth();
            // Mirrors the width case: the width is heightTarget times the image's width-to-height
            // ratio, and the parent's height spec is kept.
            int      width    = (int)((heightTarget * imageWidth / imageHeight) + 0.5) + xPaddingTotal;

            super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                                                        MeasureSpec.EXACTLY),
                            heightMeasureSpec);
         }
         else
         {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
      else
      {
         // With neither flag set the view measures like a plain ImageView, though the ancestor
         // search above has still run.
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
