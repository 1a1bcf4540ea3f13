/*
 * Shows single-choice options, one Radio per entry of the JSON "texts", and stores the chosen
 * index as the value string through save() in Element. init builds the rows and restores the saved
 * selection. onMeasure spaces them down the height, and evaluate passes only when the selected row
 * is the correct one.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alnelia.publi.Publi;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import org.json.JSONArray;
import org.json.JSONObject;

public class Radios extends Element {

    public Radios(Context context) {
        super(context);
    }

    public Radios(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Radios(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init() {
        super.init();
        setClipChildren(false);
        if(settings!=null) {
            JSONObject fontSettings =settings.optJSONObject("font");
            // The size is used as pixels by Radio.setSize. A font block without "size" gives 0.
            int size=(fontSettings!=null)?fontSettings.optInt("size"):ccPage.DEFAULT_FONT_SIZE;
            Typeface typeface=Publi.getTypeface(fontSettings,getContext());
            int correctIndex = (settings != null && settings.has("correct")) ? settings.optInt("correct", -1) : -1;
            // An empty value, the optString default, leaves nothing selected.
            int selectedIndex = -1;
            JSONArray texts = settings.optJSONArray("texts");
            if (value != null && value.length() > 0) selectedIndex = Integer.valueOf(value);
            if (texts != null) {
                for (int i = 0; i < texts.length(); i++) {
                    // Each inflate appends one row, so child i is the row for text i.
                    inflate(getContext(), R.layout.cc_radio, this);
                    Radio r = (Radio) getChildAt(i);
                    r.setText(texts.optString(i, ""));
                    r.setSize(size);
                    if (typeface != null) r.setTypeface(typeface);
                    // With correctIndex -1, no row is correct, so evaluate always returns 0.
                    r.correct = i == correctIndex;
                    if(i==selectedIndex) r.setSelected(true);
                    r.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Selects the tapped row and deselects every other one, then stores
                            // and saves the tapped row's index. For example, tapping the second
                            // row stores "1".
                            for (int j = 0; j < getChildCount(); j++) {
                                View child = getChildAt(j);
                                child.setSelected(v == child);
                                if (v == child) {
                                    value = String.valueOf(j);
                                    save();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // stack the radios vertically, evenly spaced over the measured height
        int count=getChildCount();
        float height=getMeasuredHeight();
        for(int i=0;i<count; i++){
            FrameLayout.LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            // For example, a height of 300 with 3 rows gives top margins of 0, 100 and 200.
            lp.topMargin=(int)(height/count*i);
            getChildAt(i).setLayoutParams(lp);
        }
    }

    @Override
    public int evaluate() {
        // Returns 1 only when a selected row is marked correct. With nothing selected, the result
        // is 0.
        super.evaluate();
        boolean correct=false;
        for (int i=0; i<getChildCount(); i++){
            View child = getChildAt(i);
            if(child instanceof Radio){
                if(child.isSelected() && ((Radio) child).correct){
                    correct=true;
                    break;
                }
            }
        }
        return correct?1:0;
    }

    @Override
    public void reset() {
        // Element.reset sets value to null. Here every row is deselected.
        super.reset();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
    }
}
