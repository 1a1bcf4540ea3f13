/*
 * Shows a tappable field whose value is picked from a popup list built from the "texts" array in
 * its JSON settings. init reads the font size, the correct index and the hide flag, wires the
 * click that opens the popup, and restores the label from a stored value. A pick updates the label
 * and icon, stores the position as the value string, and calls save() in Element to write it back.
 * evaluate grades the stored index against "correct".
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnelia.publi.AdvancedPopupMenu;
import com.alnelia.publi.Publi;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dropdown extends Element {

    public Dropdown(Context context) {
        super(context);
    }

    public Dropdown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Dropdown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Index into "texts" that counts as right. It stays -1 when the settings lack "correct", so no
     * parsed index can match.
     */
    private int correctIndex=-1;
    /**
     * When true, the arrow icon is hidden once a value is shown. It is set only when
     * "hideAfterSelect" is above 0.
     */
    private boolean hideAfterSelect=false;

    @Override
    public void init() {
        super.init();
        JSONObject fontSettings =settings.optJSONObject("font");
        // Font size divided by screen density before setTextSize, which takes scaled units. For
        // example, size 32 at density 2 gives 16. A missing "font" block takes the default size.
        int size=(int) Math.round((float) (fontSettings != null ? fontSettings.optInt("size") : ccPage.DEFAULT_FONT_SIZE)/(getResources().getDisplayMetrics().density));
        ((TextView)findViewById(R.id.cc_dropdown_value)).setTextSize(size);
        correctIndex= (settings!=null && settings.has("correct"))?settings.optInt("correct",-1):-1;
        hideAfterSelect= (settings!=null && settings.optInt("hideAfterSelect",0)>0);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final AdvancedPopupMenu popupMenu = new AdvancedPopupMenu(getContext(), R.layout.popup_menu_white);
                View popupView = popupMenu.inflateMenu(getContext(), R.layout.popup_list, true);
                ListView categoriesList = popupView.findViewById(R.id.categories_list);
                // The rows come from ItemsAdapter, one per entry of "texts". The clicked row's
                // position is what gets stored.
                categoriesList.setAdapter(new ItemsAdapter());
                categoriesList.setSelector(R.color.transparent);
                categoriesList.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ((TextView) findViewById(R.id.cc_dropdown_value)).setText(((TextView) view).getText());
                        // The value is the position as text. For example, picking the third entry
                        // stores "2", which evaluate and the restore below parse back.
                        value = String.valueOf(position);
                        findViewById(R.id.cc_dropdown_ico).setVisibility(hideAfterSelect?View.GONE:View.VISIBLE);
                        save();
                        popupMenu.dismiss();
                    }
                });
                popupMenu.show(Dropdown.this, getPage().getScaleX());
            }
        });

        // Element.init loads value with optString, so it is "" rather than null when nothing was
        // saved. Integer.valueOf("") then throws, and the catch skips both the label restore and
        // the re-evaluation.
        if(value!=null && settings!=null){
            try{
                int index=Integer.valueOf(value);
                JSONArray texts = settings.optJSONArray("texts");
                if(texts!=null && index>=0 && index<texts.length()) {
                    ((TextView) findViewById(R.id.cc_dropdown_value)).setText(texts.getString(index));
                    findViewById(R.id.cc_dropdown_ico).setVisibility(hideAfterSelect?View.GONE:View.VISIBLE);
                }
                // Reapplies the graded state that was saved with the settings.
                if(evaluated)evaluate();
            } catch(Exception e) {}
        }

    }

    @Override
    public int evaluate() {
        super.evaluate();
        int index=-1;
        boolean correct=false;
        try{
            // After reset the value is null, so parsing fails and the result is 0. For example,
            // correct 2 with value "2" gives 1, and value "0" gives 0. This never returns -1, so
            // the wrapper always draws a result border for a dropdown.
            index=Integer.valueOf(value);
            if(index!=-1 && index==correctIndex) correct=true;
        } catch(Exception e) {}
        return correct?1:0;
    }

    @Override
    public void reset() {
        // Element.reset clears value and evaluated. Here the label is emptied and the icon is
        // shown again.
        super.reset();
        ((TextView)findViewById(R.id.cc_dropdown_value)).setText("");
        findViewById(R.id.cc_dropdown_ico).setVisibility(View.VISIBLE);
    }

    /**
     * Feeds the popup list straight from settings, so the rows always match "texts".
     */
    private class ItemsAdapter extends BaseAdapter {

        public ItemsAdapter() {
        }

        @Override
        public int getCount() {
            // Gives 0 rows when there are no settings or no "texts" array.
            return (settings!=null && settings.optJSONArray("texts")!=null)?settings.optJSONArray("texts").length():0;
        }

        @Override
        public Object getItem(int position) {
            // Items are just their positions. The row text is read in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for each position. Its typeface is looked up from the
            // element's whole settings object.
            TextView row = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_category, null);
            row.setText(settings.optJSONArray("texts").optString(position));
            Typeface typeface=Publi.getTypeface(settings,getContext());
            if(typeface!=null)row.setTypeface(typeface);
            return row;
        }
    }

}
