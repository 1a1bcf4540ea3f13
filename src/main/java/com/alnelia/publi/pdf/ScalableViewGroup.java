/*
 * RelativeLayout that is scaled from outside through setTranslateScale, which records position,
 * focus and scale values and applies only the scale to the view's X and Y scale properties. Touch
 * handling is passed straight through to RelativeLayout. Each layout pass logs the new size.
 */
package com.alnelia.publi.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ScalableViewGroup extends RelativeLayout {

	float mPosX;
	float mPosY;
	float mFocusX;
	float mFocusY;
	float mScaleFactor = 1;
	
	ScalableButton btn;

	public ScalableViewGroup(Context context) {
		super(context);
		init();
	}
	
	public ScalableViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScalableViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		// Requests full width and height of the parent by default.
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	}
	
	
	
	/**
	 * Only scale reaches the view here; x, y, fx and fy are kept in the fields.
	 */
	public void setTranslateScale(float x, float y, float fx, float fy, float scale){
		this.mPosX = x;
		this.mPosY = y;
		this.mFocusX = fx;
		this.mFocusY = fy;
		this.mScaleFactor = scale;
		setScaleX(scale);
		setScaleY(scale);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Logged at error level on every layout pass, as width x height in pixels.
		Log.e("ScalableView size", (r-l)+"x"+(b-t));
	}
}
