/*
 * Builds a vertical list of tickable rows from the feed's "texts", marks which rows are correct,
 * and keeps the user's selection in value as a "|"-joined string of row indices. A row click
 * toggles that row, rebuilds value from every row's selected state and saves. validate compares
 * each row's selection with its correct flag and, when the result changes, repaints the background
 * and saves; reset clears all rows. save writes value and validation into the feed and then asks
 * the enclosing page to save.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccElement;
import com.alnelia.publi.pdf.ccPDF.ccElementFactory;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class ccCheckboxes extends LinearLayout implements ccElement {

    ccElement.Settings settings;

    private String value = "";
    public ccCheckboxes(Context context) {
        super(context);
    }

    @Override
    public void init(ccElement.Settings s) {
        settings = s;

        setClipChildren(false);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(2,2,2,2);
        // Correct row indices come from the "corrects" array when it is present, with unreadable
        // entries read as -1. Otherwise a single "correct" of 0 or more is used, and with neither
        // key the list stays empty.
        ArrayList<Integer> correctsArray = new ArrayList<Integer>();
        JSONArray corrects = settings.feed.optJSONArray("corrects");
        if(corrects!=null){
            for(int i=0;i<corrects.length();i++){
                correctsArray.add(corrects.optInt(i, -1));
            }
        }else{
            int correct = -1;
            if(settings.feed.has("correct")) correct = settings.feed.optInt("correct", -1);
            if(correct>-1) correctsArray.add(correct);
        }

        JSONArray texts = settings.feed.optJSONArray("texts");

        // pre init
        value = settings.feed.optString("value", "");


        if(texts!=null){
            for (int i = 0; i < texts.length(); i++) {

                // Each row is a horizontal container holding a 28 by 28 px box drawn from
                // cc_checkbox and the label. The container, not the box, carries the selected
                // state and the correct flag.
                LinearLayout container = new LinearLayout(getContext());
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                containerParams.bottomMargin = 1;
                container.setLayoutParams(containerParams);
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                View checkbox = new View(getContext());
                LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(
                        28, 28
                );
                checkbox.setLayoutParams(checkboxParams);
                checkbox.setBackground(getResources().getDrawable(R.drawable.cc_checkbox));
                container.addView(checkbox);

                TextView textView = new TextView(getContext());
                LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                textViewParams.topMargin = 1;
                textViewParams.leftMargin = 6;
                textViewParams.rightMargin = 34;
                textView.setLayoutParams(textViewParams);
                container.addView(textView);

                addView(container);

                textView.setText(texts.optString(i, ""));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.fontSize > 0 ? settings.fontSize : ccPage.DEFAULT_FONT_SIZE);
                if (settings.typeface != null)
                    textView.setTypeface(settings.typeface);

                textView.setGravity(Gravity.CENTER_VERTICAL | (settings.textAlign != 0 ? settings.textAlign : Gravity.CENTER_HORIZONTAL));
                textView.setTextColor(Color.BLACK);
                textView.setGravity(settings.textAlign > 0 ? settings.textAlign : Gravity.CENTER);
                // The tag is a Boolean saying whether this index is correct; with corrects [1],
                // row 1 gets true and rows 0 and 2 get false. validate reads it back.
                container.setTag(correctsArray.contains(i));

                // The stored value is parsed afresh for each row; "0|2" gives [0, 2], so rows 0
                // and 2 start selected, and empty pieces are skipped.
                String[] values = null;
                if (value != null && value.length() > 0) {
                    values = value.split(Pattern.quote("|"));
                }
                ArrayList<Integer> selected = new ArrayList<Integer>();
                if (values != null) {
                    for (String v : values) {
                        if (v.length() > 0) {
                            selected.add(Integer.valueOf(v));
                        }
                    }
                }
                if (selected.contains(i)) container.setSelected(true);
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setSelected(!view.isSelected());
                        // value is rebuilt from scratch over all children in index order, so
                        // selecting row 2 and then row 0 still gives "0|2", and clearing every row
                        // gives an empty string.
                        value = "";
                        for (int i = 0; i < getChildCount(); i++) {
                            if (getChildAt(i).isSelected()) {
                                value += (value.equals("") ? "" : "|") + String.valueOf(i);
                            }
                        }
                        save();
                    }
                });
            }
        }
    }

    public Settings getSettings() {
        return settings;
    }

    public int validate() {
        // Starts at -1 and becomes 1 only when every row's selection matches its correct flag and
        // at least one row is selected. With corrects [1], selecting only row 1 gives 1, selecting
        // rows 0 and 1 stops at row 0 with -1, and selecting nothing stays -1.
        int validation = -1;
        for(int i=0;i<getChildCount();i++) {
            View child = getChildAt(i);
            Object tagObject = child.getTag();
            boolean tag = false;
            if(tagObject!=null && tagObject instanceof Boolean && (boolean) tagObject){
                tag = true;
            }
            if((child.isSelected() && !tag) || (!child.isSelected() && tag)){
                validation = -1;
                break;
            }
            if (child.isSelected()) validation = 1;
        }

        // Repaint and save only when the result changed, so validating the same answer again does
        // no extra work.
        if (settings.validation != validation) {
            settings.validation = validation;
            ccElementFactory.updateBackground(this);
            save();
        }
        return validation;
    }

    /**
     * Writes the selection string and the latest validation into the feed object, then lets the
     * page persist it; when no page is found the feed is still updated.
     */
    public void save() {
        try {
            settings.feed.put("value", value);
            settings.feed.put("validation", settings.validation);

            ccPage page = ccElementFactory.getPage(this);
            if (page != null) {
                page.save();
            }
        } catch (JSONException e) {
        }
    }

    public void reset() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
        // 0 marks the unchecked state, distinct from the 1 and -1 that validate produces.
        settings.validation = 0;
        value = "";
        ccElementFactory.updateBackground(this);

        save();
    }
}
