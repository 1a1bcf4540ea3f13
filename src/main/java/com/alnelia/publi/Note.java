/*
 * Shows a fixed-size note icon on a book page; its text is edited in a full-screen popup and kept
 * in a page XML element. A click or a focus gain opens the popup, unless a long click set
 * noteToBeMoved, in which case the drag that follows moves the note instead. A new note is placed
 * near the right edge of the visible area, and placeInParent pushes it down past any note or
 * bookmark at the same spot. saveSettings and loadSettings round-trip the text and the creation
 * time.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import org.w3c.dom.Element;

public class Note extends PageShape {

	private ImageView noteImg;
	private String note = "";
	/**
	 * Set by a long click so that the focus gain it triggers skips the popup; cleared on the next
	 * focus change.
	 */
	private Boolean noteToBeMoved = false;
	/**
	 * Milliseconds since the epoch at construction, or the saved value; 0 when the loaded XML has
	 * no created attribute.
	 */
	private long created;

	public Note(Context context) {
		super(context);
	}

	public Note(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Note(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void construct(Context context) {

		// These fields are set before super.construct runs, giving a 92 dp square frame around an
		// 83 dp image.
		rightSideArrow = false;

		float density = getResources().getDisplayMetrics().density;
		height = width = (int) (92 * density);

		super.construct(context);

		int imgSize = (int) (83 * density);
		RelativeLayout.LayoutParams noteParams = new RelativeLayout.LayoutParams(imgSize, imgSize);
		noteParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		noteParams.addRule(RelativeLayout.CENTER_VERTICAL);
		noteImg = new ImageView(getContext());
		noteImg.setScaleType(ImageView.ScaleType.FIT_XY);
		noteImg.setPadding((int) (10 * density), (int) (40 * density), (int) (40 * density), (int) (10 * density));
		noteImg.setLayoutParams(noteParams);

		addView(noteImg);

		created = System.currentTimeMillis();

		setOnLongClickListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void activate(boolean activated) {
		super.activate(activated);
		// Both frame controls stay hidden whatever the base class shows; deletion goes through the
		// popup instead.
		resizeArrow.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
	}

	/**
	 * Left empty so a note cannot be resized.
	 */
	@Override
	public void setResizing(Boolean resizing, int downX, int downY) {
	}

	public void onClick(View v) {
		super.onClick(v);
		showPopup();
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// A note loaded from XML keeps its saved drawColor. A new note got the browser's current
		// highlight color on its first attach (PageShape). Any color not listed below gets the red image.

		switch (drawColor) {
			case BookBrowser.COLOR_GRAY:
				noteImg.setImageResource(R.drawable.note_gray);
				break;
			case BookBrowser.COLOR_YELLOW:
				noteImg.setImageResource(R.drawable.note_yellow);
				break;
			case BookBrowser.COLOR_GREEN:
				noteImg.setImageResource(R.drawable.note_green);
				break;
			case BookBrowser.COLOR_BLUE:
				noteImg.setImageResource(R.drawable.note_blue);
				break;
			case BookBrowser.COLOR_WHITE:
				noteImg.setImageResource(R.drawable.note_white);
				break;
			case BookBrowser.COLOR_BLACK:
				noteImg.setImageResource(R.drawable.note_black);
				break;
			default:
				noteImg.setImageResource(R.drawable.note_red);
		}

	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	@Override
	protected boolean overrideOpenedToolbar() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		activate(gainFocus);
		if (gainFocus && !noteToBeMoved) {
			showPopup();
		}

		if (noteToBeMoved) {
			noteToBeMoved = false;
		}
	}

	protected void centerInParent(BookPage page) {
		// Runs only for a new note with no position yet (-1, -1); saved notes keep their
		// coordinates.
		if (!loadedFromXML) {
			if (top == -1 && left == -1) {
				if (page != null) {
					float density = getResources().getDisplayMetrics().density;

					// E.g. page width 1080, density 3, width 276: left = 1080 - 138 - 60 = 882.
					// top centers the note in the visible area through scrollY.
					left = (int) (page.getWidth() - (width / 2) - 20 * density);
					top = (page.getHeight() / 2) - (height / 2) + page.getScrollY();

					placeInParent(page);

					// After collisions are resolved, the note is raised by a quarter of 92 dp,
					// which is 23 dp.
					int moveBy = (int) (92 * getResources().getDisplayMetrics().density / 4);

					top -= moveBy;

					setLayout();
				}
			}
		}
	}

	private boolean coversWith(PageShape s) {

		Rect rect = new Rect();
		s.getHitRect(rect);
		Rect myRect = new Rect();
		this.getHitRect(myRect);

		// Tests this note's size at the candidate left/top rather than its laid-out position, and
		// counts as covered only when the other shape's rect contains it entirely.
		myRect.offsetTo(left, top);

		return rect.contains(myRect);
	}

	public void placeInParent(BookPage parent) {
		if (parent != null) {
			boolean free = true;
			for (PageShape p : parent.getChapter().getShapes()) {
				// Only notes and bookmarks block a position; other shapes may overlap.
				if (p instanceof Note || p instanceof Bookmark) {
					if (p != this) {
						if (coversWith(p)) {
							free = false;
							break;
						}
					}
				}
			}

			// shift down until no other note or bookmark covers this position
			if (!free && top + 140 < parent.getContentHeight() * parent.getScale()) {
				// Steps down 35 px at a time and recurses. It stops once the spot is free or when
				// top + 140 reaches the scaled content height, so the note can still overlap
				// another near the page end.
				top += 35;
				placeInParent(parent);
			}
		}
	}

	public void showPopup() {

		((BookPage) getParent()).getBrowser().getCurrentPage().stopSlideArrowAnimation();

		// The slide-arrow animation stopped above is restarted in the dismiss listener.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.note_popup_window, null);

		// A focusable full-screen window, so the EditText receives input.
		final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		popup.setTouchable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(false);
		popup.showAtLocation((View) ((Activity) getContext()).findViewById(R.id.book_browser_container), -2, 0, 0);

		final EditText noteText = (EditText) popup.getContentView().findViewById(R.id.note_text);
		noteText.setText(note);

		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is forced up only when the note text is empty.
		if (note.equals(""))
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Every dismissal, including close and delete, stores the edited text here.
				note = noteText.getText().toString();
				noteToBeMoved = false;
				((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				((BookPage) getParent()).getBrowser().getCurrentPage().startSlideArrowAnimation();
			}
		});

		View closePopupButton = popup.getContentView().findViewById(R.id.close_note);
		closePopupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});

		View deleteButton = popup.getContentView().findViewById(R.id.delete_note);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.note_alert_delete_title);
				builder.setMessage(R.string.note_alert_delete_msg);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						popup.dismiss();
						((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						// Removal is handed to the close button's click handler; performClick runs
						// it even though activate keeps the button hidden.
						closeButton.performClick();
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

		});
	}

	@Override
	public boolean onLongClick(View v) {
		// Set before requestFocus so that onFocusChanged sees noteToBeMoved and skips the popup.
		noteToBeMoved = true;
		moving = true; // the drag that follows moves the note
		requestFocus();
		
		return super.onLongClick(v);
	}

	public long getCreated() {
		return created;
	}

	void loadSettings(Element elem) {
		super.loadSettings(elem);
		float density = getResources().getDisplayMetrics().density;
		// Loaded notes use 83 dp for both sides, unlike the 92 dp set in construct.
		height = width = (int) (83 * density);
		// The element's text content is the note body, matching the text node that saveSettings
		// appends.
		note = elem.getTextContent();

		if (elem.hasAttribute("created")) {
			created = Long.parseLong(elem.getAttribute("created"));
		} else {
			created = 0L;
		}
	}

	void saveSettings(Element elem) {
		super.saveSettings(elem);
		// Writes the note as a text node plus type and created attributes, which loadSettings
		// reads back.
		elem.appendChild(elem.getOwnerDocument().createTextNode(note));
		elem.setAttribute("type", "note");
		elem.setAttribute("created", String.valueOf(created));
	}
}
