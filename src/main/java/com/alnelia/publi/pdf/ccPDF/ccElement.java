/*
 * A contract for page element views: each is configured once through init with a Settings bundle,
 * hands that bundle back, and can save, validate and reset its state.
 */
package com.alnelia.publi.pdf.ccPDF;

import android.graphics.Typeface;
import android.view.View;

import org.json.JSONObject;

public interface ccElement<T extends View> {
    /**
     * Type codes run from 1 for video to 10 for attachment, in declaration order, and match the
     * feed's "type" value.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = TYPE_VIDEO + 1;
    public static final int TYPE_TEXT = TYPE_AUDIO + 1;
    public static final int TYPE_EDITTEXT = TYPE_TEXT + 1;
    public static final int TYPE_DROPDOWN = TYPE_EDITTEXT + 1;
    public static final int TYPE_RADIOS = TYPE_DROPDOWN + 1;
    public static final int TYPE_CHECKBOXES = TYPE_RADIOS + 1;
    public static final int TYPE_EVAL_BUTTON = TYPE_CHECKBOXES + 1;
    public static final int TYPE_IMAGE = TYPE_EVAL_BUTTON + 1;
    public static final int TYPE_ATTACHMENT = TYPE_IMAGE + 1;

    public class Settings{
        /**
         * Frame as fractions of the page, as the factory fills them: a feed value of 25 becomes
         * 0.25.
         */
        public double x, y, width, height;
        public int border = 0, id = -1, type, fontSize, validation;
        public Typeface typeface;
        public JSONObject feed;
        public int textAlign;
    }

    void init(Settings settings);
    Settings getSettings();
    void save();
    int validate();
    void reset();
}
