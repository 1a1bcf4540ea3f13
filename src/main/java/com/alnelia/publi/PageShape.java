/*
 * Base for movable, resizable shapes placed on a BookPage at absolute coordinates held in width,
 * height, left and top. A click or gained focus activates the shape and shows its resize and close
 * handles; touching a handle sets moving or resizing, after which onTouchEvent turns each move
 * into applyDrag changes to the four fields. The view is never repositioned directly: onDraw calls
 * setLayout to copy the fields into the AbsoluteLayout parameters, and the invalidate after each
 * touch step triggers that draw. saveSettings and loadSettings store the same five values as
 * attributes of an XML element.
 */
package com.alnelia.publi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.w3c.dom.Element;

public abstract class PageShape extends RelativeLayout implements
		View.OnLongClickListener, View.OnClickListener
{

	protected int		width					= 200;
	protected int		height					= 150;
	/**
	 * Left and top of -1 mark a shape not yet placed; centerInParent acts only while both are
	 * still -1.
	 */
	protected int		top						= -1;
	protected int		left					= -1;
	/**
	 * Raw screen coordinates of the previous touch event; each drag step is measured from them.
	 */
	protected int		lastX;
	protected int		lastY;
	private Boolean		active					= false;
	protected Boolean	moving					= false;
	private Boolean		resizing				= false;
	protected boolean	enabled					= true;
	/**
	 * Zero stands for no color yet; onAttachedToWindow then takes the browser's current highlight
	 * color.
	 */
	protected int		drawColor				= 0;
	/**
	 * Set by loadSettings so a restored shape keeps its saved position instead of being centred.
	 */
	protected boolean	loadedFromXML			= false;

	protected boolean	rightSideArrow			= true;

	protected ImageView	resizeArrow;

	protected boolean	showResizeArrows		= true;
	protected BookPage	parentPage;

	protected ImageView	closeButton;

	public PageShape(Context context)
	{
		super(context);
		construct(context);
	}

	public PageShape(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		construct(context);
	}

	public PageShape(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		construct(context);
	}

	/**
	 * Called from every constructor, so subclass overrides run before their own constructor bodies
	 * and before any subclass field initializers; fields of this class already hold their initial
	 * values here.
	 */
	protected void construct(Context context)
	{
		setWillNotDraw(false);

		// ImageView in bottom right corner
		resizeArrow = new ImageView(getContext());
		if (showResizeArrows)
		{
			LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.rightMargin = -10;
			lp.bottomMargin = -10;
			resizeArrow.setLayoutParams(lp);
			resizeArrow.setImageResource(R.drawable.t2);
			resizeArrow.setVisibility(View.INVISIBLE);
			resizeArrow.setPadding(20, 20, 20, 20);

			addView(resizeArrow);

			resizeArrow.setOnTouchListener(new OnTouchListener()
			{

				public boolean onTouch(View v, MotionEvent event)
				{
					// Records the touch-down point and enters resize mode; returning false lets
					// the shape's onTouchEvent receive the gesture and perform the resizing.
					setResizing(true, (int) event.getRawX(),
							(int) event.getRawY());
					return false;
				}
			});
		}

		closeButton = new ImageView(getContext());
		closeButton.setImageResource(R.drawable.t1);
		LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		if (rightSideArrow)
		{
			lp.addRule(ALIGN_PARENT_RIGHT);
		}
		else
		{
			lp.addRule(ALIGN_PARENT_LEFT);
		}
		lp.rightMargin = -10;
		lp.topMargin = -10;
		closeButton.setLayoutParams(lp);
		closeButton.setVisibility(View.INVISIBLE);
		closeButton.setPadding(20, 20, 20, 20);
		closeButton.invalidate();
		addView(closeButton);
		closeButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Removal is delegated to the BookPage parent; in any other parent the click does
				// nothing.
				if (PageShape.this.getParent() instanceof BookPage)
				{
					((BookPage) PageShape.this.getParent())
							.removePageShape(PageShape.this);
				}
			}
		});
		// AbsoluteLayout parameters are required from here on, because setLayout casts
		// getLayoutParams back to this type on every draw.
		setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left,
				top));

		setFocusable(true);
		setFocusableInTouchMode(true);

		setOnClickListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{

		// Pushes the current size and position into the layout parameters on every draw, which is
		// how drag changes reach the layout.
		setLayout();
		super.onDraw(canvas);
	}

	public void setParentPage(BookPage page)
	{
		parentPage = page;
		centerInParent(page);
	}

	protected void centerInParent(BookPage page)
	{
		// Only unplaced shapes not restored from XML are centred, with the vertical scroll added
		// so the shape lands in the visible part: on an 800 by 600 page scrolled by 1000, a 200 by
		// 150 shape gets left 300 and top 1225.
		if (!loadedFromXML && top == -1 && left == -1 && page != null)
		{
			left = (page.getWidth() / 2) - (width / 2);
			top = (page.getHeight() / 2) - (height / 2) + page.getScrollY();
			setLayout();
		}
	}

	protected void setLayout()
	{
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
		lp.width = width;
		lp.height = height;
		lp.x = left;
		lp.y = top;
		setLayoutParams(lp);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Ignores touches while the browser toolbar is closed (unless a subclass overrides that
		// check), or while multiple selection or rubbing is active; a shape without its page has
		// none of these to check.
		if (parentPage != null && ((!overrideOpenedToolbar() && !parentPage.getBrowser()
				.toolbarIsOpened())
				|| parentPage.getMultipleSelection().selectionIsActivated()
				|| parentPage.getMultipleSelection().rubbingIsActivated()))
		{
			return false;
		}
		// During a move or resize every event is consumed, so the gesture is not treated as a
		// click.
		if (moving || resizing)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_MOVE:
					// Stops the parent from intercepting the rest of the gesture, for example to
					// scroll, while the shape is dragged.
					getParent().requestDisallowInterceptTouchEvent(true);
					// Raw coordinates are used because the shape moves under the finger, which
					// would shift view-relative ones; note that y is passed first.
					applyDrag((int) event.getRawY(),
							(int) event.getRawX());
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					moving = false;
					resizing = false;
					break;
			}
			invalidate();
			return true;
		}
		// Outside a drag the touch point is still recorded, then default handling may report a
		// click.
		lastY = (int) event.getRawY();
		lastX = (int) event.getRawX();
		return super.onTouchEvent(event);
	}

	/**
	 * Adds the signed difference from the previous touch point to top and left when moving, and to
	 * height and width when resizing; if both flags are set, both changes apply.
	 */
	private void applyDrag(int y, int x)
	{
		if (moving)
		{
			if (y > lastY)
			{
				top += (y - lastY);
			}
			else
			{
				top -= (lastY - y);
			}

			if (x > lastX)
			{
				left += (x - lastX);
			}
			else
			{
				left -= (lastX - x);
			}
		}
		if (resizing)
		{
			if (y > lastY)
			{
				height += (y - lastY);
			}
			else
			{
				// Shrinking happens only while the dimension is above 80, and one step can cross
				// that: height 90 with a 30-pixel upward step becomes 60, after which shrinking
				// stops while growing still works.
				if (height > 80)
				{
					height -= (lastY - y);
				}
			}

			if (x > lastX)
			{
				width += (x - lastX);
			}
			else
			{
				if (width > 80)
				{
					width -= (lastX - x);
				}
			}
		}
		// Storing the point makes the next call apply only the movement since this one.
		lastY = y;
		lastX = x;
	}

	public void onClick(View v)
	{
		activate(true);
		enable(true);
	}

	protected void activate(boolean activate)
	{
		active = activate;
		if (activate)
		{
			if (parentPage != null)
			{
				// Runs before this shape shows its handles, so they end up visible even if the
				// chapter's call hides handles across its shapes.
				parentPage.getChapter().deactivateShapes();
			}
			resizeArrow.setVisibility(View.VISIBLE);
			closeButton.setVisibility(VISIBLE);
			enabled = true;
		}
		else
		{
			resizeArrow.setVisibility(View.INVISIBLE);
			closeButton.setVisibility(INVISIBLE);
		}
	}

	protected boolean overrideOpenedToolbar()
	{
		return false;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// A color of 0, including one loaded from XML, counts as unset and is replaced by the
		// browser's current highlight color.
		if (getParent() instanceof BookPage && drawColor == 0)
		{
			drawColor = ((BookPage) getParent()).getBrowser()
					.getCurrentHighlightColor();
		}
	}

	public void enable(boolean enable)
	{
		enabled = enable;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect)
	{
		// Focus drives activation: the move handle's requestFocus activates the shape, and focus
		// moving to another view hides its handles.
		activate(gainFocus);
	}

	public void setResizing(Boolean resize, int x, int y)
	{
		if (resize)
		{
			// Starting point for the first resize step, so it is measured from the touch-down.
			lastY = y;
			lastX = x;
			resizing = true;
		}
		else
		{
			resizing = false;
		}
	}

	public void setDimension(int width, int height, int x, int y)
	{
		// Only the fields change; the layout follows on the next draw through setLayout.
		this.width = width;
		this.height = height;
		this.top = y;
		this.left = x;
	}

	public int getW()
	{
		return width;
	}

	public int getH()
	{
		return height;
	}

	public int getXCoord()
	{
		return left;
	}

	public int getYCoord()
	{
		return top;
	}

	public boolean onLongClick(View v)
	{

		return true;
	}

	void loadSettings(Element data)
	{
		// Set first so centerInParent leaves the restored position alone; each attribute must hold
		// a decimal int, or Integer.parseInt throws NumberFormatException.
		loadedFromXML = true;
		top = Integer.parseInt(data.getAttribute("top"));
		left = Integer.parseInt(data.getAttribute("left"));
		width = Integer.parseInt(data.getAttribute("width"));
		height = Integer.parseInt(data.getAttribute("height"));
		drawColor = Integer.parseInt(data.getAttribute("color"));
	}

	void saveSettings(Element data)
	{
		// Writes the same five attribute names that loadSettings reads; subclasses add their own,
		// such as a type.
		data.setAttribute("top", String.valueOf(top));
		data.setAttribute("left", String.valueOf(left));
		data.setAttribute("width", String.valueOf(width));
		data.setAttribute("height", String.valueOf(height));
		data.setAttribute("color", String.valueOf(drawColor));
	}

}
