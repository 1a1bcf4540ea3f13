/*
 * Extends the MuPDF page view so that books of the CCPDF type carry a ccPage overlay. The overlay
 * is rebuilt on each setPage call, measured alongside the page, and scaled in onLayout to follow
 * the page's zoom. The constructor also shows or hides the activity's eraser control according to
 * the book's "hideRubber" setting.
 */
package com.alnelia.publi.pdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import com.artifex.mupdf.viewer.MuPDFCore;
import com.artifex.mupdf.viewer.PageView;
import com.alnelia.publi.Book;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import org.json.JSONObject;

public class PDFPageView extends PageView {

	private ccPage ccPDFContainer;
	private Book book;
    
	/**
	 * The context must be the Activity that contains the ccpdf_eraser view, since it is cast and
	 * searched directly.
	 */
	public PDFPageView(Context context, MuPDFCore core, Point parentSize,
			Bitmap sharedHqBm, Book book) {
		super(context, core, parentSize, sharedHqBm);
		this.book = book;
		setFitsSystemWindows(true);
		JSONObject settings = this.book.getCCSettings();
	    if(settings!=null && settings.optBoolean("hideRubber")){
	    	((Activity)context).findViewById(R.id.ccpdf_eraser).setVisibility(View.INVISIBLE);
	    } else {
	    	((Activity)context).findViewById(R.id.ccpdf_eraser).setVisibility(View.VISIBLE);
	    }
	}
	
	  @Override
		public void setPage(int page, PointF size) {
			super.setPage(page, size);
			// Any previous overlay is removed first, so the view never holds more than one ccPage
			// at a time.
			if(book != null && book.getType() == Book.TYPE_CCPDF){					
				if(ccPDFContainer!=null) {
					removeView(ccPDFContainer);
					ccPDFContainer = null;
				}
				this.ccPDFContainer = new ccPage(getContext(),book, page);
				addView(ccPDFContainer);
			}
		}
	  
	  public ccPage getCcPDFContainer() {
		  return ccPDFContainer;
	  }
	  
	  @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(this.ccPDFContainer!=null)measureChild(ccPDFContainer, widthMeasureSpec, heightMeasureSpec);
	}
	  
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	  @Override
	protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
		// The overlay is laid out at the page's unscaled size and then scaled to the view's width.
		// Example: mSize.x = 1000, mSourceScale = 2, getWidth() = 1500 gives width 500 and scale
		// 3. Scaling about the centre grows the overlay by 1000, so a translation of 500 puts its
		// left edge at 0 and its right edge at 1500.
		super.onLayout(changed, left, top, right, bottom);
		if(this.ccPDFContainer!=null){
			int width = (int) (mSize.x/mSourceScale);
			int height = (int) (mSize.y/mSourceScale);
			float scale = mSourceScale*((float)getWidth())/mSize.x;
			this.ccPDFContainer.setTranslationX(((scale*width)-width)/2f);
			this.ccPDFContainer.setTranslationY(((scale*height)-height)/2f);
			this.ccPDFContainer.setScaleX(scale);
			this.ccPDFContainer.setScaleY(scale);
			this.ccPDFContainer.layout(0, 0, width, height);
			// Keeps the overlay drawn above the page content after each layout.
			this.ccPDFContainer.bringToFront();
		}
	}


}
