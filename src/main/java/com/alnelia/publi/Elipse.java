/*
 * A page shape drawn as an outlined oval: construct runs the superclass setup, then sets the shape
 * drawable to an OvalShape painted as a 2-pixel stroke with no fill. saveSettings lets the
 * superclass write its attributes first, then adds type="elipse" to the same element.
 */
package com.alnelia.publi;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;

import org.w3c.dom.Element;

public class Elipse extends PageGeometricShape {


	public Elipse(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Elipse(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Elipse(Context context) {
		super(context);
	}
	
    @Override
    protected void construct(Context context) {
    	super.construct(context);
		
		this.shape = new ShapeDrawable(new OvalShape());
		this.shape.getPaint().setStyle(Paint.Style.STROKE);
		this.shape.getPaint().setStrokeWidth(2);
    }
    
    @Override
    void saveSettings(Element elem) {
    	super.saveSettings(elem);
    	
    	elem.setAttribute("type", "elipse");
    }
}
