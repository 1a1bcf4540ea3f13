/*
 * Builds a single-choice question from its feed: each entry of "texts" becomes a row with a radio
 * square and a label, tagged with whether its index is a correct answer. A tap on a row selects it
 * alone, stores its index in value, and saves value and the validation state into the feed, then
 * asks the enclosing page to save. A saved "value" selects its row again when the element is
 * rebuilt. validate() checks the selected row against the tags and redraws the background when the
 * result changes, and reset() clears both the selection and the validation.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccElement;
import com.alnelia.publi.pdf.ccPDF.ccElementFactory;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ccRadios extends LinearLayout implements ccElement {
    ccElement.Settings settings;
    /**
     * Index of the selected row, or -1 when no row is selected.
     */
    private int value = -1;

    public ccRadios(Context context) {
        super(context);
    }

    @Override
    public void init(ccElement.Settings settings) {
        this.settings = settings;

        setClipChildren(false);
        setOrientation(VERTICAL);
        setPadding(2, 2, 2, 2);

        // An array "corrects" takes precedence over a single "correct"; with neither, no row
        // counts as correct. Entries that are not numbers become -1 and match no row.
        List<Integer> correct = new ArrayList<>();
        JSONArray corrects = settings.feed.optJSONArray("corrects");
        if (corrects != null) {
            for (int i = 0; i < corrects.length(); i++) {
                correct.add(corrects.optInt(i, -1));
            }
        } else {
            // A negative "correct" is dropped, so an answer of -1 means no correct row.
            int correctOne = settings.feed.has("correct") ? settings.feed.optInt("correct", -1) : -1;
            if (correctOne > -1) {
                correct.add(correctOne);
            }
        }

        JSONArray texts = settings.feed.optJSONArray("texts");

        // Restores the saved choice. For example, "value": 2 selects the third row while the rows
        // are built.
        value = settings.feed.optInt("value", -1);

        if (texts != null) {
            for (int i = 0; i < texts.length(); i++) {

                LinearLayout tick = new LinearLayout(getContext());
                LayoutParams tickLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                tickLP.bottomMargin = 1;
                tick.setLayoutParams(tickLP);
                tick.setOrientation(HORIZONTAL);
                tick.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                View tickCheck = new View(getContext());
                tickCheck.setLayoutParams(new LayoutParams(28, 28));
                tickCheck.setBackground(getResources().getDrawable(R.drawable.cc_radio));
                tick.addView(tickCheck);

                TextView text = new TextView(getContext());
                LayoutParams textLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                textLP.topMargin = 1;
                textLP.leftMargin = 6;
                textLP.rightMargin = 34;
                text.setLayoutParams(textLP);
                tick.addView(text);

                // Only these rows are added to this layout, so a row's child index equals its
                // index in "texts", which the click handler and validate() depend on.
                addView(tick);

                text.setText(texts.optString(i, ""));
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.fontSize > 0 ? settings.fontSize : ccPage.DEFAULT_FONT_SIZE);
                if (settings.typeface != null) {
                    text.setTypeface(settings.typeface);
                }
                text.setTextColor(Color.BLACK);
                // A textAlign of 0 falls back to horizontal centring; the label is always centred
                // vertically.
                text.setGravity(Gravity.CENTER_VERTICAL | (settings.textAlign != 0 ? settings.textAlign : Gravity.CENTER_HORIZONTAL));

                // The tag holds a Boolean that validate() reads. For example, with "corrects": [0,
                // 2], rows 0 and 2 get true and row 1 gets false.
                tick.setTag(correct.contains(i));

                if (i == value) {
                    tick.setSelected(true);
                }

                tick.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Walks every row so that the previous choice is cleared along with the
                        // new one being set. It saves once, for the tapped row.
                        for (int j = 0; j < getChildCount(); j++) {
                            View tickView = getChildAt(j);
                            tickView.setSelected(tickView == v); // check only the tapped one
                            if (tickView == v) {
                                value = j;
                                save();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public ccElement.Settings getSettings() {
        return settings;
    }

    @Override
    public int validate() {
        // The result stays -1 unless the selected row is tagged correct. This method therefore
        // returns 1 or -1, never the 0 that reset() sets.
        int validation = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View tick = getChildAt(i);
            Object tag = tick.getTag();
            if (tick.isSelected() && tag != null && tag instanceof Boolean && (Boolean) tag) {
                validation = 1;
                break;
            }
        }
        // Redraws and saves only when the result changes, so repeated checks with the same answer
        // do not write the page again.
        if (settings.validation != validation) {
            settings.validation = validation;
            ccElementFactory.updateBackground(this);
            save();
        }
        return validation;
    }

    @Override
    public void save() {
        // A JSONException from put is swallowed, and the page is saved only when the factory finds
        // one for this view.
        try {
            settings.feed.put("value", value);
            settings.feed.put("validation", settings.validation);
            ccPage page = ccElementFactory.getPage(this);
            if (page != null) {
                page.save();
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void reset() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
        settings.validation = 0;
        value = -1;
        ccElementFactory.updateBackground(this);
        save();
    }
}
