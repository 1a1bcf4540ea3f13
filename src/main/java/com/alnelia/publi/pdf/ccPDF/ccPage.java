package com.alnelia.publi.pdf.ccPDF;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnelia.publi.Book;
import com.alnelia.publi.pdf.PDFReaderView;
import com.alnelia.publi.pdf.ccPDF.elements.ccDropdown;
import com.alnelia.publi.pdf.ccPDF.elements.ccEditText;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

//Class to Render each Page of a ccPDF
//This class inherit from a FrameLayout, containing the different cc elements
public class ccPage extends FrameLayout{
	
	/**
	 * Zero-based position of this page; the "pages" settings keys are one-based.
	 */
	public int pagePosition;
	JSONObject settings;
	Book book;
	public static MediaPlayer mediaPlayer;
	
	//counter of element in process of setup. layout is blocked until it reaches 0
	int elementsProcessCounter=0;
	
	//page size for scalation
	static int lastWidth;
	/**
	 * lastWidth is static and so shared by every page, while lastHeight belongs to each page. Both
	 * stay 0 until the first onSizeChanged.
	 */
	int lastHeight;
	
	public static final int DEFAULT_FONT_SIZE=13;		//default size for all text
	
	public static ccEditText.EditTextView floatingEditText;		//reference to the edittext currently open for edition (must be only 1 at a time)
	
	
	
	
	public ccPage(Context context,Book book,int page){
		super(context);
		settings=book.getCCSettings();
		pagePosition=page;
		this.book=book;
		
		init();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Tells the element factory's bitmap cache that this page has left the window.
		ccElementFactory.BitmapCache.onPageDetached(this);
	}
	private void init(){	
		setFitsSystemWindows(true);
		setFocusableInTouchMode(true);
		setFocusable(true);
		setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
		
		JSONArray pageElements=null;

		if(settings != null){
			JSONObject pages=settings.optJSONObject("pages");
			if(pages!=null){
				//get the key for the array of elemnts
				Iterator<String> iterator=pages.keys();
				while(iterator.hasNext()){
					String key=iterator.next();
					try{
						// Matches keys against one-based page numbers, so key "3" belongs to
						// pagePosition 2. Keys that are not numbers are skipped.
						if(Integer.parseInt(key)==pagePosition+1){
							pageElements=pages.optJSONArray(key);
							break;
						}
					}catch(NumberFormatException nfe){}
				}
			}
			

			if(pageElements != null){
				//procedural creation of elements, layout is requested once the last one is added
				elementsProcessCounter=pageElements.length();
				for(int e=0;e < pageElements.length();e++){
					JSONObject elementSetting=pageElements.optJSONObject(e);
					
					if(elementSetting !=null){
						ccElementFactory.createElement(getContext(), book, this, elementSetting, new ccElementFactory.ProductionListener() {
							
							@Override
							public void onElement(ccElement element) {
								// The factory may call back after init returns. Only the final
								// callback unblocks and requests layout.
								addView(element);
								elementsProcessCounter--;
								if(elementsProcessCounter==0)
									requestLayout();
							}
						});
					}
					else{
						// Null entries must still count down, or the counter never reaches 0 and
						// layout stays blocked for good.
						elementsProcessCounter--;
						if(elementsProcessCounter==0)
							requestLayout();
					}
				}
				
			}
		}
		invalidate();
	}
	
	/**
	 * Adds element to page
	 * y,x,width,height parameters are in percentage of page, ie: 0.5 mean half of page	
	 */
	public void addView(ccElement element){
		if(element!=null)
			addView((View) element,element.getSettings());
	}
	//adds the view scaled and positioned relative to the page size
	public void addView(View child,ccElement.Settings settings){
		if(child!=null){
			// Settings are fractions of the page. A width of 0.5 on an 800px page gives 400px.
			// Before the first onSizeChanged this yields 0; onSizeChanged repositions elements
			// later.
			int width=(int)Math.round(settings.width*lastWidth);
			int height=(int)Math.round(settings.height*lastHeight);
			
			FrameLayout.LayoutParams params=new LayoutParams(width,height);

			params.leftMargin=(int)Math.round(settings.x*lastWidth);
			params.topMargin= (int)Math.round(settings.y*lastHeight);
			child.setLayoutParams(params);
			
			if(child instanceof TextView)
				((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateFontSizeInPx(settings));
			else if(child instanceof EditText){
				((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateFontSizeInPx(settings));
			}
			else if(child instanceof ccDropdown)
				((ccDropdown)child).textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateFontSizeInPx(settings));
			
			super.addView(child);
		}
	}

	/**
	 * calculate the size of a font in px for this page (preserve relative size when zoom)
	 * @param settings
	 * @return the calculated size
	 */
	public static float calculateFontSizeInPx(ccElement.Settings settings){
		// A font size of zero or less falls back to DEFAULT_FONT_SIZE.
		int fontSize=settings.fontSize>0?settings.fontSize:DEFAULT_FONT_SIZE;

		// With no page size known yet, the font size is returned unscaled.
		if(lastWidth!=0){
//			real font size is in point, pt=1/72 INCH
//			finding a standard relation between pt and px can only be done empiricaly
			return (float)fontSize*lastWidth*0.00125f;	
		}
		else return fontSize;
	}
	
	/**
	 * look for reference to readerview searching the ancestors hierarchy
	 * @return
	 */
	public PDFReaderView getReaderView(){
		ViewParent parent=getParent();
		while(parent!=null){
			if(parent instanceof PDFReaderView)
				return (PDFReaderView)parent;
			parent=parent.getParent();
		}
		return null;
	}
	
	/**
	 * Set the currently played mp3 file (to know which one to stop when 1 begin to play)
	 * if another mp3 is already being played it stop it
	 * @param mp
	 * @return the mediaplayer active
	 */
	public static MediaPlayer setCurrentMediaPlayer(MediaPlayer mp){
		// The previous player is stopped only when it is a different instance and is playing or
		// looping. Passing the same player keeps it running.
		if(mp != ccPage.mediaPlayer && ccPage.mediaPlayer!=null && (ccPage.mediaPlayer.isPlaying() || ccPage.mediaPlayer.isLooping()))
			ccPage.stopMediaPlayback();
		
		ccPage.mediaPlayer=mp;
		return ccPage.mediaPlayer;
	}
	
	/**
	 * Get the currently played mediaplayer
	 * @return
	 */
	public static MediaPlayer getCurrentMediaPlayer(){
		return ccPage.mediaPlayer;
	}
	
	/**
	 * Stop active mediaplayer (for other media or strandart action of the interface)
	 */
	public static void stopMediaPlayback(){
		if(ccPage.mediaPlayer!=null){
			ccPage.mediaPlayer.stop();
		}
		// Cleared even after stopping, so getCurrentMediaPlayer returns null until a player is set
		// again.
		ccPage.mediaPlayer=null;
	}
	
	/**
	 * Pause active mediaplayer (for other media or strandart action of the interface)
	 */
	public static void pauseMediaPlayback(){
		if(ccPage.mediaPlayer!=null)
			ccPage.mediaPlayer.pause();
	}
	

	//repositioning each element
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		lastWidth=w;
		lastHeight=h;

		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			if(child!=null && child instanceof ccElement){
				// This truncates where addView rounds, so a size can differ by one pixel. Text
				// follows the new page size as addView sets it.
				int width=(int)(w*((ccElement)child).getSettings().width);
				int height=(int)(h*((ccElement)child).getSettings().height);
				FrameLayout.LayoutParams params=new LayoutParams(width,height);

				params.leftMargin=(int)(w*((ccElement)child).getSettings().x);
				params.topMargin= (int)(h*((ccElement)child).getSettings().y);
				child.setLayoutParams(params);
				if(child instanceof TextView)
					((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateFontSizeInPx(((ccElement)child).getSettings()));
				else if(child instanceof ccDropdown)
					((ccDropdown)child).textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateFontSizeInPx(((ccElement)child).getSettings()));
			}
		}
	}

	
	/**
	 * get the previous ccEditText in the hierarchy of child view
	 * @param previousOf
	 * @return the previous ccEditText, or null if previousOf was the first
	 */
	public ccEditText getPrevEditText(ccEditText previousOf){
		if(previousOf==null)
			return null;
		
		ccEditText lastEditText=null;
		if(previousOf != null){
			// Order follows the order of child views, which is the order the factory callbacks
			// added them.
			for(int i=0;i<getChildCount();i++){
				View child= getChildAt(i);
				if(child instanceof ccEditText){
					if(child==previousOf)
						return lastEditText;
					else lastEditText=(ccEditText)child;
				}
			}
		}
		
		return lastEditText;
	}
	
	/**
	 * get the next ccEditText in the hierarchy of child view
	 * @param nextOf
	 * @return the next ccEditText, or null if nextOf was the last
	 */
	public ccEditText getNextEditText(ccEditText nextOf){
		if(nextOf==null)
			return null;
		
		if(nextOf != null){
			boolean lastFound=false;
			for(int i=0;i<getChildCount();i++){
				View child= getChildAt(i);
				if(child instanceof ccEditText){
					if(child==nextOf)
						lastFound=true;
					else if(lastFound){
						return (ccEditText)child;
					}
				}
			}
		}
		
		return null;
	}
	

	public void save(){
		book.saveCCSettings();
	}
	
	public void resetElements(){
		for(int i=0;i<getChildCount();i++){
			if(getChildAt(i) instanceof ccElement)
				((ccElement)getChildAt(i)).reset();
		}
	}

	
	
	@Override
	public void forceLayout() {
		// Layout passes are suppressed while elements are still being created.
		if(elementsProcessCounter<=0)
			super.forceLayout();
	}
	@Override
	public void requestLayout() {
		if(elementsProcessCounter<=0)
			super.requestLayout();
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(elementsProcessCounter<=0)
			super.onLayout(changed, l, t, r, b);
	}
}
