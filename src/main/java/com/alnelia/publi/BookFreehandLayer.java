package com.alnelia.publi;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent layer over a chapter page. In drawing mode it is the page's touch listener: it draws
 * the stroke in progress and, when the finger lifts, adds the stroke to the chapter as a
 * FreehandShape (in page content px).
 */
public class BookFreehandLayer extends View implements View.OnTouchListener {
	private BookPage page;
	private FreehandPath path;
	private boolean drawingMode = false;

	public BookFreehandLayer(Context context, BookPage page) {
		super(context);
		this.page = page;
	}

	public void toggleDrawingMode(boolean on) {
		drawingMode = on;
		path = null;
		invalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!drawingMode) return false;
		if (page.getParent() != null) page.getParent().requestDisallowInterceptTouchEvent(true);

		int x = (int) event.getX() + page.getScrollX();
		int y = (int) event.getY() + page.getScrollY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path = new FreehandPath();
			path.setPathColor(page.getBrowser().getCurrentHighlightColor());
			path.addPoint(x, y, 0);
			break;
		case MotionEvent.ACTION_MOVE:
			if (path != null) path.addPoint(x, y, 1);
			break;
		case MotionEvent.ACTION_UP:
			if (path == null) break;
			path.addPoint(x, y, 1);
			// not through BookPage.addPageShape: it ends the tool, and drawing goes on stroke after stroke
			FreehandShape shape = new FreehandShape(getContext());
			shape.setPath(path);
			page.getChapter().getShapes().add(shape);
			shape.setParentPage(page);
			page.addView(shape);
			path = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			path = null;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (path != null) path.draw(canvas);
	}
}
