// Stand-in for MuPDF, a native PDF renderer no registry here serves: Apache PDFBox does the work (see the class comment).
package com.artifex.mupdf.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.artifex.mupdf.fitz.Cookie;

/**
 * Stand-in for MuPDF's viewer PageView (com.artifex.mupdf.viewer.PageView). MuPDF is a native PDF
 * renderer that no registry here serves; pixels come from MuPDFCore.drawPage (Apache PDFBox).
 * One page: the whole page rendered at the size that fits the parent, stretched with the view when
 * it is zoomed, and on updateHq() a sharp patch of the part on screen at the zoomed size.
 */
public class PageView extends ViewGroup {

    protected MuPDFCore mCore;
    protected Point mParentSize;
    protected int mPageNumber;
    /** page size in pixels when fitted into the parent; set by setPage */
    protected Point mSize;
    /** points to pixels factor of the fitted page; set by setPage */
    protected float mSourceScale;

    private final ImageView mEntire;
    private final ImageView mPatch;
    private Rect mPatchRect;
    private Point mPatchPageSize;
    private AsyncTask<Void, Void, Bitmap> mDrawEntire;
    private AsyncTask<Void, Void, Bitmap> mDrawPatch;

    /** sharedHqBm is not kept: each patch gets its own bitmap, so one on show is never drawn over. */
    public PageView(Context c, MuPDFCore core, Point parentSize, Bitmap sharedHqBm) {
        super(c);
        mCore = core;
        mParentSize = parentSize;
        setBackgroundColor(Color.WHITE);
        mEntire = new ImageView(c);
        mEntire.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mEntire);
        mPatch = new ImageView(c);
        mPatch.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mPatch);
    }

    /** Fits the page (size in points) into the parent and renders it in the background. */
    public void setPage(int page, PointF size) {
        if (mDrawEntire != null) mDrawEntire.cancel(false);
        removeHq();
        mEntire.setImageBitmap(null);
        mPageNumber = page;
        mSourceScale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
        mSize = new Point((int) (size.x * mSourceScale), (int) (size.y * mSourceScale));
        if (mSize.x > 0 && mSize.y > 0) {
            mDrawEntire = draw(mEntire, mSize.x, mSize.y, new Rect(0, 0, mSize.x, mSize.y));
        }
        requestLayout();
    }

    /** Renders the on-screen part of a zoomed page sharp; drops the patch when not zoomed. */
    public void updateHq() {
        View parent = (View) getParent();
        int w = getWidth();
        int h = getHeight();
        Rect patch = parent == null ? null
                : new Rect(-getLeft(), -getTop(), parent.getWidth() - getLeft(), parent.getHeight() - getTop());
        if (patch == null || mSize == null || w <= mSize.x || !patch.intersect(0, 0, w, h)) {
            removeHq();
            return;
        }
        if (patch.equals(mPatchRect) && mPatchPageSize.equals(w, h)) return;
        removeHq();
        mPatchRect = patch;
        mPatchPageSize = new Point(w, h);
        mDrawPatch = draw(mPatch, w, h, patch);
        requestLayout();
    }

    public void removeHq() {
        if (mDrawPatch != null) mDrawPatch.cancel(false);
        mDrawPatch = null;
        mPatchRect = null;
        mPatch.setImageBitmap(null);
    }

    private AsyncTask<Void, Void, Bitmap> draw(final ImageView target, final int pageW, final int pageH, final Rect patch) {
        final int page = mPageNumber;
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bm = Bitmap.createBitmap(patch.width(), patch.height(), Bitmap.Config.ARGB_8888);
                mCore.drawPage(bm, page, pageW, pageH, patch.left, patch.top, patch.width(), patch.height(), new Cookie());
                return bm;
            }

            @Override
            protected void onPostExecute(Bitmap bm) {
                target.setImageBitmap(bm);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /** The fitted page size when unconstrained, else the size asked for (the reader's zoom). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point size = mSize != null ? mSize : mParentSize;
        int x = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? size.x : MeasureSpec.getSize(widthMeasureSpec);
        int y = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? size.y : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(x, y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        mEntire.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        mEntire.layout(0, 0, w, h);
        // A patch drawn for another zoom no longer matches the page: hidden until the next updateHq.
        if (mPatchRect != null && mPatchPageSize.equals(w, h)) {
            mPatch.measure(MeasureSpec.makeMeasureSpec(mPatchRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mPatchRect.height(), MeasureSpec.EXACTLY));
            mPatch.layout(mPatchRect.left, mPatchRect.top, mPatchRect.right, mPatchRect.bottom);
        } else {
            mPatch.layout(0, 0, 0, 0);
        }
    }
}
