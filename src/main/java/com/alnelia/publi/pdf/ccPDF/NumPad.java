/*
 * A numeric keypad grid that edits the text of one ccEditText on a page. init must supply the
 * field and its page before the pad is attached, because onAttachedToWindow looks up the
 * neighbouring fields then and wires one click listener to the keys. Each digit, comma, minus or
 * delete press rebuilds the field's text as a string and writes it back with setText. The arrow
 * keys instead close the shared numpad popup and click the previous or next field.
 */
package com.alnelia.publi.pdf.ccPDF;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.elements.ccEditText;

public class NumPad extends GridLayout {
    /**
     * The field whose text the keys rewrite; while it is null every key press is ignored.
     */
    ccEditText editText;
    ccPage page;
    /**
     * Neighbours found through the page when the pad attaches; a null neighbour disables the
     * matching arrow key.
     */
    ccEditText prevEditText;
    ccEditText nextEditText;

    public NumPad(Context context) {
        super(context);
    }

    public NumPad(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public NumPad(Context context, AttributeSet attrs,int defStyleAttr){
        super(context,attrs,defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cleared first so that a pad attached without a page or field keeps no neighbours from an
        // earlier attach.
        prevEditText = null; nextEditText = null;
        if (page != null && editText != null){
            prevEditText = page.getPrevEditText(editText);
            nextEditText = page.getNextEditText(editText);
        }
        findViewById(R.id.numpad_left).setEnabled(prevEditText != null);
        findViewById(R.id.numpad_right).setEnabled(nextEditText != null);
        // One listener serves all the keys and tells them apart by view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editText == null) return;
                String currentText = editText.getText().toString();
                if (currentText == null) currentText = "";
                // A lone leading "0" is replaced by the next digit
                switch (view.getId()){
                    case R.id.numpad_0:
                        // A lone "0" stays "0", so pressing 0 cannot build "00"; any other text,
                        // including empty text, gets a 0 appended.
                        if (currentText.length() != 1 || currentText.charAt(0) != '0') currentText += "0";
                        break;
                    case R.id.numpad_1:
                        if (currentText.length() == 1 && currentText.charAt(0) == '0') currentText = "";
                        currentText += "1";
                        break;
                    case R.id.numpad_2:
                        if (currentText.length() == 1 && currentText.charAt(0) == '0') currentText = "";
                        currentText += "2";
                        break;
                    case R.id.numpad_3:
                        if (currentText.length() == 1 && currentText.charAt(0) == '0') currentText = "";
                        currentText += "3";
                        break;
                    case R.id.numpad_4:
                        if (currentText.length() == 1 && currentText.charAt(0) == '0') currentText = "";
                        currentText += "4";
                        break;
                    case R.id.numpad_5:
                        if (currentText.length() == 1 && currentText.charAt(0) == '0') currentText = "";
                        currentText += "5";
                        break;
                    case R.id.numpad_6:
                        if (currentText.length() == 1 && currentText.charAt(0) == '0') currentText = "";
                        currentText += "6";
                        break;
                    case R.id.numpad_7:
                        if (currentText.length() == 1 && currentText.charAt(0) == '0') currentText = "";
                        currentText += "7";
                        break;
                    case R.id.numpad_8:
                        if (currentText.length() == 1 && currentText.charAt(0) == '0') currentText = "";
                        currentText += "8";
                        break;
                    case R.id.numpad_9:
                        if (currentText.length() == 1 && currentText.charAt(0) == '0') currentText = "";
                        currentText += "9";
                        break;
                    case R.id.numpad_comma:
                        // Only one comma is allowed; on empty text it becomes "0,", so the number
                        // never starts with the separator.
                        if (currentText.indexOf(',') == -1){
                            if (currentText.length() == 0) currentText += "0";
                            currentText += ",";
                        }
                        break;
                    case R.id.numpad_minus:
                        // Minus toggles the sign: "12" becomes "-12" and then "12" again, while
                        // empty text becomes just "-".
                        if (currentText.length() == 0) currentText += "-";
                        else {
                            if (currentText.charAt(0) == '-') currentText = currentText.substring(1);
                            else {
                                currentText = "-" + currentText;
                            }
                        }
                        break;
                    case R.id.numpad_delete:
                        // On empty text delete does nothing, so substring never gets a negative
                        // end.
                        if (currentText.length() > 0)
                            currentText = currentText.substring(0, currentText.length() - 1);
                        break;
                    case R.id.numpad_left:
                        if (prevEditText != null) {
                            // The shared popup held in ccEditText.numpadMenu is closed before the
                            // click is handed to the neighbouring field.
                            if (ccEditText.numpadMenu != null) ccEditText.numpadMenu.dismiss();
                            prevEditText.performClick();
                        }
                        break;
                    case R.id.numpad_right:
                        if (nextEditText != null) {
                            if (ccEditText.numpadMenu != null) ccEditText.numpadMenu.dismiss();
                            nextEditText.performClick();
                        }
                        break;
                }
                // Runs after every key, the arrows included, where it writes the text back
                // unchanged.
                editText.setText(currentText);
            }
        };
        // Only direct children that are Buttons are reached by this loop.
        for (int i = 0; i < getChildCount(); i++){
            if (getChildAt(i) instanceof Button){
                getChildAt(i).setOnClickListener(listener);
            }
        }
        // The delete key is wired by id as well, so it gets the listener even when it is not a
        // direct Button child.
        findViewById(R.id.numpad_delete).setOnClickListener(listener);
    }

    /**
     * Must be called before the pad is attached; onAttachedToWindow reads both values only at that
     * point.
     */
    public void init(ccEditText editText,ccPage page){
        this.editText = editText;
        this.page = page;
    }
}
