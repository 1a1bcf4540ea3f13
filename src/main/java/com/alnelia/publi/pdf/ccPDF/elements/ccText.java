/*
 * Shows read-only text from the feed, sized through the page's font calculation and styled with
 * the element's alignment and typeface. A "keyboard" of numeric, email, url or numpad makes it one
 * line; any other value allows several lines, with an ellipsis at the end. The feed's
 * "placeholder" becomes a grey hint. Validation always returns 0, and saving and resetting do
 * nothing.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.alnelia.publi.pdf.ccPDF.ccElement;
import com.alnelia.publi.pdf.ccPDF.ccPage;

public class ccText extends AppCompatTextView implements ccElement {

    ccElement.Settings settings;

    public ccText(Context context) {
        super(context);
    }

    @Override
    public void init(ccElement.Settings settings) {
        this.settings = settings;
        init(this);
    }

    /**
     * Applies this element's settings to the given TextView. It does nothing until init(Settings)
     * has stored the settings.
     */
    public void init(TextView textView) {
        if (settings == null) return;

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ccPage.calculateFontSizeInPx(settings));

        textView.setTextColor(Color.BLACK);
        textView.setPadding(4, 0, 4, 0);
        // textAlign is combined with vertical centring without a default, so a value of 0 leaves
        // only vertical centring.
        textView.setGravity(Gravity.CENTER_VERTICAL | settings.textAlign);

        if (settings.typeface != null) {
            textView.setTypeface(settings.typeface);
        }

        String keyboard = settings.feed.optString("keyboard");
        if (keyboard != null && (keyboard.equals("numeric")
                || keyboard.equals("email")
                || keyboard.equals("url")
                || keyboard.equals("numpad"))) {
            // setSingleLine, setMaxLines and setLines together keep the view to exactly one line
            // for these input kinds.
            textView.setSingleLine(true);
            textView.setMaxLines(1);
            textView.setLines(1);
        } else {
            textView.setSingleLine(false);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

        String text = settings.feed.optString("text");
        if (text != null) {
            textView.setText(text);
        }

		if (settings.feed != null) {
            String placeholder = settings.feed.optString("placeholder");
            if (placeholder != null) {
                setHint(placeholder);
                setHintTextColor(Color.parseColor("#c9c9cf"));
            }
		}

        setIncludeFontPadding(false);
    }

    @Override
    public ccElement.Settings getSettings() {
        return settings;
    }

    @Override
    public int validate() {
        return 0;
    }

    @Override
    public void save() {

    }

    @Override
    public void reset() {

    }

}
