/*
 * Sizes an image view so that its box keeps the drawable's proportions. onMeasure takes the space
 * inside the padding from the incoming measure specs and may shrink it to a fraction of a chosen
 * ancestor's size. It then swaps one or both specs for EXACTLY sizes worked out from the
 * drawable's intrinsic dimensions. The mode flags, ancestor id and ratios are read once from
 * styled attributes in the constructor and never change. With no drawable, no mode bit set, or a
 * needed intrinsic dimension that is not positive, measuring is left to ImageView unchanged.
 */
package com.mivorio.dev905094.app1036326;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. Bit 0 of the
 * first attribute makes the height follow the width, bit 1 makes the width
 * follow the height; with both set the drawable is fitted into the available
 * space. An optional ancestor id and ratios further limit the available size.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 0: the measured width decides the height. When set together with heightDriven,
     * the drawable is fitted inside the available space instead.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;

    /**
     * Id of the ancestor whose size caps the available space; it is compared with each ancestor in
     * turn, nearest first, during measure.
     */
    private final int parentId;

    /**
     * Fractions of the ancestor's width and height that this view may use. If both stay at the
     * default 1, the ancestor check is skipped even when parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;


    /**
     * Constructor used by layout inflation; it passes 0 as the default style attribute.
     */
    public AspectRatioImageView (final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // An aspect value of 3 sets both flags, which
        // selects fit-inside mode in onMeasure.
        this.widthDriven = 1 == (attributes.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 0x01);
        this.heightDriven = 2 == (attributes.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 0x02);

        // NO_ID disables the ancestor limit entirely.
        this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // The TypedArray goes back to the system only after all five values have been read; it
        // must not be read after recycle.
        attributes.recycle();
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;


        // Runs only when an ancestor id is given and at least one ratio differs from 1.
        if (parentId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {

            // Limit the available size by the referenced ancestor's size scaled by the ratios
            ViewParent vp = getParent();
            // Stops at the first parent that is not a View. An id that is absent from the ancestor
            // chain therefore leaves both limits unchanged.
            while (vp instanceof View) {

                View view = (View) vp;

                if (view.getId() == parentId) {

                    double viewWidth, viewHeight;

                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {

                        // A positive layout width is used as is. MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so they fall back to the ancestor's last measured
                        // width. Example: lp.width 400, widthRatio 0.5 and horizontal padding 20
                        // give a content limit of 180.
                        viewWidth = lp.width > 0 ? lp.width : view.getMeasuredWidth();
                        viewWidth *= widthRatio;
                        viewWidth -= paddingHorizontal;

                        if (lp.height > 0) viewHeight = lp.height * heightRatio - paddingVertical;
                        else
                            viewHeight = view.getMeasuredHeight() * heightRatio - paddingVertical;

                        // The ancestor can only tighten a limit, never widen it, and a result that
                        // is not positive is ignored.
                        if (viewWidth > 0d && maxWidth > viewWidth) maxWidth = viewWidth;
                        if (viewHeight > 0d && maxHeight > viewHeight) maxHeight = viewHeight;
                    }
                    // Only the nearest matching ancestor is used.
                    break;
                }

                vp = vp.getParent();
            }
        }


        Drawable d = getDrawable();
        if (d != null) {

            if (widthDriven && heightDriven) {

                double intrinsicWidth = d.getIntrinsicWidth(), intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0d && intrinsicHeight > 0d) {

                    // Fit-inside mode applies one scale, the smaller of the two fits, to both
                    // axes, and adding 0.5 before the cast rounds to the nearest pixel. Math.abs
                    // keeps the scale non-negative when padding is larger than the spec size.
                    // Example: a 200x100 drawable in a 300x300 content area gives fits of 1.5 and
                    // 3, so the content box is 300x150.
                    widthSize = paddingHorizontal + (int) (0.5 + intrinsicWidth * Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight)));
                    heightSize = paddingVertical + (int) (0.5 + intrinsicHeight * Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight)));

                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                    return;

                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else if (widthDriven) {

                double intrinsicWidth = d.getIntrinsicWidth(), intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0d) {
                    // The height follows from the content width, and the width spec is passed on
                    // unchanged. Example: maxWidth 300 with a 200x100 drawable gives 150 plus the
                    // vertical padding.
                    heightSize = paddingVertical + (int) (0.5 + maxWidth * intrinsicHeight / intrinsicWidth);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else if (heightDriven) {

                double intrinsicWidth = d.getIntrinsicWidth(), intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0d) {
                    // The mirror of the width-driven case: the width follows from the content
                    // height, and the height spec is kept.
                    widthSize = paddingHorizontal + (int) (0.5 + maxHeight * intrinsicWidth / intrinsicHeight);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
