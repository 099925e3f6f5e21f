/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each test builds the view from an
 * attribute set as inflation would, gives it a 100x50 drawable, calls measure with chosen sizes
 * and modes, then checks the measured size. fit chooses which offered side sets the scale, and the
 * ratio attributes cap that space at a fraction of an ancestor's size.
 */
package com.telrefen.burung.tekukurderkuku;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The view as a layout inflates it, holding a 100x50 image. */
    private AspectRatioImageView view(String fit, String widthRatio, String heightRatio) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit);
        // The ratio attributes are always added together with referenceView "@id/content".
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.referenceView, "@id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // The intrinsic size set here gives the image a 2:1 shape, which every expected size
        // follows.
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void fitWidthTakesHeightFromImage() {
        AspectRatioImageView view = view("width", null, null);
        // Width 300 over the image's 100 gives scale 3, so the height is 50 x 3 = 150.
        measure(view, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fitHeightTakesWidthFromImageAndFitBothUsesSmallerScale() {
        AspectRatioImageView height = view("height", null, null);
        // Height 200 over 50 gives scale 4, so the width is 100 x 4 = 400; the UNSPECIFIED width
        // sets no cap.
        measure(height, 0, MeasureSpec.UNSPECIFIED, 200, MeasureSpec.EXACTLY);
        assertEquals(400, height.getMeasuredWidth());
        assertEquals(200, height.getMeasuredHeight());

        AspectRatioImageView both = view("width|height", null, null);
        // The scales are 300/100 = 3 and 200/50 = 4; the smaller, 3, gives 300x150.
        measure(both, 300, MeasureSpec.AT_MOST, 200, MeasureSpec.AT_MOST);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // In a vertical scroll container the height is UNSPECIFIED and sets no bound.
        measure(both, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorCapsSpaceByRatios() {
        // Ancestor 400x300 times 0.5 and 0.75 leaves 200x225 of the 300x300 offered: scale 2.
        FrameLayout reference = new FrameLayout(context);
        // This is the id that referenceView names.
        reference.setId(R.id.content);
        // The ancestor is never measured here, so its 400x300 size comes only from these layout
        // params.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(context);
        // The view sits one level below the reference, so the search must pass its direct parent.
        reference.addView(parent);
        AspectRatioImageView view = view("width|height", "0.5", "0.75");
        parent.addView(view);
        measure(view, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        // The scales are 200/100 = 2 and 225/50 = 4.5; the smaller gives 100 x 2 by 50 x 2.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // Shown in a window with no such ancestor, the walk stops at the window's root.
        AspectRatioImageView shown = view("width|height", "0.5", "0.75");
        // The activity supplies the window's root views, none of which carries R.id.content.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        measure(shown, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        // With no cap, scales 3 and 6 give 300x150.
        assertEquals(300, shown.getMeasuredWidth());
        assertEquals(150, shown.getMeasuredHeight());
    }
}
