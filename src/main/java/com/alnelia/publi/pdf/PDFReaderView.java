package com.alnelia.publi.pdf;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import com.artifex.mupdf.viewer.PageView;
import com.alnelia.publi.Book;

/**
 * Pager over the pages of a PDF. The page views the adapter makes are its direct children: the
 * displayed page and its neighbours. A drag pans the page and, past its edge, pulls in the
 * neighbour, which a long enough drag or a fling moves to. A pinch (or a double tap and slide)
 * zooms the displayed page between fitted (scale 1) and MAX_SCALE. Touches reach the page's
 * elements first; the reader takes them over once they move past the touch slop or a second
 * finger comes down, and a tap nothing takes is reported through onTapMainDocArea.
 */
public class PDFReaderView extends ViewGroup {

    private static final float MAX_SCALE = 5f;
    private static final int GAP = 20;              // px between pages
    private static final int SETTLE_MS = 250;

    protected Book book;
    private Adapter adapter;
    private final SparseArray<View> pageViews = new SparseArray<>();
    private int current;
    private float scale = 1f;
    // Offset of the displayed page from its centred place.
    private float dx, dy;

    private final ScaleGestureDetector scaleDetector;
    private final VelocityTracker velocity = VelocityTracker.obtain();
    private final Scroller scroller;
    private final int touchSlop, minFling;
    private boolean touching, moved, resetLast;
    private float downX, downY, lastX, lastY, focusX, focusY;
    private int scrollerX, scrollerY;

    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                dx += scroller.getCurrX() - scrollerX;
                dy += scroller.getCurrY() - scrollerY;
                scrollerX = scroller.getCurrX();
                scrollerY = scroller.getCurrY();
                requestLayout();
                post(this);
            } else {
                // At rest: the displayed page gets a sharp render of its visible part.
                for (int i = 0; i < pageViews.size(); i++) {
                    if (!(pageViews.valueAt(i) instanceof PageView)) continue;
                    if (pageViews.keyAt(i) == current) ((PageView) pageViews.valueAt(i)).updateHq();
                    else ((PageView) pageViews.valueAt(i)).removeHq();
                }
            }
        }
    };

    public PDFReaderView(Context context, Book book) {
        super(context);
        this.book = book;
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                moved = true;
                focusX = d.getFocusX();
                focusY = d.getFocusY();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float s = Math.max(1f, Math.min(MAX_SCALE, scale * d.getScaleFactor()));
                // The page point under the focus stays under it and follows its moves.
                dx = d.getFocusX() + (getWidth() / 2f + dx - focusX) * s / scale - getWidth() / 2f;
                dy = d.getFocusY() + (getHeight() / 2f + dy - focusY) * s / scale - getHeight() / 2f;
                scale = s;
                focusX = d.getFocusX();
                focusY = d.getFocusY();
                onDocMotion();
                requestLayout();
                return true;
            }
        });
        scaleDetector.setQuickScaleEnabled(true);
    }

    /** Called whenever the displayed page changes. */
    protected void onMoveToChild(int i) {
    }

    /** Called for a tap on the page that no element took. */
    protected void onTapMainDocArea() {
    }

    /** Called while the page is dragged or zoomed. */
    protected void onDocMotion() {
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        refresh(false);
    }

    public void setDisplayedViewIndex(int i) {
        if (adapter == null || i < 0 || i >= adapter.getCount()) return;
        removeCallbacks(settleStep);
        scroller.forceFinished(true);
        current = i;
        scale = 1f;
        dx = dy = 0;
        onMoveToChild(i);
        requestLayout();
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    /** The displayed page view, null before the first layout. */
    public View getDisplayedView() {
        return pageViews.get(current);
    }

    /** Rebuilds the page views for the present size (e.g. after a rotation), fitted. Pages are
     *  always shown as pages: reflow is not supported. */
    public void refresh(boolean reflow) {
        removeAllViews();
        pageViews.clear();
        scale = 1f;
        dx = dy = 0;
        requestLayout();
    }

    public float getScale() {
        return scale;
    }

    /** Pans the displayed page so the centre of v, a view inside it, comes as near the centre as the page allows. */
    public void scrollViewToCenter(View v) {
        float[] pt = {v.getWidth() / 2f, v.getHeight() / 2f};
        for (View view = v; view != this; ) {
            view.getMatrix().mapPoints(pt);
            pt[0] += view.getLeft();
            pt[1] += view.getTop();
            if (!(view.getParent() instanceof View)) return;
            view = (View) view.getParent();
            pt[0] -= view.getScrollX();
            pt[1] -= view.getScrollY();
        }
        animateTo(dx + getWidth() / 2f - pt[0], dy + getHeight() / 2f - pt[1]);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(settleStep);
                scroller.forceFinished(true);
                velocity.clear();
                touching = true;
                moved = resetLast = false;
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                resetLast = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                resetLast = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) moved = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
        }
        velocity.addMovement(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** Elements keep taps; drags and pinches are the reader's. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return moved || scaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (moved && !resetLast && ev.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    dx += ev.getX() - lastX;
                    dy += ev.getY() - lastY;
                    onDocMotion();
                    requestLayout();
                }
                resetLast = false;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (moved) settle(true);
                else onTapMainDocArea();
                break;
            case MotionEvent.ACTION_CANCEL:
                settle(false);
                break;
        }
        return true;
    }

    /** After a drag: moves to the neighbour pulled in far enough (a fifth of the width, or any
     *  way with a fling), then slides the displayed page back within its bounds. */
    private void settle(boolean mayTurn) {
        View cv = pageViews.get(current);
        if (cv == null) return;
        float maxDx = Math.max(0, (cv.getWidth() - getWidth()) / 2f);
        float over = dx > maxDx ? dx - maxDx : dx < -maxDx ? dx + maxDx : 0;
        velocity.computeCurrentVelocity(1000);
        float vx = velocity.getXVelocity();
        boolean fling = Math.abs(vx) > minFling && Math.abs(vx) > Math.abs(velocity.getYVelocity()) && over * vx > 0;
        View nv = pageViews.get(over > 0 ? current - 1 : current + 1);
        if (mayTurn && over != 0 && nv != null && (Math.abs(over) > getWidth() / 5f || fling)) {
            // The new page starts from where it is on screen and slides to its place.
            current = over > 0 ? current - 1 : current + 1;
            scale = 1f;
            dx = nv.getLeft() - (getWidth() - nv.getWidth()) / 2f;
            dy = nv.getTop() - (getHeight() - nv.getHeight()) / 2f;
            onMoveToChild(current);
        }
        animateTo(dx, dy);
    }

    /** Slides the displayed page to the given offset, kept within the page's bounds. */
    private void animateTo(float toX, float toY) {
        View cv = pageViews.get(current);
        if (cv == null) return;
        Point fit = fitSize(cv);
        toX = clamp(toX, getWidth(), fit.x * scale);
        toY = clamp(toY, getHeight(), fit.y * scale);
        removeCallbacks(settleStep);
        scrollerX = scrollerY = 0;
        scroller.startScroll(0, 0, Math.round(toX - dx), Math.round(toY - dy), SETTLE_MS);
        post(settleStep);
    }

    private static float clamp(float offset, int viewSize, float pageSize) {
        float range = Math.max(0, (pageSize - viewSize) / 2f);
        return Math.max(-range, Math.min(range, offset));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        if (adapter == null || w == 0 || h == 0 || current >= adapter.getCount()) return;
        for (int i = pageViews.size() - 1; i >= 0; i--) {
            if (Math.abs(pageViews.keyAt(i) - current) > 1) {
                removeViewInLayout(pageViews.valueAt(i));
                pageViews.removeAt(i);
            }
        }
        View cv = pageView(current);
        Point fit = fitSize(cv);
        int cw = Math.round(fit.x * scale);
        int ch = Math.round(fit.y * scale);
        // Out of the page's bounds only while a drag or a slide is under way.
        if (!touching && scroller.isFinished()) dx = clamp(dx, w, cw);
        dy = clamp(dy, h, ch);
        int left = Math.round((w - cw) / 2f + dx);
        layoutPage(cv, left, Math.round((h - ch) / 2f + dy), cw, ch);
        if (current > 0) {
            View pv = pageView(current - 1);
            Point p = fitSize(pv);
            layoutPage(pv, left - GAP - p.x, (h - p.y) / 2, p.x, p.y);
        }
        if (current + 1 < adapter.getCount()) {
            View nv = pageView(current + 1);
            Point n = fitSize(nv);
            layoutPage(nv, left + cw + GAP, (h - n.y) / 2, n.x, n.y);
        }
    }

    private View pageView(int i) {
        View v = pageViews.get(i);
        if (v == null) {
            v = adapter.getView(i, null, this);
            pageViews.put(i, v);
            addViewInLayout(v, 0, generateDefaultLayoutParams(), true);
        }
        return v;
    }

    /** A page view's own size: the page fitted into the reader. */
    private static Point fitSize(View v) {
        v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return new Point(v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    private static void layoutPage(View v, int left, int top, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        v.layout(left, top, left + w, top + h);
    }
}
