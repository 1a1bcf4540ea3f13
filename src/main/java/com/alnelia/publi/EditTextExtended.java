/*
 * An EditText that gives up focus on the back key: onKeyPreIme sees back before the input method
 * does, dispatches it to the view itself, clears focus, and returns false so the event is left
 * unconsumed and still reaches the input method.
 */
package com.alnelia.publi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextExtended extends EditText  {

	public EditTextExtended(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EditTextExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextExtended(Context context) {
		super(context);
		init();
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	        this.dispatchKeyEvent(event);
	        this.clearFocus();
	        
	        return false;
	    }
	    return super.onKeyPreIme(keyCode, event);
	}

	private void init() {
		
	}
}
