/*
 * A form field element that shows a TextView styled from its settings JSON, fills it with the
 * saved value or a default text, and writes every edit back through save(). init() reads "font",
 * "keyboard", "placeholder" and "text" from settings. The "numpad" keyboard makes the inner view
 * unfocusable and opens a popup number pad on click instead, dismissing any popup already held in
 * the static numpadMenu first. evaluate() scores the entry against the "corrects" array: 1 on a
 * match, else 0. reset() clears the text, which through the watcher also saves the empty value.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnelia.publi.AdvancedPopupMenu;
import com.alnelia.publi.Publi;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.NumPad;

import org.json.JSONArray;
import org.json.JSONObject;

public class Text extends Element {


  public Text(Context context) {
    super(context);
  }
  public Text(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public Text(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Static, so it is shared by every Text: opening a pad from one field first dismisses the pad
   * opened by any other, and the dismiss listener sets it back to null.
   */
  public static AdvancedPopupMenu numpadMenu;

  TextView editText;
  LinearLayout editTextWrapper;
  @Override
  public void init(){
    super.init();
    editText = new TextView(getContext());
    editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    addView(editText);
    editText.setOnFocusChangeListener(new OnFocusChangeListener(){
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus){
          // Runs once per focus gain, 400 ms later, and scrolls the reader so this element's
          // parent sits in the center.
          Text.this.postDelayed(new Runnable() {
            @Override
            public void run() {
              getReaderView().scrollViewToCenter((View) getParent());
            }
          },400);
        }

      }
    });
    if (editText == null){
      return;
    }

    // set the style for the text
    String align = null;
    // Stays 0 when there is no "font" object, and optInt also gives 0 for a missing "size"; the
    // size is applied as raw pixels, not sp.
    int size = 0;
    JSONObject font = null;
    font = settings.optJSONObject("font");

    if (font != null){
      size = font.optInt("size");
      align = font.optString("align");
    }
    Typeface typeFace = Publi.getTypeface(font,getContext());
    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    editText.setPadding(4,0,4,0);
    editText.setHintTextColor(Color.parseColor("#c9c9cf"));
    // align is null without a font and "" when the font has no "align", so in both cases no branch
    // matches and the TextView keeps its default gravity.
    if (align != null){
      if (align.equals("left")){
        editText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
      }
      if (align.equals("right")){
        editText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
      }
      if (align.equals("center")){
        editText.setGravity(Gravity.CENTER);
      }
    }
    if (typeFace != null){
      editText.setTypeface(typeFace);
    }

    // Set keyboard type from settings
    String keyboardType = settings.optString("keyboard");
    // optString gives "" rather than null for a missing key, so this test passes and a missing
    // "keyboard" ends in the final else: plain text without suggestions.
    if (keyboardType != null){
      if (keyboardType.equals("numeric")){
        editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
      } else if (keyboardType.equals("email")){
        editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      } else if (keyboardType.equals("url")){
        editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      } else if (keyboardType.equals("numpad")){
        editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setFocusable(false);
        editText.setOnClickListener(new OnClickListener(){
          @Override
          public void onClick(View v) {
            // Focus is moved to the element itself, since the inner view was made unfocusable just
            // above.
            Text.this.requestFocus();

            if (numpadMenu != null)
              numpadMenu.dismiss();


            numpadMenu = new AdvancedPopupMenu(Text.this.getContext(), R.layout.popup_menu_white);
            View popup = numpadMenu.inflateMenu(Text.this.getContext(), R.layout.numpad, false);
            NumPad numpad = popup.findViewById(R.id.numpad_wrapper);

            DisplayMetrics metrics = new DisplayMetrics();
            Activity activity = (Activity) Text.this.getContext();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Clearing the static reference on dismiss means the next click does not dismiss a
            // popup that is already gone.
            numpadMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
              @Override
              public void onDismiss() {
                numpadMenu = null;
              }
            });
            // The pad is anchored on this element and given the page's horizontal scale.
            numpadMenu.show(Text.this, Text.this.getPage().getScaleX());

          }
        });
      } else {
        editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      }
    }

    // Set placeholder
    String placeholder = settings.optString("placeholder");
    // A missing "placeholder" yields "", so the hint is simply empty.
    if (placeholder != null){
      editText.setHint(placeholder);
    }

    // Set value
    if (value != null){
      editText.setText(value);
    } else {
      String text = settings.optString("text");
      if (text != null && text.length() > 0)
        editText.setText(text);
    }
    // The watcher is added only after the initial setText, so loading the stored or default text
    // does not call save().
    editText.addTextChangedListener(new TextWatcher(){
      @Override
      public void afterTextChanged(Editable s) {
        value = s.toString();
        save();
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
  }

  @Override
  public int evaluate() {
    super.evaluate();
    // Example: corrects ["42", " 42 "] and text "42": entry 0 trimmed is "42", equal, so 1. Only
    // the expected entries are trimmed, not the typed text, so " 42" typed gives 0. The match is
    // case-sensitive.
    if ((settings == null) || (editText == null) || (editText.getText() == null)){
      return 0;
    }
    String text = editText.getText().toString();
    JSONArray corrects = settings.optJSONArray("corrects");

    if ((corrects == null) || (text == null)){
      return 0;
    }

    for (int i=0; i<corrects.length(); i++){
      String correct = corrects.optString(i);
      if (correct != null && correct.trim().equals(text)){
        return 1;
      }
    }
    return 0;
  }

  @Override
  public void reset() {
    super.reset();
    // setText("") fires the watcher, so value becomes "" and save() runs.
    editText.setText("");
  }


}
