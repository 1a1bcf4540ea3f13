/*
 * Renders a Button's content scaled by a factor about its top-left corner. setScale stores the
 * factor and invalidates, and onDraw applies it to the canvas before the normal button drawing.
 * The view's measured size and touch area are left unchanged.
 */
package com.alnelia.publi.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

public class ScalableButton extends Button {
    private float scale = 1.0f;

    public ScalableButton(Context context) {
        super(context);
    }

    public ScalableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void init() {
        setWillNotDraw(false);
    }

    public void setScale(float scale) {
        this.scale = scale;
        this.invalidate();
    }

    public float getScale() {
        return this.scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.scale(this.scale, this.scale);
        super.onDraw(canvas);
    }
}
