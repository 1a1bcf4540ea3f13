/*
 * A single labelled box whose checked state is the View selected flag. Its text setters look up
 * the cc_checkbox_text child, so they work only once the layout holding that child has been
 * inflated.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnelia.publi.R;

public class Checkbox extends FrameLayout{
	/**
	 * True when this box must be selected for the answer to count as right; Checkboxes compares it
	 * with isSelected when grading.
	 */
	public boolean correct;

	public Checkbox(Context context) {
		super(context);
		init();
	}
	public Checkbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public Checkbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init(){
	}
	
	public void setText(String text){
		((TextView)findViewById(R.id.cc_checkbox_text)).setText(text);
	}
	
	public void setTypeface(Typeface typeface){
		((TextView)findViewById(R.id.cc_checkbox_text)).setTypeface(typeface);
	}
	public void setSize(float size){
		((TextView)findViewById(R.id.cc_checkbox_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
