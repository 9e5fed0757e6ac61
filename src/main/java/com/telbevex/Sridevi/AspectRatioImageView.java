/*
 * Custom ImageView that sizes itself so its drawable keeps its own aspect ratio, after an optional
 * cap taken from a named ancestor view. The constructor reads adjustMode, parentId and the two
 * ratios from XML attributes once into final fields. onMeasure then removes padding from the
 * offered sizes and shrinks them to the ancestor's size times the ratios. It picks one of three
 * fitting rules from the adjustMode bits and hands exact specs to ImageView.onMeasure. A case it
 * cannot compute falls back to the unchanged specs.
 */
package com.telbevex.Sridevi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Fractions of the ancestor's height and width allowed for this view, with padding subtracted
     * afterwards; both default to 1.0.
     */
    private final double heightRatio;
    /**
     * Resource id of the ancestor whose size caps this view; only the nearest ancestor carrying
     * this id is used.
     */
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute, so themed defaults apply before XML
        // values; the array is recycled once the reads below are done.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjustMode is a bit set. Bit 1 alone derives height from the offered width, bit 2 alone
        // derives width from the offered height, and both together fit the image inside the box.
        this.adjustWidth = ((1 & typedArray.getInt(R.styleable.AspectRatioImageView_adjustMode, 0)) == 1);
        this.adjustHeight = ((2 & typedArray.getInt(R.styleable.AspectRatioImageView_adjustMode, 0)) == 2);
        // View.NO_ID means no ancestor cap.
        this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = (typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F));
        this.heightRatio = (typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F));
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are worked out for the content box: padding is removed here and added back to
        // every spec built below, so the drawable's ratio applies to the content, not the padded
        // outer size.
        int horizontalPaddingTotal = getPaddingLeft() + getPaddingRight();
        int verticalPaddingTotal = getPaddingTop() + getPaddingBottom();
        double adjustedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddingTotal;
        double adjustedHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddingTotal;
        // The ancestor search is skipped when both ratios are exactly 1.0, even if parentId is
        // set, so an ancestor cap needs at least one ratio other than 1.
        if ((this.parentId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
            // Walk up the ancestors until the view with the configured id limits the available size
            View parentView = getParent() instanceof View ? (View) getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size and is used directly;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
                        // measured width is used instead. Example: fixed width 1000, widthRatio
                        // 0.5 and padding 20 give a cap of 480.
                        double maxWidth = layoutParams.width > 0 ? layoutParams.width * this.widthRatio - horizontalPaddingTotal : parentView.getMeasuredWidth() * this.widthRatio - horizontalPaddingTotal;
                        double maxHeight = layoutParams.height > 0 ? layoutParams.height * this.heightRatio - verticalPaddingTotal : parentView.getMeasuredHeight() * this.heightRatio - verticalPaddingTotal;
                        // Caps only shrink: a cap of zero or less, for example from an ancestor
                        // not yet measured, leaves the offered size as it is.
                        adjustedHeight = maxHeight > 0.0D && adjustedHeight > maxHeight ? maxHeight : adjustedHeight;
                        adjustedWidth = maxWidth > 0.0D && adjustedWidth > maxWidth ? maxWidth : adjustedWidth;
                    }
                    // The search stops at the first matching id even when that view has no layout
                    // params, in which case no cap is applied.
                    break;
                }
                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Both bits: the drawable is scaled to fit inside the box by the smaller of the two
            // factors. Example: box 300x300 and drawable 600x400 give factors 0.5 and 0.75, so
            // scale 0.5 yields 300x200 plus padding, both EXACTLY.
            if (this.adjustWidth && this.adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which would give a meaningless
                // scale, so the offered specs are used unchanged.
                if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D)) {
                    double scale = Math.min(Math.abs(adjustedWidth / intrinsicWidth), Math.abs(adjustedHeight / intrinsicHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5D) + horizontalPaddingTotal, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (scale * intrinsicHeight + 0.5D) + verticalPaddingTotal, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0D) {
                    // The +0.5 rounds to the nearest pixel. Example: width 300, drawable 600x400
                    // gives height 200, then vertical padding is added. The width spec takes the
                    // capped width too, so both sides keep the drawable's ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) adjustedWidth + horizontalPaddingTotal, MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec((int) (adjustedWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5D) + verticalPaddingTotal, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                // Height bit only: the height keeps its original spec mode and the width follows
                // the drawable. Example: height 200 and drawable 600x400 give width 300, then
                // horizontal padding is added.
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0D) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawable.getIntrinsicWidth() * adjustedHeight / intrinsicHeight + 0.5D) + horizontalPaddingTotal, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) adjustedHeight + verticalPaddingTotal, MeasureSpec.getMode(heightMeasureSpec)));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Mode 0 means no adjustment, so ImageView measures normally.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
