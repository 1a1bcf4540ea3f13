/*
 * Draws a shelf image beneath each row of books on tablets and adds a fixed gap above every item.
 * onDraw runs before the items are drawn, so the shelf sits behind the thumbnails. It finds the
 * first item of each row by counting only children that contain book_container and taking every
 * booksPerShelf-th one, and it stretches the drawable across the whole screen width rather than
 * just the list.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Creates offset between books for bookshelf effect.
 *
 */

public class LibraryBookOffsetDecorator extends RecyclerView.ItemDecoration {

    private int offset;
    private Drawable divider;
    private int thumbnailBottomMargin;

    /**
     * Loads the shelf drawable and the thumbnail margin once, so each draw pass reuses them.
     */
    public LibraryBookOffsetDecorator(Context context, int drawableResId, int offset) {
        this.offset = offset;
        divider = ContextCompat.getDrawable(context, drawableResId);
        thumbnailBottomMargin = (int) context.getResources().getDimension(R.dimen.thumbnail_bottom_margin);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Phones get no shelf image, only the top offset.
        if (Helper.isTablet2(parent.getContext())) {
            int[] xy = new int[2];
            parent.getLocationInWindow(xy);
            // The list's left edge in window coordinates.
            int listLeft = xy[0];

            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)parent.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int recyclerWidth = parent.getWidth();
            // Space between the right edge of the list and the screen edge
            int padding = screenWidth - parent.getWidth() - listLeft;

            int childIndex = 0;
            int viewCount = parent.getChildCount();
            for (int i = 0; i < viewCount; ++i) {

                final View child = parent.getChildAt(i);
                if (child.findViewById(R.id.book_container) != null) {
                    // Children without book_container are not counted, so other rows don't shift
                    // which items start a shelf.
                    if (childIndex % Library.booksPerShelf == 0) {
                        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                        final int topOffset = child.getBottom();
                        final int bottomOffset = params.bottomMargin;

                        // The bounds run from -listLeft to recyclerWidth + padding, so the image
                        // spans the full screen width. For example, with a 1200 px screen and a
                        // 900 px list at x 100: padding = 200, width = 1100, and the bounds cover
                        // screen pixels 0 to 1200.
                        int width = recyclerWidth + padding;
                        // Height follows the drawable's proportions: a 2000 × 200 image stretched
                        // to 1100 px is 110 px tall; with a 20 px margin, align = (int)(60.5 − 20)
                        // = 40, so the shelf spans 70 px above the item's bottom to 40 px below.
                        double aspectRatio = (double) divider.getIntrinsicWidth() / divider.getIntrinsicHeight();
                        int dividerHeight = (int) (width / aspectRatio);
                        int align = (int) (dividerHeight * 0.55 - thumbnailBottomMargin);

                        divider.setBounds(-listLeft, child.getBottom() - dividerHeight + align,
                                width, child.getBottom() + align);
                        divider.draw(c);
                    }

                    ++childIndex;
                }
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        final int dpOffset;
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) parent.getContext()).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);

        // A density of 2.0 gives 60 px on tablets and 20 px elsewhere; only the top edge is
        // offset.
        dpOffset = (Helper.isTablet2(parent.getContext()))
                ? (int) (30 * displayMetrics.density)
                : (int) (10 * displayMetrics.density);

        outRect.top = dpOffset;
    }
}
