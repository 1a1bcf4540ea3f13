/*
 * Adds a move handle to the page shape and draws a ShapeDrawable that a subclass must assign to
 * shape during construct. Pressing the bottom-left handle sets moving and records the touch point,
 * and PageShape's onTouchEvent then shifts the shape. activate shows or hides this handle along
 * with the others, and onDraw paints the drawable in drawColor inside a 40-pixel inset.
 */
package com.alnelia.publi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PageGeometricShape extends PageShape
{
	protected ImageView	 moveArrows;
	protected ShapeDrawable shape;

	public PageGeometricShape(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public PageGeometricShape(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PageGeometricShape(Context context)
	{
		super(context);
	}

	@Override
	protected void construct(Context context)
	{
		super.construct(context);

		moveArrows = new ImageView(getContext());
		LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Negative margins push the handle 10 pixels past the shape's bottom-left corner, and the
		// 20-pixel padding enlarges its touch area.
		lp.leftMargin = -10;
		lp.bottomMargin = -10;
		moveArrows.setLayoutParams(lp);
		moveArrows.setImageResource(R.drawable.t4);
		moveArrows.setVisibility(View.INVISIBLE);
		moveArrows.setPadding(20, 20, 20, 20);

		addView(moveArrows);

		moveArrows.setOnTouchListener(new OnTouchListener()
		{

			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					enable(true);
					moving = true;
					requestFocus();
				}
				// Raw screen coordinates become the starting point for the next drag step;
				// returning false leaves the event unconsumed, so the shape's own touch handling
				// performs the move.
				lastY = (int) event.getRawY();
				lastX = (int) event.getRawX();
				return false;
			}
		});
	}

	@Override
	protected void activate(boolean activate)
	{
		super.activate(activate);
		if (activate)
		{
			moveArrows.setVisibility(View.VISIBLE);
		}
		else
		{

			moveArrows.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		shape.getPaint().setColor(drawColor);
		// An inset of 40 on each side leaves room for the corner handles: at the default 200 by
		// 150 the bounds are (40, 40, 160, 110).
		shape.setBounds(40, 40, width - 40, height - 40);

		shape.draw(canvas);
	}

}
