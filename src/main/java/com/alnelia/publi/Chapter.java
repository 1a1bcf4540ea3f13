/*
 * Holds the reader's data for one page of a book: its URL, page number and scroll position, the
 * shapes drawn on it, text selections, a highlighted-text string and a hook string. saveSetting
 * writes all of this under a "chapter" XML element, and loadSetting rebuilds shapes and selections
 * from one, adding them to the current lists. addToSlider adds a list item that jumps the browser
 * to this chapter when tapped.
 */
package com.alnelia.publi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Chapter {
	private String URL;
	/**
	 * getShapes returns this list itself, so callers see and change the live shapes; Bookmark
	 * placement scans it for overlaps.
	 */
	private ArrayList<PageShape> pageShapes;
	private int pageNumber;
	private int scrollY;
	private ArrayList<TextSelection> selections;
	/**
	 * Null until it is loaded or set.
	 */
	private String hilightedTexts;
	private String hook;
	
	public String title = "";
	public String description = "";
	public String sliderPageNumber;
	public int scrollTo = 0;
	
	public Chapter (int pageNumber, String url) {
		this.URL = url;
		this.scrollY = 0;
		this.pageNumber = pageNumber;
		
		pageShapes = new ArrayList<PageShape>();
		this.selections = new ArrayList<TextSelection>();
	}
	
	public String getURL () {
		return this.URL;
	} 
	
	public int getScrollY () {
		return this.scrollY;
	}
	public void setScrollY (int scroll) {
		this.scrollY = scroll;
	}
	
	public int getPageNumber () {
		return this.pageNumber;
	}
	
	public ArrayList<PageShape> getShapes () {
		return this.pageShapes;
	}
	
	/**
	 * Every shape is both deactivated and disabled, not just one of the two.
	 */
	public void deactivateShapes() {
		for (PageShape shape : this.pageShapes) {
			shape.activate(false);
			shape.enable(false);
		}
	}
	
	/**
	 * Page 3, for example, writes <chapter id="chapter3"> with "shapes", "selections" and
	 * "hilighted_texts" children, and each shape fills in its own attributes, including its type.
	 */
	public void saveSetting(Element e) {
		Element chapter = (Element) e.appendChild(e.getOwnerDocument().createElement("chapter"));
		chapter.setAttribute("id", "chapter" + this.pageNumber);
		
		Element shapes = (Element) chapter.appendChild(e.getOwnerDocument().createElement("shapes"));
		for (PageShape shape : this.pageShapes) {			
			Element shapeElement = (Element) shapes.appendChild(shapes.getOwnerDocument().createElement("shape"));
			shape.saveSettings(shapeElement);
		}
		
		Element selections = (Element) chapter.appendChild(e.getOwnerDocument().createElement("selections"));
		for (TextSelection selection : this.selections) {
			Element selectionElement = (Element) selections.appendChild(shapes.getOwnerDocument().createElement("selection"));
			selectionElement.setAttribute("startX", String.valueOf(selection.getStartX()));
			selectionElement.setAttribute("startY", String.valueOf(selection.getStartY()));
			selectionElement.setAttribute("startScroll", String.valueOf(selection.getStartScroll()));
			selectionElement.setAttribute("endX", String.valueOf(selection.getEndX()));
			selectionElement.setAttribute("endY", String.valueOf(selection.getEndY()));
			selectionElement.setAttribute("endScroll", String.valueOf(selection.getEndScroll()));
			selectionElement.setAttribute("color", String.valueOf(selection.getColor()));
		}
		
		Element texts = (Element) chapter.appendChild(e.getOwnerDocument().createElement("hilighted_texts"));
		// When hilightedTexts is null, DOM setTextContent leaves the element with no text.
		texts.setTextContent(this.hilightedTexts);
	}
	
	/**
	 * getElementsByTagName searches all descendants of e, so nested shape and selection elements
	 * are found. A shape with no type attribute or an unknown type is skipped. Everything found is
	 * appended to the existing lists, so loading twice gives duplicates.
	 */
	public void loadSetting(Context context, Element e) {
		NodeList shapes = e.getElementsByTagName("shape");
		if (shapes.getLength() > 0) {
			for (int i = 0; i < shapes.getLength(); i++) {
				Node shape = shapes.item(i);
				
				if (shape.getAttributes().getNamedItem("type") != null) {
					String type = shape.getAttributes().getNamedItem("type").getNodeValue(); 
					
					if (type.equals("rectangle")) {
						Rectangle rect = new Rectangle(context);
						rect.loadSettings((Element)shape);
						this.pageShapes.add(rect);
					} if (type.equals("elipse")) {
						Elipse elipse = new Elipse(context);
						elipse.loadSettings((Element)shape);
						this.pageShapes.add(elipse);
					} if (type.equals("note")) {
						Note note = new Note(context);
						note.loadSettings((Element)shape);
						this.pageShapes.add(note);
					} if (type.equals("freehand")) {
						FreehandShape freehand = new FreehandShape(context);
						freehand.loadSettings((Element)shape);
						this.pageShapes.add(freehand);
					} if (type.equals("bookmark")) {
						Bookmark bookmark = new Bookmark(context);
						bookmark.loadSettings((Element)shape);
						this.pageShapes.add(bookmark);
					}
				}
			}
		}

		NodeList selections = e.getElementsByTagName("selection");
		if (selections.getLength() > 0) {
			for (int i = 0; i < selections.getLength(); i++) {
				Element selection = (Element) selections.item(i);
				// A missing scroll attribute reads as "", which fails to parse, so the scroll
				// value stays 0. The X, Y and color attributes have no such fallback, and a bad
				// number throws out of loadSetting.
				float startScroll = 0;
				float endScroll = 0;
				
				try {
					startScroll = Float.parseFloat(selection.getAttribute("startScroll"));
					endScroll = Float.parseFloat(selection.getAttribute("endScroll"));
				} catch (NumberFormatException ex) {}
					
				TextSelection textSel = new TextSelection (Float.parseFloat(selection.getAttribute("startX")), Float.parseFloat(selection.getAttribute("startY")), startScroll);
				textSel.moveTo(Float.parseFloat(selection.getAttribute("endX")), Float.parseFloat(selection.getAttribute("endY")), endScroll);
				textSel.setColor(selection.getAttribute("color"));
				this.selections.add(textSel);
			}
		}
		
		NodeList hilightedTexts = e.getElementsByTagName("hilighted_texts");
		if (hilightedTexts.getLength() > 0) {
			// Only the first hilighted_texts element's text is used.
			this.hilightedTexts = hilightedTexts.item(0).getTextContent();
		} 
	}

	/**
	 * Notes are joined with a blank line between them, each after a fixed label; the result is ""
	 * when the chapter has no notes.
	 */
	public String getNotes() {
		String notes = "";
		for (PageShape shape : this.pageShapes) {
			if (shape instanceof Note) {
				if (notes.length() > 0) {
					notes += "\n\n";
				}
				notes += "Pozn\u00e1mka: " + ((Note)shape).getNote();
			}
		}
		
		return notes;
	}
	
	public void addToSlider (final BookBrowser browser, LinearLayout parent) {
		LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The item layout must hold views tagged "title", "description" and "page_number", which
		// are filled from the public fields.
		ViewGroup itemLayout = (ViewGroup) inflater.inflate(R.layout.chapter_slider_item, parent, false);
		parent.addView(itemLayout);
	
		itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				browser.slideTo(Chapter.this);
			}
		});
		
		TextView title = (TextView)itemLayout.findViewWithTag("title");
		title.setText(this.title);
		
		TextView description = (TextView)itemLayout.findViewWithTag("description");
		description.setText(this.description);
		
		TextView pageNumber = (TextView)itemLayout.findViewWithTag("page_number");
		pageNumber.setText(this.sliderPageNumber);
	}

	public void addSelection(TextSelection select) {
		this.selections.add(select);
	}
	
	public ArrayList<TextSelection> getSelections () {
		return this.selections;
	}

	public String getHilightedTexts() {
		return this.hilightedTexts;
	}
	
	public void setHilightedText(String text) {
		this.hilightedTexts = text;
	}

	public String getHook() {
		// Callers get "" instead of null when no hook is set.
		return this.hook == null ? "" : this.hook;
	}
	public void setHook(String hook) {
		this.hook = hook;
	}
}
