/*
 * Layout that starts hidden and takes no space until showMessage makes it visible and puts the
 * message in its child text view; hide collapses it again.
 */
package com.alnelia.publi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProgressBar extends LinearLayout
{

	public ProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public ProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ProgressBar(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		setVisibility(View.GONE);
	}

	public void showMessage(String message)
	{
		setVisibility(View.VISIBLE);
		// The text view must already be inside this layout, for example from inflated XML, or
		// findViewById returns null and setText throws.
		TextView textview = findViewById(R.id.library_progressbar_text);
		textview.setText(message);
	}

	public void hide()
	{
		setVisibility(View.GONE);
	}
}
