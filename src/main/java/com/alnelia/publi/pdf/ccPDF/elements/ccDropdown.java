/*
 * A single-choice field: a centred icon sits under a full-size label, and a tap opens a popup list
 * of the feed's "texts". Picking an item stores its position in value, shows its text, optionally
 * hides the icon and saves. value is an index into "texts", with -1 meaning nothing is chosen.
 * validate checks that index against the correct indices, and save writes it and the validation
 * result into the feed before asking the page to save.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnelia.publi.AdvancedPopupMenu;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccElement;
import com.alnelia.publi.pdf.ccPDF.ccElementFactory;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ccDropdown extends RelativeLayout implements ccElement {

    ccElement.Settings settings;

    //  ico
    private ImageView dropdownIco;
    /**
     * Static, so the icon drawable is loaded once and the same instance is shared by every
     * dropdown.
     */
    private static Drawable icoDrawable;

    //  text
    public TextView textView;
    private boolean hideAfterSelect = false;

    //  correction
    private ArrayList<Integer> correctsArray;
    /**
     * Index of the chosen entry in "texts", or -1 when nothing is chosen.
     */
    private int value;

    private boolean chCorrected = false;

    public ccDropdown(Context context) {
        super(context);
    }

    @Override
    public void init(ccElement.Settings s) {
        settings = s;

        dropdownIco = new ImageView(this.getContext());
        if (icoDrawable == null) {
            icoDrawable = getResources().getDrawable(R.drawable.cc_dropdown_ico);
        }
        dropdownIco.setImageDrawable(icoDrawable);

        // The icon is added before the label, so the full-size label is drawn over it.
        RelativeLayout.LayoutParams icoParams = new RelativeLayout.LayoutParams(26, 26);
        icoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        dropdownIco.setLayoutParams(icoParams);
        dropdownIco.setAdjustViewBounds(true);
        this.addView(dropdownIco);

        textView = new TextView(this.getContext());

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        textView.setLayoutParams(textViewParams);
        // Initial label from "text"; replaced below when a valid stored value exists.
        String text = s.feed.optString("text");
        if (text != null) textView.setText(text);
        this.addView(textView);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ccPage.calculateFontSizeInPx(settings));
        textView.setTextColor(Color.BLACK);
        if (s.typeface != null) textView.setTypeface(s.typeface);
        // Vertical centring is always applied and combined with the configured horizontal
        // alignment.
        textView.setGravity(Gravity.CENTER_VERTICAL | s.textAlign);
        textView.setIncludeFontPadding(false);
        // Centred text gets no padding; any other alignment gets 4 px on the left and right.
        if (s.textAlign == Gravity.CENTER) {
            textView.setPadding(0, 0, 0, 0);
        } else {
            textView.setPadding(4, 0, 4, 0);
        }

        correctsArray = new ArrayList<>();
        // "corrects" takes precedence over a single "correct", which is only used when it is 0 or
        // more.
        JSONArray correctsArr = settings.feed.optJSONArray("corrects");

        if (correctsArr != null) {
            for (int i = 0; i < correctsArr.length(); i++) {
                correctsArray.add(correctsArr.optInt(i));
            }
        } else {
            int correct = -1;
            if (settings.feed.has("correct")) {
                correct = settings.feed.optInt("correct", -1);
            }
            if (correct > -1) correctsArray.add(correct);
        }

        // Any positive hideAfterSelect hides the icon once an entry is chosen; 0 or an absent key
        // keeps it visible.
        this.hideAfterSelect = settings.feed != null && settings.feed.optInt("hideAfterSelect", 0) > 0;

        // A stored value replaces the label only when it indexes an existing entry. With 3 texts,
        // value 2 shows the third entry, while value 5 or -1 keeps the "text" label and the icon.
        this.value = settings.feed.optInt("value", -1);
        try {
            JSONArray texts = settings.feed.optJSONArray("texts");
            if (texts != null) {
                if (this.value >= 0 && this.value < texts.length()) {
                    textView.setText(texts.getString(this.value));
                    if (texts.getString(this.value).toLowerCase().equals("ch") && !chCorrected) {
                        correctCH();
                    }
                    dropdownIco.setVisibility(this.hideAfterSelect ? View.GONE : View.VISIBLE);
                }
            }
        } catch (Exception e) {

        }

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup and adapter are built on every tap, so changes to "texts" appear the
                // next time the list opens.
                final AdvancedPopupMenu popupMenu = new AdvancedPopupMenu(getContext(), R.layout.popup_menu_white);
                final View list = popupMenu.inflateMenu(
                        getContext(),
                        R.layout.popup_list,
                        true
                );

                final ListView catList = list.findViewById(R.id.categories_list);

                final ItemsAdapter adapter = new ItemsAdapter();
                catList.setAdapter(adapter);
                catList.setSelector(R.color.transparent);
                catList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        // The adapter rows are TextViews, so the clicked view's text is the chosen
                        // entry and the position i is its index in "texts".
                        textView.setText(((TextView) view).getText());
                        if (((TextView) view).getText().toString().toLowerCase().equals("ch") && !chCorrected){
                            correctCH();
                        }
                        value = i;
                        dropdownIco.setVisibility(hideAfterSelect ? View.GONE : View.VISIBLE);
                        save();
                        popupMenu.dismiss();
                    }
                });

                // The popup is anchored on this view and given the page's horizontal scale.
                popupMenu.show(ccDropdown.this, ccElementFactory.getPage(ccDropdown.this).getScaleX());

            }
        });

    }

    /**
     * Shifts the view 3 dp left relative to its current x. chCorrected keeps the shift from
     * accumulating on repeated "ch" selections.
     */
    public void correctCH() {
        textView.setMaxLines(1);
        textView.setGravity(Gravity.RIGHT);
        textView.setPadding(0,0,2,0);
        setX(getX() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        chCorrected = true;
    }

    public Settings getSettings() {
        return settings;
    }

    public int validate() {
        // 1 only when a choice is made and its index is among the correct ones. With corrects [2],
        // value 2 gives 1, while value 0 or no choice gives -1.
        int validation = -1;
        if (value != -1) {
            if (correctsArray != null) {
                if (correctsArray.contains(value)) validation = 1;
            }
        }

        // Repaint and save only when the result changed.
        if (settings.validation != validation) {
            settings.validation = validation;
            ccElementFactory.updateBackground(this);
            save();
        }
        return validation;
    }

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

    /**
     * Clears the choice back to the initial label, without consulting hideAfterSelect, so the icon
     * always reappears.
     */
    public void reset() {
        settings.validation = 0;
        textView.setText(settings.feed.optString("text"));
        value = -1;
        dropdownIco.setVisibility(View.VISIBLE);
        ccElementFactory.updateBackground(this);

        save();
    }

    private class ItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows the current "texts" array, or 0 when settings or the array is
            // absent.
            return settings != null && settings.feed.optJSONArray("texts") != null ? settings.feed.optJSONArray("texts").length() : 0;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView row = (TextView) LayoutInflater.from(
                    viewGroup.getContext()
            ).inflate(R.layout.list_category, null);

            row.setText(settings.feed.optJSONArray("texts").optString(i));
            int fontSize = settings.fontSize > 0 ? settings.fontSize : ccPage.DEFAULT_FONT_SIZE;
            // Rows use the element's font size multiplied by the reader view's scale, so 20 px at
            // scale 1.5 gives 30 px and the list text matches the zoomed page.
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * ccElementFactory.getReaderView(ccDropdown.this).getScale());

            row.setTextColor(Color.BLACK);
            if (settings.typeface != null) row.setTypeface(settings.typeface);
            row.setIncludeFontPadding(true);
            row.setPadding(20, 6, 20, 6);
            row.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            row.setMinHeight(25);

            return row;
        }

    }
}
