/*
 * Shows an image that holds no answer. The constructor resolves the "image" file for the feed's
 * dataFileId, defaulting to 0. When that file exists, it requests a bitmap from BitmapCache with
 * 1200 by 1200 as the size arguments and sets the bitmap when the callback delivers it. init pads
 * every side by the border width.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnelia.publi.Book;
import com.alnelia.publi.pdf.ccPDF.ccElement;
import com.alnelia.publi.pdf.ccPDF.ccElementFactory;

import java.io.File;

public class ccImage extends AppCompatImageView implements ccElement {

    ccElement.Settings settings;

    public ccImage(Context context, Book book, ccElement.Settings s) {
        super(context);

        File imageFile = ccElementFactory.getFile(
                "image",
                s.feed.optInt("dataFileId", 0),
                book
        );

        if (imageFile != null && imageFile.exists()) {
            ccElementFactory.BitmapCache.getBitmap(ccImage.this, imageFile, 1200, 1200, new ccElementFactory.OnBitmapResponse() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    ccImage.this.setImageBitmap(bitmap);
                }
            });
            // The scale type is set right away, so it applies whenever the bitmap arrives.
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    public void init(ccElement.Settings s) {
        settings = s;
        setPadding(s.border, s.border, s.border, s.border);
    }

    public Settings getSettings() {
        return settings;
    }

    public int validate() {
        return 0;
    }

    public void reset() {

    }

    public void save() {

    }
}
