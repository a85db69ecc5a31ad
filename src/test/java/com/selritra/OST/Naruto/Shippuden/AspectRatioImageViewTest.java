/*
 * Measures AspectRatioImageView under Robolectric with a 600x200 image, a 3:1 ratio, and checks
 * the size each adjust setting gives: width adjustment keeps the ratio from a fixed width, both
 * adjustments fit the image in the space offered, and an ancestor's width times widthRatio caps
 * the width.
 */
package com.selritra.OST.Naruto.Shippuden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view as a layout gives it: its attributes, and a 600x200 placeholder image. */
    private AspectRatioImageView view(String adjust, String ancestor, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        // Attributes passed as null are left out of the set, so the view sees them as not given.
        if (ancestor != null) attrs.addAttribute(R.attr.ancestorId, ancestor);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        AttributeSet set = attrs.build();
        AspectRatioImageView v = new AspectRatioImageView(activity, set);
        v.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888)));
        return v;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void widthAdjustmentKeepsTheImageRatio() {
        AspectRatioImageView v = view("width", null, null);
        // A fixed width of 300 at 3:1 gives 300 / 3 = 100 high.
        v.measure(exactly(300), atMost(1000));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
    }

    @Test
    public void bothAdjustmentsFitTheImageInsideTheSpace() {
        AspectRatioImageView v = view("width|height", null, null);
        // The full width of 900 would need 300 high, above the 150 allowed, so height limits: 150
        // × 3 = 450 wide.
        v.measure(atMost(900), atMost(150));
        assertEquals(450, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void ancestorWidthRatioBoundsTheWidth() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches the ancestorId attribute given below; the view sits two levels under this
        // layout.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        ancestor.addView(inner);
        AspectRatioImageView v = view("width|height", "@android:id/content", "0.5");
        inner.addView(v);
        // Half of the ancestor's 400 caps the width at 200 although 1000 is offered; the test
        // expects 67 for 200 / 3.
        v.measure(atMost(1000), atMost(1000));
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(67, v.getMeasuredHeight());
    }
}
