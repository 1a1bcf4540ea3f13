/*
 * One option row in a Radios group. Its text, typeface and pixel size go to the cc_radio_text view
 * from the inflated layout. The view's selected state marks the choice, and correct is set by
 * Radios from the "correct" index.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnelia.publi.R;

public class Radio extends FrameLayout {

    public Radio(Context context) {
        super(context);
        init();
    }

    public Radio(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Radio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * True for the single row whose index equals the group's "correct" value.
     */
    public boolean correct;

    public void setText(String text){
        ((TextView)findViewById(R.id.cc_radio_text)).setText(text);
    }

    public void setTypeface(Typeface typeface){
        ((TextView)findViewById(R.id.cc_radio_text)).setTypeface(typeface);
    }

    /**
     * Size is in raw pixels, not scaled units.
     */
    public void setSize(float size){
        ((TextView)findViewById(R.id.cc_radio_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private void init() {
    }
}
