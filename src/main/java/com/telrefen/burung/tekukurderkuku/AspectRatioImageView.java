/*
 * Measures an ImageView so its size follows the drawable's aspect ratio. The fit attribute picks
 * whether width, height or both drive the size. The derived side comes from the drawable's
 * intrinsic size and goes to ImageView measuring as an EXACTLY spec. An optional ancestor, found
 * by id walking up from the parent, can cap the available space at a fraction of that ancestor's
 * size. All settings are read once in the constructor into final fields.
 */
package com.telrefen.burung.tekukurderkuku;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidthFlag;
    private final boolean fitHeightFlag;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit attribute: bit 1 = fit width, bit 2 = fit height
        fitWidthFlag = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeightFlag = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // -1 means no reference view, and onMeasure then skips the ancestor walk entirely.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1, and when both stay 1 the reference view is never looked up.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Every attribute is read before the TypedArray is recycled, because it must not be used
        // after recycle.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        // Padding is removed first so all scaling works on content space, and it is added back
        // when the final specs are built.
        double widthAvailable = widthSize - paddingH;
        double heightAvailable = heightSize - paddingV;

        // Adjust available width and height if reference view set
        double refViewWidth = widthAvailable;
        double refViewHeight = heightAvailable;
        View parentView = null;
        if (referenceViewId != -1) {
            parentView = (View) getParent();
            if ((widthRatio != 1f) || (heightRatio != 1f)) {
                // Avoid traversing the view hierarchy if ratios set to 1f
                View refView = parentView;
                // Only the parent and its ancestors are searched, nearest first; a sibling or
                // child with the id is never found.
                while (refView != null) {
                    if (refView.getId() == referenceViewId) {
                        ViewGroup.LayoutParams layoutParams = refView.getLayoutParams();
                        if (layoutParams != null) {
                            // MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit
                            // positive size is taken from the layout params; otherwise the
                            // ancestor's measured size is used.
                            int referenceWidth = layoutParams.width > 0 ? layoutParams.width : refView.getMeasuredWidth();
                            // Example: a reference 400 wide with widthRatio 0.5 and paddingH 20
                            // gives 400*0.5-20 = 180.
                            refViewWidth = referenceWidth * widthRatio - paddingH;
                            double referenceHeight;
                            if (layoutParams.height > 0) {
                                referenceHeight = layoutParams.height;
                            } else {
                                referenceHeight = refView.getMeasuredHeight();
                            }
                            refViewHeight = referenceHeight * heightRatio - paddingV;
                            // The reference can only shrink the available space, never grow it,
                            // and a zero or negative result is ignored; with 300 available and 180
                            // from the reference, 180 is used.
                            if ((refViewWidth > 0) && (widthAvailable > refViewWidth)) {
                                widthAvailable = refViewWidth;
                            }
                            if ((refViewHeight > 0) && (heightAvailable > refViewHeight)) {
                                heightAvailable = refViewHeight;
                            }
                        }
                        // The first ancestor with the id ends the walk, even when its layout
                        // params are null and nothing was adjusted.
                        break;
                    }
                    // The walk ends at the window's root, whose parent is not a View.
                    ViewParent parent = refView.getParent();
                    refView = parent instanceof View ? (View) parent : null;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidthFlag && fitHeightFlag) {
                double intrinsicW = drawable.getIntrinsicWidth();
                double intrinsicH = drawable.getIntrinsicHeight();
                if ((intrinsicW > 0) && (intrinsicH > 0)
                        && ((widthMode != MeasureSpec.UNSPECIFIED) || (heightMode != MeasureSpec.UNSPECIFIED))) {
                    // Example: 300x200 available with a 100x50 image gives scales 3 and 4. The
                    // smaller one, 3, yields 300x150 plus padding. An UNSPECIFIED side (as in a
                    // scroll container) sets no bound, so the other side's scale is taken.
                    double heightScale = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : heightAvailable / intrinsicH;
                    double widthScale = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(widthAvailable / intrinsicW);
                    double ratio = Math.min(widthScale, Math.abs(heightScale));
                    // Adding 0.5 before the int cast rounds to the nearest pixel for these
                    // non-negative sizes, e.g. 149.6 becomes 150.
                    int w = (int) ((intrinsicW * ratio) + 0.5) + paddingH;
                    int h = (int) ((intrinsicH * ratio) + 0.5) + paddingV;
                    // Both specs are EXACTLY, so ImageView takes this size as given instead of
                    // negotiating its own.
                    int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                    int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                    // resize image view to fit image aspect ratio
                    super.onMeasure(wSpec, hSpec);
                    return;
                }
                // Drawables without an intrinsic size (it is -1 or 0), or with neither side
                // bounded, fall back to normal ImageView measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (fitWidthFlag /* but not fitHeight */) {
                double intrinsicW = drawable.getIntrinsicWidth();
                double intrinsicH = drawable.getIntrinsicHeight();
                // Width drives the size: 300 available with a 100x50 image gives a height of
                // 50*300/100 = 150 plus paddingV, while the width spec passes through unchanged.
                if (intrinsicW > 0) {
                    double newHeight = intrinsicH * widthAvailable / intrinsicW;
                    int h = (int) (0.5 + newHeight) + paddingV;
                    int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                    // resize image view to fit image aspect ratio
                    super.onMeasure(widthMeasureSpec, hSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (fitHeightFlag) {
                double intrinsicW = drawable.getIntrinsicWidth();
                double intrinsicH = drawable.getIntrinsicHeight();
                // Height drives the size the same way: 200 available with a 100x50 image gives a
                // width of 100*200/50 = 400 plus paddingH.
                if (intrinsicH > 0) {
                    double newWidth = intrinsicW * heightAvailable / intrinsicH;
                    int w = (int) (0.5 + newWidth) + paddingH;
                    int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                    // resize image view to fit image aspect ratio
                    super.onMeasure(wSpec, heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // With no fit bits set the view measures exactly like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
