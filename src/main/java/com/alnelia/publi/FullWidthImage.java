/*
 * Image view that takes the full measured width and sets its height from the drawable's aspect
 * ratio; with no drawable it measures like an ordinary image view.
 */
package com.alnelia.publi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FullWidthImage extends androidx.appcompat.widget.AppCompatImageView {

    private int width = 0;
    private int height = 0;

    public FullWidthImage(Context context) {
        super(context);
    }

    public FullWidthImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullWidthImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            // fill the available width and keep the drawable's aspect ratio
            final int width = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
            final int drawableW = drawable.getIntrinsicWidth();
            final int drawableH = drawable.getIntrinsicHeight();
            // Scales the content width by drawable height over width: 1080 available pixels, no
            // padding and a 400 by 300 drawable give 1080 * 0.75 = 810.
            final int height = (int) (width * ((float) drawableH / drawableW));
            // Padding is added back so the content area keeps the computed size; the height spec
            // is not consulted.
            setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
