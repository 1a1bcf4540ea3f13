/*
 * Rectangle outline shape: it supplies the drawable that PageGeometricShape colors and bounds on
 * each draw, stroked 2 pixels wide, and tags its saved XML element with type rectangle.
 */
package com.alnelia.publi;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;

import org.w3c.dom.Element;

public class Rectangle extends PageGeometricShape
{
	public Rectangle(Context context)
	{
		super(context);
	}

	public Rectangle(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public Rectangle(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void construct(Context context)
	{
		super.construct(context);

		// Assigned here because construct runs from the base constructor; shape has no field
		// initializer, so nothing resets it afterwards.
		shape = new ShapeDrawable(new RectShape());
		shape.getPaint().setStyle(Paint.Style.STROKE);
		shape.getPaint().setStrokeWidth(2);
	}

	@Override
	void saveSettings(Element data)
	{
		super.saveSettings(data);
		data.setAttribute("type", "rectangle");
	}

}
