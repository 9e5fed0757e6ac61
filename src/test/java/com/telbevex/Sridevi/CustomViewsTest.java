/*
 * Builds SlidingPanel, TintableImageView and AspectRatioImageView from attribute sets made in
 * code, so the attributes a layout would set are checked without inflating XML. attributes pairs
 * names with values, and attributeId resolves each name to the app's R.attr constant by
 * reflection. The tests read private state by reflection, drive an animation's clock by hand and
 * measure views with chosen specs, comparing the results with figures worked out from the same
 * inputs.
 */
package com.telbevex.Sridevi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The custom views, each inflated with the attributes that a layout gives it. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * A fully set-up activity gives a themed context and resources for every view built here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Arguments alternate attribute name and value, so their count must be even.
     */
    private static AttributeSet attributes(String... pairs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addAttribute(attributeId(pairs[i]), pairs[i + 1]);
        }
        return builder.build();
    }

    /**
     * Reads the constant by field name; a misspelt name fails the test with an AssertionError
     * instead of passing a wrong id.
     */
    private static int attributeId(String name) {
        try {
            return R.attr.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void slidingPanelFadesForItsDurationThenLeavesTheLayout() throws Exception {
        activity.setTheme(R.style.AppTheme);
        SlidingPanel panel = new SlidingPanel(activity, attributes("slideDuration", "500"));
        // fadeAnimation is private, so the test reads it by reflection.
        Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
        field.setAccessible(true);
        Animation fade = (Animation) field.get(panel);
        assertEquals(500, fade.getDuration());

        // With the start time at 0, querying the transformation at 1000 ms is past the 500 ms
        // duration and ends the animation; the idle then runs the end handling that sets the panel
        // GONE.
        panel.startAnimation(fade);
        fade.setStartTime(0);
        fade.getTransformation(1000, new android.view.animation.Transformation());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());

        // Without slideDuration the fade lasts 300 ms.
        SlidingPanel plain = new SlidingPanel(activity, attributes());
        assertEquals(300, ((Animation) field.get(plain)).getDuration());
    }

    @Test
    public void tintableImageViewTintsByDrawableState() {
        // A plain colour becomes an SRC_IN filter of that colour.
        TintableImageView red = new TintableImageView(activity, attributes("tint", "#FFFF0000"));
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), red.getColorFilter());

        // A colour state list resource: the colour follows the view's state.
        TintableImageView listed = new TintableImageView(activity,
                attributes("tint", "@android:color/primary_text_light"));
        android.content.res.ColorStateList list = activity.getResources()
                .getColorStateList(android.R.color.primary_text_light, activity.getTheme());
        // A colour state list resource makes the filter follow the enabled state: disabled picks
        // the list's colour for not-enabled.
        listed.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(list.getColorForState(new int[] {-android.R.attr.state_enabled}, 0),
                PorterDuff.Mode.SRC_IN), listed.getColorFilter());
        listed.setEnabled(true);
        // Once enabled again, the colour is the one the list gives for the view's current drawable
        // state.
        assertEquals(new PorterDuffColorFilter(list.getColorForState(listed.getDrawableState(), 0),
                PorterDuff.Mode.SRC_IN), listed.getColorFilter());

        // Without a tint attribute no filter is set.
        assertNull(new TintableImageView(activity, attributes()).getColorFilter());
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawableWithinItsAncestor() {
        // A 600 by 300 bitmap has a 2:1 ratio; its intrinsic size is scaled by density, so w and h
        // are read back rather than assumed.
        BitmapDrawable image = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        image.setTargetDensity(activity.getResources().getDisplayMetrics());
        int w = image.getIntrinsicWidth();
        int h = image.getIntrinsicHeight();

        AspectRatioImageView heightFromWidth = new AspectRatioImageView(activity, attributes("adjustMode", "height"));
        heightFromWidth.setImageDrawable(image);
        heightFromWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // adjustMode height with an exact width of 300 gives a height of 300 * h / w, 150 for this
        // 2:1 image.
        assertEquals(300 * h / w, heightFromWidth.getMeasuredHeight());

        AspectRatioImageView widthFromHeight = new AspectRatioImageView(activity, attributes("adjustMode", "width"));
        widthFromHeight.setImageDrawable(image);
        widthFromHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // adjustMode width with an exact height of 100 gives a width of 100 * w / h, 200 here.
        assertEquals(100 * w / h, widthFromHeight.getMeasuredWidth());

        // Both flags fit the box; the ancestor with parentId caps the width at half its own.
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor carries the id that parentId names, so the cap is taken from its 400-pixel
        // width.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = new AspectRatioImageView(activity, attributes(
                "adjustMode", "height|width", "parentId", "@id/recycler", "widthRatio", "0.5"));
        capped.setImageDrawable(image);
        ancestor.addView(capped);
        // Width is capped at 400 * 0.5 = 200 and the height follows at 200 * h / w = 100, both
        // inside the 400 AT_MOST box.
        capped.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(200 * h / w, capped.getMeasuredHeight());

        // One flag: the view takes the capped width too, so the drawable's ratio holds.
        AspectRatioImageView cappedWidth = new AspectRatioImageView(activity, attributes(
                "adjustMode", "height", "parentId", "@id/recycler", "widthRatio", "0.5"));
        cappedWidth.setImageDrawable(image);
        ancestor.addView(cappedWidth);
        // Even an EXACTLY width of 300 gives way to the cap: width 200, height 100.
        cappedWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, cappedWidth.getMeasuredWidth());
        assertEquals(200 * h / w, cappedWidth.getMeasuredHeight());
    }
}
