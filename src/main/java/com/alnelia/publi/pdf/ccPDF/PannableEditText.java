/*
 * An EditText that shows its placeholder as a hint only while it is empty and moves the caret to
 * the end whenever it gains focus; every constructor runs the same setup.
 */
package com.alnelia.publi.pdf.ccPDF;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class PannableEditText extends EditText {
    /**
     * Hint restored whenever the field becomes empty; null until setPlaceholder is called.
     */
    String placeholder;

    public PannableEditText(Context context) {
        super(context);
        init();
    }

    public PannableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PannableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        setFocusableInTouchMode(true);
        setFocusable(true);
        this.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The hint is cleared while text is present and set back to the placeholder once
                // the text is emptied, for example after deleting the last character.
                if (!TextUtils.isEmpty(getText().toString())) {
                    setHint("");
                }else{
                    setHint(placeholder);
                }
            }
            public void afterTextChanged(Editable s) {
            }
        });
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Puts the caret after the last character so that typing appends to the existing
                // text.
                if (hasFocus) setSelection(getText().length());
            }
        });
    }

    public void setPlaceholder(String placeholder){
        this.placeholder = placeholder;
        setHint(placeholder);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Touch handling is left entirely to EditText.
        return super.onTouchEvent(event);
    }
}
