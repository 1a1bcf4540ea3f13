/*
 * A text-answer element built on ccText. A tap shows a NumPad popup when the feed's "keyboard" is
 * "numpad"; otherwise it places a floating EditTextView over this view on the page and hides this
 * view while the user types. Every change to this view's text, including text the floating editor
 * mirrors into it, triggers save. save writes the text and validation into the feed and asks the
 * page to save. validate compares the text with the "corrects" strings, and reset clears the text
 * and validation. A new popup or floating editor first dismisses or removes the previous one,
 * which is kept in a static field.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnelia.publi.AdvancedPopupMenu;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.PDFReaderView;
import com.alnelia.publi.pdf.ccPDF.NumPad;
import com.alnelia.publi.pdf.ccPDF.ccElement;
import com.alnelia.publi.pdf.ccPDF.ccElementFactory;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import org.json.JSONArray;
import org.json.JSONException;

public class ccEditText extends ccText {

    public ccEditText(Context context) {
        super(context);
    }

    @Override
    public void init(ccElement.Settings s) {
        super.init(s);

        // A stored "value" is restored as the visible text. This does not trigger this class's
        // save, because the text watcher is added afterwards.
        String value = s.feed.optString("value");
        if (value != null) {
            setText(value);
        }

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if ("numpad".equals(settings.feed.optString("keyboard"))) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The system keyboard is hidden first, and the numpad popup is built 100 ms
                    // later through a Handler.
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Any open numpad popup is dismissed before a new one replaces it, and
                            // the dismiss listener clears the static field.
                            if (numpadMenu != null) numpadMenu.dismiss();
                            numpadMenu = new AdvancedPopupMenu(getContext(), R.layout.popup_menu_white);
                            View menu = numpadMenu.inflateMenu(
                                    getContext(),
                                    R.layout.numpad,
                                    false
                            );

                            ccPage page = ccElementFactory.getPage(ccEditText.this);
                            ((NumPad) menu.findViewById(R.id.numpad_wrapper)).init(ccEditText.this, page);

                            numpadMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    numpadMenu = null;
                                }
                            });

                            numpadMenu.show(ccEditText.this, page.getScaleX());
                        }
                    }, 100);

                } else {
                    // The previous floating editor is removed first, which copies its text back to
                    // its own target and makes that target visible again.
                    if (ccPage.floatingEditText != null) ccPage.floatingEditText.remove();

                    ccPage.floatingEditText = new EditTextView(getContext(), ccEditText.this);
                    ccPage.floatingEditText.show();
                }
            }
        });

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Saves on every text change, so each keystroke mirrored from the floating editor
                // reaches the feed and the page.
                save();
            }
        });




    }

    /**
     * Static and shared by all instances, so opening the numpad on another field closes the
     * current popup.
     */
    public static AdvancedPopupMenu numpadMenu;

    public int validate(){
        // The text must equal a "corrects" entry, and only the entry is trimmed, not the typed
        // text. With corrects ["12 "], text "12" gives 1 but " 12" gives -1. Without "corrects"
        // the result is -1.
        int validation = -1;

            if(settings!=null && settings.feed!=null) {
                JSONArray corrects = settings.feed.optJSONArray("corrects");
                if (corrects != null && getText()!=null) {
                    String value = getText().toString();
                    if(value!=null) {
                        for (int i = 0; i < corrects.length(); i++) {
                            String correct = corrects.optString(i);
                            if (correct!=null && correct.trim().equals(value)) {
                                validation = 1;
                                break;
                            }
                        }
                    }
                }
            }


        if (settings.validation != validation) {
            settings.validation = validation;
            ccElementFactory.updateBackground(this);
            save();
        }
        return validation;
    }

    public void save(){
        // The current text and the latest validation go into the feed, then the page persists it;
        // when no page is found only the feed is updated.
        if(settings!=null && settings.feed!=null) {
            try {
                settings.feed.put("value", this.getText());
                settings.feed.put("validation", settings.validation);

                ccPage page = ccElementFactory.getPage(this);
                if (page != null) {
                    page.save();
                }
            } catch (JSONException e) {
            }
        }
    }


    public void reset() {
        // Tracks whether anything changed, so an already empty and unchecked field is neither
        // repainted nor saved.
        boolean reset = false;
        if(settings.validation!=0){
            reset = true;
            settings.validation = 0;
        }
        if(getText().toString().length()!=0){
            setText("");
            reset = true;
        }

        if(reset) {
            ccElementFactory.updateBackground(this);
            save();
        }
    }

    /**
     * A real EditText laid over the target, using the target's layout settings and background.
     * Typing is copied into the target on every change, and the target is shown again when the
     * editor loses focus or is replaced.
     */
    public static class EditTextView extends LinearLayout {
        private boolean attachedToWindow;
        private EditText editText;
        private ccEditText target;
        private ccEditText nextEditText;

        public EditTextView(Context context, ccEditText target) {
            super(context);
            editText = new EditText(getContext());
            editText.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            editText.setBackground(null);
            // The IME action is Next when the page has a following edit field and Done otherwise.
            nextEditText = ccElementFactory.getPage(target).getNextEditText(target);

            editText.setImeOptions(nextEditText != null
                            ? EditorInfo.IME_ACTION_NEXT
                            : EditorInfo.IME_ACTION_DONE
            );

            addView(editText);

            setBackground(target.getBackground());
            this.target = target;
            target.init(editText);

            // Chooses the soft keyboard: "numeric" allows decimals, "email" and "url" use their
            // variations without suggestions, and any other value gives plain text without
            // suggestions.
            String keyboard = target.settings.feed.optString("keyboard");

            if (keyboard != null) {
                if (keyboard.equals("numeric")) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else if (keyboard.equals("email")) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                } else if (keyboard.equals("url")) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
            }

            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {

                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                        // On gaining focus the soft keyboard is forced open, and 600 ms later the
                        // reader view scrolls this editor to the centre. Losing focus removes the
                        // editor.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        imm.showSoftInput(editText, 0);

                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PDFReaderView readerView = ccElementFactory.getReaderView(target);
                                if(readerView!=null) readerView.scrollViewToCenter(EditTextView.this);
                            }
                        }, 600);
                    } else {
                        remove();
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Mirrors each edit into the target, whose own watcher then saves.
                    target.setText(editable.toString());
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Next and Done both move on by clicking the following field, which opens its
                    // own floating editor and removes this one. Returning false keeps the default
                    // action handling.
                    if (nextEditText != null && (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)) {
                        nextEditText.performClick();
                    }
                    return false;
                }
            });
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attachedToWindow = true;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            attachedToWindow = false;
        }

        public void remove() {
            ViewParent parent = getParent();
            // attachedToWindow is cleared before removeView, so a re-entrant call during removal
            // returns early. Removal copies the text back and makes the target visible again.
            if (attachedToWindow && parent != null) {
                target.setText(editText.getText());
                target.setVisibility(VISIBLE);
                attachedToWindow = false;
                ((ViewGroup) parent).removeView(EditTextView.this);
            }
        }

        public void show() {
            // Shown only when the target's parent is a ccPage. The editor is added with the
            // target's settings and takes focus, and the target is hidden.
            if (target.getParent() != null && target.getParent() instanceof ccPage) {
                editText.setText(target.getText());
                ((ccPage) target.getParent()).addView(this, target.getSettings());

                editText.requestFocus();
                target.setVisibility(GONE);
            }
        }
    }
}
