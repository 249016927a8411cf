/*
 * Measures an AspectRatioImageView that holds a 200x100 bitmap under exact measure specs, and
 * checks which sides it rewrites to keep the 2:1 ratio of the image. Each case builds a new view
 * inside a 400x400 FrameLayout with id recycler, so that the targetView attribute has a sized
 * ancestor to find. The result is read back as a "width x height" string.
 */
package com.quaderio.best_country_songs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    // Built inside a screen of the app, started from its launcher entry.
    private final Activity activity = new AppHost().launch(Audio622640.class);

    /**
     * A 200x100 image measured against exact specs; returns "width x height".
     */
    private String measure(AttributeSet attrs, int width, int height) {
        // The parent carries the id that the targetView attribute names, and a fixed 400x400 size
        // that the capping case divides by widthRatio.
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.recycler);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        target.addView(view);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Both specs are EXACTLY, so any side that differs from the size asked for was changed by
        // the view itself.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AttributeSet adjust(String sides) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, sides).build();
    }

    @Test
    public void sidesFollowTheImageAspectRatio() {
        // adjust=width keeps the 300 width and derives 300 / 2 = 150 for the height, dropping the
        // asked 500. adjust=height keeps the 300 height and derives a width of 600, more than the
        // asked 500.
        assertEquals("300x150", measure(adjust("width"), 300, 500));
        assertEquals("600x300", measure(adjust("height"), 500, 300));
        // With both sides allowed in a 300x300 box, the width stays at 300 and the height shrinks
        // to 150.
        assertEquals("300x150", measure(adjust("width|height"), 300, 300));
    }

    @Test
    public void aNamedAncestorCapsTheSize() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.targetView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        // widthRatio 0.5 of the 400-wide recycler ancestor gives 200, below the asked 300, and the
        // height follows the 2:1 ratio down to 100.
        assertEquals("200x100", measure(attrs, 300, 300));
    }
}
