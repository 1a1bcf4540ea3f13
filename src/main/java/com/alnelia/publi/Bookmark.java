/*
 * A bookmark marker drawn as a page shape. It builds a fixed-size icon whose image follows the
 * draw color, and hides the resize and close handles. A new bookmark is placed near the right edge
 * of the visible part of the page. It steps downward while it would overlap a note or another
 * bookmark. Its ID and creation time are written to and read from the shape's XML element.
 */
package com.alnelia.publi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.w3c.dom.Element;

public class Bookmark extends PageShape {
	/**
	 * Stays 0 when a saved element has no bookmarkID attribute.
	 */
	private int bookmarkID;
	private long created;
	
	private ImageView bookmarkImg;
	
	public Bookmark (Context context) {
		super (context);
	}
	
	public Bookmark (Context context, int id) {
		super (context);
		
		this.bookmarkID = id;
	}
	
	public Bookmark(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}
	
	public Bookmark(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
    @Override
    public void onClick (View view) {
    	super.onClick(view);
    }
	
	/**
	 * Width and height are set to 92dp before super.construct runs. For example, at density 2.0
	 * that is 184 px. The 83dp image is centred, and its uneven padding pushes the icon toward the
	 * bottom left.
	 */
	protected void construct(Context context) {
		rightSideArrow = false;
		
		final DisplayMetrics dm = getResources().getDisplayMetrics();
    	width = (int) (92f * dm.density);
    	height = (int) (92f * dm.density);
    	
		super.construct(context);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (83f * dm.density), (int) (83f * dm.density));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		
		bookmarkImg = new ImageView(getContext());
		bookmarkImg.setScaleType(ImageView.ScaleType.FIT_XY);
		bookmarkImg.setPadding((int) (10f * dm.density), (int) (40f * dm.density), (int) (40f * dm.density), (int) (10f * dm.density));
		bookmarkImg.setLayoutParams(params);
		addView(bookmarkImg);
		
		// The construction time is kept only for new bookmarks; loadSettings replaces it when a
		// saved "created" attribute exists.
		created = System.currentTimeMillis();
		
		setOnLongClickListener(null);
	}
	
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Restored bookmarks keep their saved color, and new ones got the browser's current
        // highlight color on their first attach (PageShape). Any color not listed shows red.
		switch (this.drawColor) {
	    	case Color.WHITE: bookmarkImg.setImageResource(R.drawable.bookmark_white); 		break;
	    	case Color.BLACK: bookmarkImg.setImageResource(R.drawable.bookmark_black); 		break;
	    	case BookBrowser.COLOR_BLUE: bookmarkImg.setImageResource(R.drawable.bookmark_blue); 		break;
	    	case BookBrowser.COLOR_GREEN: bookmarkImg.setImageResource(R.drawable.bookmark_green); 		break;
	    	case BookBrowser.COLOR_YELLOW: bookmarkImg.setImageResource(R.drawable.bookmark_yellow); 		break;
	    	case BookBrowser.COLOR_GRAY: bookmarkImg.setImageResource(R.drawable.bookmark_gray); 		break;
	    	default: bookmarkImg.setImageResource(R.drawable.bookmark_red); 	
	    }
		
    }
	
    @Override
	public void activate(boolean active) {
		super.activate(active);
		
		// Runs after the base activation so the resize arrow and close button stay hidden whatever
		// the base shows.
		this.resizeArrow.setVisibility(GONE);
		this.closeButton.setVisibility(GONE); 
	}
	
	/**
	 * Only a new, unplaced bookmark moves (left and top both -1, not loaded from XML). For
	 * example, with width 184, density 2, a parent of 1080 x 1920 and scrollY 500: left = (1080 -
	 * 92) - 40 = 948 and top = 960 - 92 + 500 = 1368. placeInParent may then step it down, and
	 * finally 184 / 4 = 46 is subtracted from top.
	 */
	protected void centerInParent (BookPage parent) {
		if (!this.loadedFromXML && this.top == -1 && this.left == -1 && parent != null) {
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			
			this.left = (int) ((parent.getWidth() - this.width / 2) - 20f * dm.density);
			this.top = (int) (parent.getHeight() / 2 - this.height / 2 + parent.getScrollY());
			
			placeInParent (parent);
			
			this.top -= (int) ((92f * dm.density) / 4f);
			
			this.setLayout();
		}
	}
	/**
	 * Uses this view's hit rectangle moved to the stored left and top, not where the view is now
	 * drawn. It is true only when the other shape's rectangle fully contains that one.
	 */
	private boolean coversWith (PageShape shape) {
		Rect rect = new Rect();
		shape.getHitRect(rect);
		
		Rect myRect = new Rect();
		
		this.getHitRect(myRect);
		myRect.offsetTo(this.left, this.top);
		
		return rect.contains(myRect);
	}
	/**
	 * Moves down 35 px and checks again, by recursion, while an overlap with a note or another
	 * bookmark remains and top + 140 is still above the scaled content height; it stops at the
	 * first free spot or near the bottom.
	 */
	public void placeInParent (BookPage parent) {
		if (parent != null) {
			boolean emptySpace = true;
			for (PageShape shape : parent.getChapter().getShapes()) {
				if (shape instanceof Note || shape instanceof Bookmark) {
					if (shape != this && this.coversWith(shape)) {
						emptySpace = false;
						break;
					}
				}
			}
			
			if (!emptySpace && (this.top + 140) < (parent.getContentHeight()*parent.getScale())) {
				this.top += 35;  
				placeInParent(parent);
			}
		}
	}

	@Override
	protected boolean overrideOpenedToolbar() {
		return true;
	}
	
	public long getCreated () {
		return created;
	}
	
	public int getBookmarkID () {
		return bookmarkID;
	}
	
	@Override
	void loadSettings(Element e) {
		super.loadSettings(e);
		
		final DisplayMetrics dm = getResources().getDisplayMetrics();
    	width = (int)(83f * dm.density);
    	height = (int)(83f * dm.density);
    	
    	if (e.hasAttribute("created")) {
    		created = Long.parseLong(e.getAttribute("created"));
    	}
		
		if (e.hasAttribute("bookmarkID")) {
    		bookmarkID = Integer.valueOf(e.getAttribute("bookmarkID")); 
    	} else {
    		bookmarkID = 0;
    	}
	}
	@Override
	void saveSettings(Element e) {
		super.saveSettings(e);
		
		// The type "bookmark" is the value Chapter.loadSetting matches to rebuild a Bookmark.
		e.setAttribute("type", "bookmark");
		e.setAttribute("bookmarkID", String.valueOf(bookmarkID));
		e.setAttribute("created", String.valueOf(this.created));
	}
}
