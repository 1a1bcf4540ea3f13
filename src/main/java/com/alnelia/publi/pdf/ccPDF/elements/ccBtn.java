/*
 * Draws a button-styled label for a page element that holds no answer. The constructor removes the
 * background and padding and centres the text. init shows a non-empty "text" from the feed in
 * black, using the configured pixel size, or ccPage.DEFAULT_FONT_SIZE when that size is zero or
 * less, and the typeface if one is set.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import com.alnelia.publi.pdf.ccPDF.ccElement;
import com.alnelia.publi.pdf.ccPDF.ccPage;

public class ccBtn extends AppCompatButton implements ccElement {

    ccElement.Settings settings;

    public void init(ccElement.Settings s) {
        settings = s;

        String text = s.feed.optString("text");
        if (text != null && text.length() > 0) {
            setText(text);
        }
        setTextColor(Color.BLACK);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, s.fontSize > 0 ? s.fontSize : ccPage.DEFAULT_FONT_SIZE);
        if (s.typeface != null) setTypeface(s.typeface);
    }

    public ccBtn(Context context) {
        super(context);
        setBackground(null);
        setPadding(0, 0, 0, 0);
        setGravity(Gravity.CENTER);
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Always 0, the same unchecked value other elements use after reset, so a button never counts
     * as right or wrong.
     */
    public int validate() {
        return 0;
    }

    public void reset() {

    }

    public void save() {

    }
}
