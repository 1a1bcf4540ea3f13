/*
 * A WebView that shows one book chapter: the chapter is loaded by file URL, HTML requests are
 * answered with decrypted file contents, and a freehand drawing layer plus the chapter's shapes
 * are placed on top as child views. Pages are joined into a doubly linked chain through left and
 * right neighbour references that a parent browser walks and counts. Touches go either to a
 * gesture detector, to the freehand layer, or to a MultipleSelection listener that drives text
 * highlighting by calling script functions injected into the page after each load. BookPageClient
 * shows a loading overlay, replays saved selections and scroll targets once loading ends, and
 * routes every link either to another app or to the matching chapter.
 */
package com.alnelia.publi;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;

public class BookPage extends WebView {
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    private TranslateAnimation slideLeftAnimation;
    private TranslateAnimation slideUpAnimation;
    private ImageView slideLeftArrow;
    private ImageView slideUpArrow;
    private MultipleSelection multipleSelection;
    private BookFreehandLayer freehandLayer;
    private GestureDetector gestureDetector;
    private Chapter chapter;
    /**
     * Each page links to its neighbours in both directions; the setters below keep both sides of a
     * link in step.
     */
    private BookPage rightNeighbour, leftNeighbour;
    private BookBrowser parentBrowser;
    private BookPageClient bookPageClient;
    private VideoWebChromeClient videoWebChromeClient;

    private boolean freehandLayerHeightAdjusted = false;
    /**
     * Set just before loadUrl in loadChapter and cleared as the last step of
     * BookPageClient.onPageFinished.
     */
    private boolean loadInProgress = false;
    public int scrollTo = 0;

    /**
     * Exposed to page script as "systemSelections"; the page calls these methods, not Java code.
     */
    class Selections {
        @JavascriptInterface
        public void setHilightedText (String text) {
            // Forwards the text reported by the page to the current chapter.
            chapter.setHilightedText(text);
        }

        @JavascriptInterface
        public void addRange (int sx, int sy, int ss, int so, int ex, int ey, int es, int eo) {
            // Only reports the start and end values passed by the script in a short toast; nothing
            // is stored.
            Toast.makeText(getContext(), "Range added " + sx + "x" + sy + "x" + ss + "x" + so + "/" + ex + "x" + ey + "x" + es + "x" + eo + "/", Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void removeRange (int id) {
            Toast.makeText(getContext(), "Range removed", Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void updateRange (int id, int sx, int sy, int ss, int so, int ex, int ey, int es, int eo) {
            Toast.makeText(getContext(), "Range " + id + " updated" + sx + "x" + sy + "x" + ss + "x" + so + "/" + ex + "x" + ey + "x" + es + "x" + eo + "/", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Neither this constructor nor the next runs init, so pages built from a layout get no
     * chapter, parent browser, clients or gesture detector; only the three-argument constructor
     * wires these.
     */
    public BookPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * parentBrowser must be set before init, since the gesture callbacks and startActionMode
     * dereference it.
     */
    public BookPage(Context context, Chapter chapter, BookBrowser browser) {
        super(context);
        parentBrowser = browser;
        init(chapter);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Replaces the freehand layer on every size change so its layout params pick up the new
        // width and content height.
        setUpFreehandLayer(new BookFreehandLayer(getContext(), this));
    }

    private void init(Chapter chapter) {
        this.chapter = chapter;
        multipleSelection = new MultipleSelection();

        // Fills the parent and uses a transparent background so whatever lies behind the page
        // shows through.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setSettings();
        // Registers the bridge under the name page script uses to reach the Selections methods.
        addJavascriptInterface(new Selections(), "systemSelections");

        // Calls the hidden WebView method setFindIsUp through reflection
        try {
            // Invokes the first declared WebView method with this name, passing true; if none
            // exists or the call throws, the exception is swallowed and setup continues.
            for (Method m : WebView.class.getDeclaredMethods()) {
                if (m.getName().equals("setFindIsUp")) {
                m.invoke(this, true);
                break;
                }
            }
        } catch (Exception e) {  }

        // The detector only sees events that reach onTouchEvent, which does not happen while a
        // touch listener that consumes events is set.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what lets the detector keep receiving the rest of the
                // gesture and recognise taps.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // A double tap clears find-in-page matches, shows or hides the browser's toolbars
                // and deselects every shape of the chapter.
                clearMatches();
                parentBrowser.toggleToolbars();
                BookPage.this.chapter.deactivateShapes();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                BookPage.this.chapter.deactivateShapes();
                // Returning false leaves the tap unconsumed after shapes are deselected.
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Closing open toolbars before the system text-selection bar appears keeps the two from
        // overlapping; both overloads do the same.
        if(parentBrowser.toolbarIsOpened()) {
            parentBrowser.toggleToolbars(false);
        }
        return super.startActionMode(callback);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if(parentBrowser.toolbarIsOpened()) {
            parentBrowser.toggleToolbars(false);
        }
        return super.startActionMode(callback, type);
    }

    public void setSettings() {
        // Casts the context to Activity, so a BookPage must be created with an Activity whose
        // layout holds the fullscreen video views.
        this.setWebChromeClient(
                videoWebChromeClient = new VideoWebChromeClient(this,
                        (FrameLayout) ((Activity) getContext()).findViewById(R.id.fullscreen_video_view),
                        (ViewGroup) ((Activity) getContext()).findViewById(R.id.fullscreen_video_wrapper))
        );

        this.setWebViewClient (
                bookPageClient = new BookPageClient()
        );

        this.getSettings().setDatabaseEnabled(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        this.getSettings().setLoadsImagesAutomatically(true);
        this.getSettings().setSupportZoom(false);
        this.getSettings().setAppCacheEnabled(true);
        this.getSettings().setAppCachePath("");
        this.getSettings().setAppCacheMaxSize(5242880); // 5*1024*1024
        // Served content is read from cache when present and only fetched otherwise.
        this.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        this.getSettings().setEnableSmoothTransition(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.getSettings().setSavePassword(false);
        this.getSettings().setLightTouchEnabled(true);
        this.getSettings().setSupportMultipleWindows(false);
        this.getSettings().setUseWideViewPort(true);
    }

    public BookPageClient getBookPageClient() {
        return bookPageClient;
    }

    public VideoWebChromeClient getVideoWebChromeClient() {
        return videoWebChromeClient;
    }

    /**
     * With updateNeighbour true the other page is told to point back at this one; the recursive
     * call passes false so the pair of calls stops after one step.
     */
    public void setRightNeighbour(BookPage neighbour, boolean updateNeighbour) {
        if(neighbour != null) {
            rightNeighbour = neighbour;

            if(updateNeighbour) {
                neighbour.setLeftNeighbour(this, false);
            }
        } else {
            // Clearing the link with updateNeighbour true also clears the old neighbour's back
            // link before the reference is dropped.
            if(rightNeighbour != null && updateNeighbour) {
                rightNeighbour.setLeftNeighbour(null, false);
            }
            rightNeighbour = null;
        }
    }

    public BookPage getRightNeighbour() {
        return rightNeighbour;
    }

    public BookPage getLeftNeighbour() {
        return leftNeighbour;
    }

    public void setLeftNeighbour(BookPage neighbour, boolean updateNeighbour) {
        if(neighbour != null) {
            leftNeighbour = neighbour;

            if(updateNeighbour) {
                neighbour.setRightNeighbour(this, false);
            }
        } else {
            if(leftNeighbour != null && updateNeighbour) {
                leftNeighbour.setRightNeighbour(null, false);
            }
            leftNeighbour = null;
        }
    }

    /**
     * Walks right until a page has no right neighbour; with no right neighbour at all it returns
     * null, or this page when includesSelf is true.
     */
    public BookPage getLastRightNeighbour(boolean includesSelf) {
        BookPage neighbour = getRightNeighbour();
        while(neighbour != null && neighbour.getRightNeighbour() != null) {
            neighbour = neighbour.getRightNeighbour();
        }
        // Example: for a chain A-B-C called on A, the loop stops at C; called on C it finds null
        // and returns C only if includesSelf.
        if(neighbour == null && includesSelf) neighbour = this;
        return neighbour;
    }

    public BookPage getFirstLeftNeighbour(boolean includesSelf) {
        BookPage neighbour = getLeftNeighbour();
        while(neighbour != null && neighbour.getLeftNeighbour() != null) {
            neighbour = neighbour.getLeftNeighbour();
        }
        if(neighbour == null && includesSelf) neighbour = this;
        return neighbour;
    }

    /**
     * Counts pages to the left without counting this one, so the leftmost page returns 0 and in
     * A-B-C page C returns 2; getRightNeighboursCount mirrors it.
     */
    public int getLeftNeighboursCount () {
        int count = 0;
        BookPage neighbour = getLeftNeighbour();
        while(neighbour != null) {
            neighbour = neighbour.getLeftNeighbour();
            count++;
        }
        return count;
    }

    public int getRightNeighboursCount () {
        int count = 0;
        BookPage neighbour = getRightNeighbour();
        while(neighbour != null) {
            neighbour = neighbour.getRightNeighbour();
            count++;
        }
        return count;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void loadChapter() {
        if(chapter != null) {
            loadChapter(chapter);
        }
    }

    public void loadChapter(Chapter chapter) {
        this.chapter = chapter;

        // Stops any load, drops back history and removes every child view, including the loading
        // overlay, arrows, shapes and the old freehand layer, before rebuilding.
        stopLoading();
        clearHistory();
        removeAllViews();
        // Re-adds a fresh freehand layer and all of the chapter's shapes, so it must run after
        // removeAllViews.
        setUpFreehandLayer(new BookFreehandLayer(getContext(), this));

        // Page 0 gets a right-aligned arrow that slides 30 px left and back forever.
        if (chapter.getPageNumber() == 0) {
            RelativeLayout slideArrowContainer = new RelativeLayout(getContext());
            slideArrowContainer.setTag("slideLeftArrowContainer");
            slideLeftArrow = new ImageView(getContext());
            slideLeftArrow.setImageResource(R.drawable.slide_left);
            RelativeLayout.LayoutParams slideParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            slideParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            slideLeftArrow.setLayoutParams(slideParams);
            slideLeftAnimation = new TranslateAnimation(0, -30, 0, 0);
            slideLeftAnimation.setDuration(1000);
            slideLeftAnimation.setRepeatCount(Animation.INFINITE);
            slideLeftAnimation.setRepeatMode(Animation.REVERSE);
            startSlideArrowAnimation();

            float scale = getResources().getDisplayMetrics().density;
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            int height = size.y;
            // Arrow box is 1.5 times 64 dp; at density 2.0 that is (int)(64*2*1.5) = 192 px
            // square.
            int arrowWidth = (int) (64 * scale * 1.5);
            int arrowHeight = (int) (64 * scale * 1.5);

            // Placed at the screen's bottom-right corner raised by 32 px; on a 1080x1920 screen at
            // density 2.0 that is x = 888, y = 1696.
            slideArrowContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    arrowWidth,
                    arrowHeight,
                    width - arrowWidth,
                    height - arrowHeight - 32
            ));
            slideArrowContainer.addView(slideLeftArrow);

            addView(slideArrowContainer);
        }

        // Page 1 gets a bottom-aligned arrow that slides 30 px up and back forever.
        if (chapter.getPageNumber() == 1) {
            RelativeLayout slideArrowContainer = new RelativeLayout(getContext());
            slideArrowContainer.setTag("slideUpArrowContainer");
            slideUpArrow = new ImageView(getContext());
            slideUpArrow.setImageResource(R.drawable.slide_up);
            RelativeLayout.LayoutParams slideParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            slideParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            slideUpArrow.setLayoutParams(slideParams);
            slideUpAnimation = new TranslateAnimation(0, 0, 0, -30);
            slideUpAnimation.setDuration(1000);
            slideUpAnimation.setRepeatCount(Animation.INFINITE);
            slideUpAnimation.setRepeatMode(Animation.REVERSE);
            startSlideArrowAnimation();

            float scale = getResources().getDisplayMetrics().density;
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            int height = size.y;
            int arrowWidth = (int) (64 * scale * 1.5);
            int arrowHeight = (int) (64 * scale * 1.5);

            // Horizontally the box starts half a 64 dp icon left of the screen centre and
            // vertically at the centre; at 1080x1920 and density 2.0 that is x = 476, y = 960.
            slideArrowContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    arrowWidth,
                    arrowHeight,
                    (int) (width / 2 - (32 * scale)),
                    height / 2
            ));
            slideArrowContainer.addView(slideUpArrow);

            addView(slideArrowContainer);
        }


        // The chapter URL is prefixed with the file scheme; HTML reached this way is answered by
        // BookPageClient.shouldInterceptRequest.
        loadInProgress = true;
        loadUrl("file:///" + chapter.getURL());
    }

    public void startSlideArrowAnimation() {
        // Each arrow animates only if both its view and its animation were created by an earlier
        // loadChapter for page 0 or 1.
        if (slideLeftArrow != null && slideLeftAnimation != null) {
            slideLeftArrow.startAnimation(slideLeftAnimation);
        }

        if (slideUpArrow != null && slideUpAnimation != null) {
            slideUpArrow.startAnimation(slideUpAnimation);
        }
    }

    public void stopSlideArrowAnimation() {
        if (slideLeftArrow != null && slideLeftAnimation != null) {
            // Clearing the view's animation leaves the animation objects in place so
            // startSlideArrowAnimation can restart them.
            slideLeftArrow.clearAnimation();
        }

        if (slideUpArrow != null && slideUpAnimation != null) {
            slideUpArrow.clearAnimation();
        }
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public void reloadChapter() {
        loadChapter(chapter);
    }

    public void addPageShape (PageShape pageShape) {
        pageShape.setParentPage(this);
        addView(pageShape);

        // Counts leading shapes whose top is at or above the new one, so the chapter's list stays
        // ordered by top; tops [10, 20, 20, 50] with a new top of 20 give i = 3, after the equal
        // ones.
        int i = 0;
        for( PageShape anotherPageShape : chapter.getShapes() ) {
            if(anotherPageShape.top <= pageShape.top) {
                i++;
            } else {
                break;
            }
        }

        chapter.getShapes().add(i, pageShape);
        // Adding a shape switches off drawing, selection and active shapes, and removes the touch
        // listener.
        deactivateTools();
    }

    public void removePageShape (PageShape pageShape) {
        chapter.getShapes().remove(pageShape);
        removeView(pageShape);
    }

    public BookBrowser getBrowser () {
        return parentBrowser;
    }

    public void toggleFreehandDrawing(boolean forceOn) {
        deactivateTools();
        // Drawing is toggled only once a layer exists; the layer then receives all touches as this
        // page's listener.
        if(freehandLayer != null) {
            freehandLayer.toggleDrawingMode(forceOn);
            this.setOnTouchListener(freehandLayer);
        }
    }

    public void toggleSelectionMode(int mode) {
        deactivateTools();
        multipleSelection.toggleMode(mode);
        // Selection mode always installs MultipleSelection as the touch listener, even when mode
        // turns both flags off.
        this.setOnTouchListener(multipleSelection);
    }

    public void deactivateTools() {
        if (freehandLayer != null) {
            freehandLayer.toggleDrawingMode(false);
        }
        if (multipleSelection != null) {
            multipleSelection.toggleMode(MultipleSelection.MODE_DISABLED);
        }
        chapter.deactivateShapes();

        // With no listener set, touches reach onTouchEvent and the gesture detector again.
        this.setOnTouchListener(null);
    }

    public void setUpFreehandLayer(BookFreehandLayer freehandLayer) {
        // A view can have only one parent, so the previous layer is detached from its parent
        // before a new one is added.
        if (this.freehandLayer != null && this.freehandLayer.getParent() != null) {
            ((ViewGroup) this.freehandLayer.getParent()).removeView(this.freehandLayer);
        }

        if (freehandLayer != null) {
            this.freehandLayer = freehandLayer;
            addView(freehandLayer);

            // Shapes are detached from any old parent and re-added after the layer, so they sit
            // above it in drawing order.
            for (PageShape shape : chapter.getShapes()) {
                if (shape.getParent() != null) {
                    ((ViewGroup) shape.getParent()).removeView(shape);
                }
                shape.setParentPage(this);
                addView(shape);
            }

            // Sized to the current view width and the page's content height and placed at the
            // origin of the absolute layout.
            this.freehandLayer.setLayoutParams(
                    new AbsoluteLayout.LayoutParams(getWidth(), getContentHeight(), 0, 0)
            );
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lets the WebView handle scrolling and selection first; the returned value comes only
        // from the gesture detector.
        super.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }

    public BookBrowser getParentBrowser () {
        return parentBrowser;
    }

    public MultipleSelection getMultipleSelection() {
        return multipleSelection;
    }

    public void toggleWebViewState(boolean stop) {
        try {
            // Calls WebView's onPause when stop is true and onResume otherwise through reflection,
            // ignoring any failure.
            Class.forName("android.webkit.WebView").getMethod(stop ? "onPause" : "onResume").invoke(this);
        } catch(Exception ignored){}
    }

    public class MultipleSelection implements OnTouchListener  {
        /**
         * The mode values passed to toggleMode; any value other than selection or rubbing disables
         * both flags.
         */
        private final static int MODE_DISABLED = 0;
        private final static int MODE_SELECTION = 1;
        private final static int MODE_RUBBING = 2;

        private int highlightColor;
        private int selectColor;
        private boolean selectionActivated = false;
        private boolean rubbingActivated = false;

        private TextSelection currentSelection;

        public void toggleMode(int mode) {
            if(mode == MODE_SELECTION) {
                selectionActivated = true;
                rubbingActivated = false;
            } else if (mode == MODE_RUBBING) {
                selectionActivated = false;
                rubbingActivated = true;
            } else {
                selectionActivated = false;
                rubbingActivated = false;
            }
        }

        /**
         * Selection uses the given color for both stroke and final highlight; rubbing forces both
         * to 0; with neither mode on the colors keep their old values.
         */
        public void setHighlightColor (int color) {
            if(selectionActivated) {
                highlightColor = color;
                selectColor = color;
            } else if (rubbingActivated) {
                highlightColor = 0;
                selectColor = 0;
            }
        }

        public String getSelectedTexts () {
            // Both calls run asynchronously in the page; this method always returns an empty
            // string and does not wait for any result.
            BookPage.this.loadUrl("javascript:removeAllSelections();");
            BookPage.this.loadUrl("javascript:getSelectedTexts();");
            return "";
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false when inactive lets the event go on to the WebView's own handling.
            if(!selectionActivated && !rubbingActivated) return false;

            // Keeps parent views from intercepting the drag while a selection is being drawn.
            BookPage.this.getParent().requestDisallowInterceptTouchEvent(true);

            String startColor, endColor, textColor;
            // Touch coordinates are divided by screen density to get page pixels; at density 2.0 a
            // touch at x = 300 becomes 150.
            float scale = BookPage.this.getResources().getDisplayMetrics().density;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setHighlightColor(BookPage.this.parentBrowser.getCurrentHighlightColor());

                    // Rubbing leaves selectColor at 0 and uses a light grey stroke.
                    if(selectColor == 0) {
                        startColor = "#f1f1f1";

                    } else {
                        // toHexString of an opaque ARGB color gives eight digits and substring(2)
                        // drops the alpha pair: 0xFFFFF600 gives "fffff600" and then "#fff600";
                        // the color's alpha must be at least 0x10 for eight digits.
                        startColor = "#" + Integer.toHexString(selectColor).substring(2);
                    }
                    // Starts the selection at the touch point and records the scroll offset in the
                    // same page units.
                    currentSelection = new TextSelection(event.getX() / scale, event.getY() / scale, BookPage.this.getScrollY() / scale);
                    BookPage.this.loadUrl("javascript:setSelectionColor('#ffffff', '"+ startColor + "');");

                    break;
                case MotionEvent.ACTION_UP:
                    if(highlightColor == 0) {
                        endColor = "transparent";
                    } else {
                        endColor = "#" + Integer.toHexString(highlightColor).substring(2);
                    }

                    // White and this yellow highlight get black text; any other color, including
                    // transparent, gets white text.
                    if(endColor.equals("#ffffff") || endColor.equals("#fff600")) {
                        textColor = "#000000";
                    } else {
                        textColor = "#ffffff";
                    }

                    // The selection is stored with its final color before the page applies it, so
                    // it can be replayed after the next load.
                    currentSelection.setColor(endColor);
                    chapter.addSelection(currentSelection);
                    BookPage.this.loadUrl("javascript:highlight('"+ endColor + "', '" + textColor + "');");
                    BookPage.this.loadUrl("javascript:getSelectedTexts();");
                    // After highlighting, the selection colors are reset so later native
                    // selections look normal.
                    BookPage.this.loadUrl("javascript:setSelectionColor('initial', 'initial');");
                    break;
                case MotionEvent.ACTION_MOVE:
                    currentSelection.moveTo(event.getX() / scale, event.getY() / scale, BookPage.this.getScrollY() / scale);

                    // Each move sends the start and current end to the page; both scroll arguments
                    // are passed as 0 during a live drag.
                    BookPage.this.loadUrl(
                        "javascript:selectRange("
                                + currentSelection.getStartX() + ","
                                + currentSelection.getStartY() + ","
                                + "0,"
                                + currentSelection.getEndX() + ","
                                + currentSelection.getEndY() + ","
                                + "0, true"
                                + ");"
                    );


                    break;
            }
            // Consuming every event while a mode is active keeps the page from scrolling or
            // starting its own selection.
            return true;
        }

        public boolean selectionIsActivated () {
            return selectionActivated;
        }

        public boolean rubbingIsActivated () {
            return rubbingActivated;
        }
    }

    class SelectActionModeCallBack implements ActionMode.Callback {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {}
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    }

    public class BookPageClient extends WebViewClient {
        /**
         * Notified in onPageFinished after selections, hooks and scroll targets are applied.
         */
        private ArrayList<OnPageFinishedListener> onPageFinishedListeners = new ArrayList<>();

        @Override
        public void onPageStarted(WebView web, String url, Bitmap icon) {
            super.onPageStarted(web, url, icon);

            WindowManager manager = (WindowManager) BookPage.this.getContext().getSystemService(Context.WINDOW_SERVICE);
            // Covers the page with a full-screen white box holding a centered 60 px spinner,
            // tagged so onPageFinished can find and remove it.
            RelativeLayout progressContainer = new RelativeLayout(web.getContext());
            progressContainer.setLayoutParams(
                    new AbsoluteLayout.LayoutParams(
                            manager.getDefaultDisplay().getWidth(),
                            manager.getDefaultDisplay().getHeight(),
                            0,
                            0
                    )
            );
            progressContainer.setBackgroundColor(Color.parseColor("#ffffff"));
            progressContainer.setTag("progressBar");
            ProgressBar progress = new ProgressBar(BookPage.this.getContext(), null, android.R.attr.progressBarStyleLargeInverse);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(60, 60);
            progress.setLayoutParams(progressParams);
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressContainer.addView(progress);
            web.addView(progressContainer);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Hides page elements of five class names by setting display:none on each one found.
            view.loadUrl("javascript:var b2fElementsToHide = document.getElementsByClassName('nav-bar'); if(b2fElementsToHide) for(var i=0; i<b2fElementsToHide.length; i++) {b2fElementsToHide.item(i).setAttribute('style','display:none;');};");
            view.loadUrl("javascript:var b2fElementsToHide = document.getElementsByClassName('nav-button'); if(b2fElementsToHide) for(var i=0; i<b2fElementsToHide.length; i++) {b2fElementsToHide.item(i).setAttribute('style','display:none;');};");
            view.loadUrl("javascript:var b2fElementsToHide = document.getElementsByClassName('edge-left'); if(b2fElementsToHide) for(var i=0; i<b2fElementsToHide.length; i++) {b2fElementsToHide.item(i).setAttribute('style','display:none;');};");
            view.loadUrl("javascript:var b2fElementsToHide = document.getElementsByClassName('edge-right'); if(b2fElementsToHide) for(var i=0; i<b2fElementsToHide.length; i++) {b2fElementsToHide.item(i).setAttribute('style','display:none;');};");
            view.loadUrl("javascript:var b2fElementsToHide = document.getElementsByClassName('logo-small'); if(b2fElementsToHide) for(var i=0; i<b2fElementsToHide.length; i++) {b2fElementsToHide.item(i).setAttribute('style','display:none;');};");

            // Reads the asset script line by line and joins the lines without separators, so the
            // script must not rely on line breaks; on any read error an empty script is run.
            String basejs = "";
            try {
                InputStream is = view.getContext().getAssets().open("js/ms.js");
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    basejs += line;
                }
                is.close();
            } catch (Exception e) {}
            // The injected script supplies the selectRange, highlight and related functions that
            // the later calls and MultipleSelection depend on, so it must run before them.
            view.loadUrl("javascript:"+basejs);

            // Replays each saved selection of the chapter with its stored scroll offsets, then
            // highlights it with the matching text color.
            for (TextSelection selection : chapter.getSelections()) {
                String textColor = "#ffffff";
                loadUrl ("javascript:selectRange("
                + selection.getStartX() + ","
                + selection.getStartY() + ","
                + "" + selection.getStartScroll() + ","
                + selection.getEndX() + ","
                + selection.getEndY() + ","
                + selection.getEndScroll() + ", true);");

                if(selection.getColor().equals("#ffffff") || selection.getColor().equals("#fff600")) {
                    textColor = "#000000";
                }
                loadUrl ("javascript:highlight('"+ selection.getColor() + "', '" + textColor + "');");
            }

            // A hook holds a fragment such as "#sec3"; substring(1) gives the element id "sec3".
            if(!chapter.getHook().equals("")) {
                String hook = chapter.getHook();
                if(parentBrowser.toolbarIsOpened()) {
                    View toolbar = ((Activity) getContext()).findViewById(R.id.browser_toolbar);
                    int toolbarHeight = toolbar.getHeight();
                    // With toolbars open the page scrolls to the element's top minus the toolbar
                    // height so the toolbar does not cover it; otherwise the browser jumps to the
                    // fragment.
                    view.loadUrl("javascript:window.scrollTo(0, document.getElementById('"+ hook.substring(1) +"').offsetTop-" + toolbarHeight + ");");
                } else {
                    view.loadUrl("javascript:location.hash = '"+ hook +"';");
                }

                // Clearing the hook makes the jump happen only on the load that follows a link.
                chapter.setHook("");
            }

            // A nonzero chapter scroll target is animated over two seconds, also applied at once,
            // and then reset so it is used only once.
            if (chapter != null && chapter.scrollTo != 0) {
                ObjectAnimator animation = ObjectAnimator.ofInt(BookPage.this, "scrollY", BookPage.this.getScrollY(), chapter.scrollTo);
                animation.setDuration(2000); //in milliseconds
                animation.start();

                BookPage.this.scrollTo(0, chapter.scrollTo);
                chapter.scrollTo = 0;
            }

            view.requestFocus();

            // Iterates over a copy so a listener may add or remove listeners during its callback
            // without breaking the loop.
            for (OnPageFinishedListener listener : new ArrayList<>(onPageFinishedListeners)) {
                listener.onPageFinished();
            }

            // Removes the loading overlay added in onPageStarted once the page is ready.
            View progress = view.findViewWithTag("progressBar");
            if (progress != null && progress.getParent() != null) {
                ((ViewGroup) progress.getParent()).removeView(progress);
            }

            loadInProgress = false;
        }

        public void addOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
            onPageFinishedListeners.add(onPageFinishedListener);
        }

        public void removeOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
            // Passing null removes every listener instead of one.
            if(onPageFinishedListener == null) {
                onPageFinishedListeners.clear();
            } else {
                onPageFinishedListeners.remove(onPageFinishedListener);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links ending in this suffix open a local file in another app; cutting the last seven
            // characters drops "&openin", and getPath ignores the remaining query.
            if(url != null && url.endsWith("?title='asdasdasd'&openin")) {
                File fileToOpen = new File(Uri.parse(url.substring(0, url.length() - 7)).getPath());
                String mime = URLConnection.guessContentTypeFromName(fileToOpen.getAbsolutePath());

                if (!fileToOpen.exists()) {
                    Toast.makeText(getContext(), R.string.error_open_file, Toast.LENGTH_LONG).show();
                } else if (mime == null) {
                    Toast.makeText(getContext(), R.string.error_open_file, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    // The file is shared through a content URI from the app's FileProvider, whose
                    // authority is the package name plus ".fileprovider", with read permission
                    // granted to the receiver.
                    Uri contentUri = FileProvider.getUriForFile(
                            getContext(),
                            getContext().getApplicationContext().getPackageName() + ".fileprovider",
                            fileToOpen
                    );
                    intent.setDataAndType(contentUri, mime);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Starts the viewer only if at least one activity can handle the URI and type;
                    // otherwise a toast reports the unsupported type.
                    if(view.getContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                        view.getContext().startActivity(intent);
                    } else {
                        Toast.makeText(getContext(), R.string.error_open_filetype, Toast.LENGTH_LONG).show();
                    }
                }

                return true;
            } else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 view.getContext().startActivity(intent);
                 return true;
            } else if (url != null && MailTo.isMailTo(url)) {
                Uri uri = Uri.parse(url);
                Intent sendMailIntent = new Intent(Intent.ACTION_SENDTO);
                sendMailIntent.setData(uri);
                view.getContext().startActivity(Intent.createChooser(sendMailIntent, "Send email"));
                return true;
            }

            String hook = "";
            if (url.indexOf("#") != -1) {
                hook = url.substring(url.indexOf("#"));
                url = url.substring(0, url.indexOf("#"));
            }

            if (!url.equals("")) {
                try {
                    File urlFile = new File(url);

                    // Chapters are matched on file name alone, so "ch2.html" matches whatever
                    // chapter file has that name; the first match receives the hook and is shown
                    // through the browser.
                    loop: for(Chapter chapter : parentBrowser.getCurrentBook().getChapters()) {
                        try {
                            File chapterFile = new File(chapter.getURL());
                            if (urlFile.getName().equals(chapterFile.getName())) {
                                chapter.setHook(hook);
                                parentBrowser.slideTo(chapter);
                                break loop;
                            }
                        } catch (Exception e) {}
                    }
                } catch (Exception e) {}

            }

            // Every link is handled here, so the WebView never navigates on its own.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            WebResourceResponse response = null;

            try {
                URI uri = new URI(url);
                File requestFile = new File(uri);
                // new File(URI) throws for URIs that are not absolute file URIs, which lands in
                // the catch and returns null so the WebView loads them itself.
                String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();

                // HTML files are decrypted with the content key and served as UTF-8; a missing
                // file is answered with the error page text from resources.
                if (extension.equals("html")) {
                    return new WebResourceResponse(
                            "text/html",
                            "UTF-8",
                            requestFile.exists()
                                    ? new ByteArrayInputStream(FileCrypt.decrypt(FileCrypt.CONTENT_KEY, requestFile).toByteArray())
                                    : new ByteArrayInputStream(getContext().getString(R.string.error_book_html).getBytes())
                    );
                }
            } catch (Exception ignored) {
            }

            // Non-HTML requests get null, leaving loading to the WebView.
            return response;
        }
    }

    public interface OnPageFinishedListener {
        void onPageFinished();
    }
}
