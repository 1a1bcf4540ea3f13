/*
 * A row that inflates the citation layout and shows a title and a label next to a radio button.
 * Tapping the row unchecks every "checkbox"-tagged button in citations_container and then clicks
 * this row's own button, so the rows act as one single-choice group.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class CheckboxMultiline extends LinearLayout implements View.OnClickListener {
	public CheckboxMultiline(Context context, String title, String label) {
		super(context);
		
		init();
		
		setTitle(title);
		setLabel(label);
	}

	public CheckboxMultiline(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public CheckboxMultiline(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}
	
	private void init() {
		this.setFocusable(true);
		this.setFocusableInTouchMode(false); 
		
		// The context must be an Activity; any other context makes this cast throw.
		Activity act = (Activity) getContext(); 
		act.getLayoutInflater().inflate(R.layout.citation, this, true);
		
		// Listens on the first child of the inflated layout's first child, so the whole row reacts
		// to a tap.
		View row = ((ViewGroup)getChildAt(0)).getChildAt(0);
		row.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// If no container is found, only this row's button is clicked. Clicking a RadioButton only
		// ever checks it, so a tap cannot uncheck it.
		ViewGroup container = (ViewGroup) getRootView().findViewById(R.id.citations_container);
		if (container != null) {
			for (int i = 0; i < container.getChildCount(); i++) {
				RadioButton checkbox = (RadioButton) container.getChildAt(i).findViewWithTag("checkbox");
				if (checkbox != null) {
					checkbox.setChecked(false);
				}
			}
		}
		((RadioButton)findViewWithTag("checkbox")).performClick();
	}
	
	public final void setTitle (String title) {
		((TextView)findViewWithTag("title")).setText(title);
	}
	public final void setLabel (String label) {
		((TextView)findViewWithTag("label")).setText(label);
	}

	public boolean isChecked() {
		return ((RadioButton)findViewWithTag("checkbox")).isChecked();
	}
}
