package com.alnelia.publi.pdf;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alnelia.publi.Book;

/**
 * Makes the PDFPageView of a page for PDFReaderView, fitted into the reader's size. The page is
 * set at once, so a type 9 page view holds its ccPage as soon as it exists.
 */
public class PDFPageAdapter extends BaseAdapter {

    private final Context context;
    private final PDFCore core;
    private final Book book;

    /** The context must be the Activity (PDFPageView looks up its ccpdf_eraser button). */
    public PDFPageAdapter(Context context, PDFCore core, Book book) {
        this.context = context;
        this.core = core;
        this.book = book;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view each time: a page view is made for the parent's size at its making.
        PDFPageView pageView = new PDFPageView(context, core, new Point(parent.getWidth(), parent.getHeight()), null, book);
        pageView.setPage(position, core.getPageSize(position));
        return pageView;
    }
}
