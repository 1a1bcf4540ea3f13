/*
 * Hosts an open book inside a RelativeLayout and picks one of three presentations by book type.
 * The first is a row of BookPage views, one per HTML chapter, laid side by side. The second is a
 * PDFReaderView with a thumbnail strip, and the third is a single BookHTML page for the newer
 * HTML5 format. load() validates PDF books, clears any earlier content through clearContent(),
 * sets toolbar visibility and builds the chosen view. The inner Slider intercepts edge touches and
 * drags and animates between neighbouring BookPage views. It recycles the farthest page to the
 * other end, so only a small window of chapters exists at a time. currentBook, currentPage, pages
 * and the chapter slider are shared by all these paths, and setChapterSlider() must run before
 * load(), which calls the chapter slider without a null check.
 */
package com.alnelia.publi;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnelia.publi.pdf.PDFCore;
import com.alnelia.publi.pdf.PDFPageAdapter;
import com.alnelia.publi.pdf.PDFReaderView;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookBrowser extends RelativeLayout {
    /**
     * Opaque ARGB colour constants: the leading ff byte is full alpha, followed by red, green and
     * blue bytes.
     */
    public static final int COLOR_RED = 0xffff0000;
    public static final int COLOR_GREEN = 0xff1fc332;
    public static final int COLOR_BLUE = 0xff0024ff;
    public static final int COLOR_YELLOW = 0xfffff600;
    public static final int COLOR_BLACK = 0xff000000;
    public static final int COLOR_WHITE = 0xffffffff;
    public static final int COLOR_GRAY = 0xff6a6a6a;

    /**
     * Controls how many chapter pages preparePages() builds around the current chapter. The window
     * spans from chapterId - (loaderDepth*2+2)/2 + 1 to chapterId + (loaderDepth*2+2)/2. With 1
     * that is (4)/2 = 2, so one page before and two after: four pages.
     */
    private static int loaderDepth = 1;		// depth of preloaded neighbour pages

    /**
     * Every BookPage created for the HTML chapters of the current book, chained as left and right
     * neighbours in chapter order; emptied and destroyed by clearContent().
     */
    private ArrayList<BookPage> pages;
    /**
     * The BookPage currently on screen. It stays null for PDF and new-HTML5 books, or when
     * preparePages() built no page.
     */
    private BookPage currentPage;
    private Book currentBook;
    private Slider slider;
    private int currentHighlightColor = 0;
    /**
     * A page that finishSlide() moved to the far end of the chain and gave a new chapter; its
     * chapter is reloaded once the slide animation ends.
     */
    private BookPage neighbourToBeLoaded;
    /**
     * How far, in chapters, the current page may move from one end of the chain before the
     * farthest page is recycled. preparePages() sets it to (count-1)/2, so four pages give 1.
     */
    private int sliderRadius = 1;
    /**
     * Tracks whether the browser toolbar is shown, so toggleToolbars() with no argument knows
     * which way to slide it.
     */
    private boolean toolbarIsOpened = true;
    /**
     * A search query waiting to be highlighted after the next slide animation finishes; the empty
     * string means nothing is pending.
     */
    private String textToBeHilighted = "";
    private BookChapterSlider chapterSlider;
    private BookHTML bookHTML;
    public PDFReaderView pdfReaderView;
    /**
     * Time in milliseconds of the previous tap on the PDF document area, compared against the next
     * tap to detect a double tap.
     */
    private long lastPDFTouch = 0;
    /**
     * Last PDF page index moved to, used to re-scroll the thumbnail strip when the toolbars
     * reopen; -1 means no PDF page has been shown since the last clearContent().
     */
    private int currentPDFChapterIndex = -1;
    /**
     * Horizontal RecyclerView of PDF page thumbnails. clearContent() sets it to null once it has
     * an adapter, so load() looks it up again each time.
     */
    private RecyclerView chaptersScroller;
    /**
     * The chapter slider row used by the older HTML books; hidden for PDF and new-HTML5 books.
     */
    private ViewGroup htmlChaptersScroller;

    /**
     * Helper for the SQLite database whose cache table fulltextSearch() queries; must be set
     * before a search is run.
     */
    private SQLiteOpenHelper DBSearchCache;

    public BookBrowser(Context context) {
        super(context);
        init();
    }
    public BookBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public BookBrowser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Forwarded from the host's pause: each chapter page and the new-HTML5 page are paused, and
     * each page's web view state is toggled with true, the mirror of onResume().
     */
    public void onPause() {
        // Stop webview media
        for (BookPage page : pages) {
            page.onPause();
            page.toggleWebViewState(true);
        }
        if (bookHTML != null) bookHTML.onPause();
    }
    /**
     * Reverses onPause() in the same order, passing false to toggleWebViewState().
     */
    public void onResume() {
        // Resume webview media
        for (BookPage page : pages) {
            page.onResume();
            page.toggleWebViewState(false);
        }
        if (bookHTML != null) bookHTML.onResume();
    }
    /**
     * Hides any custom (fullscreen) view shown by each page's chrome client, so a fullscreen video
     * is not left over the stopped activity.
     */
    public void onStop() {
        for (BookPage page : pages) {
            // Close fullscreen video if any
            page.getVideoWebChromeClient().onHideCustomView();
        }
    }

    /**
     * Shared by all three constructors. The Slider is built first, and its constructor reads
     * display density through getResources(), which is available once super() has run.
     */
    private void init() {
        slider = new Slider();
        setOnTouchListener(slider);
        pages = new ArrayList<BookPage>();
    }
    public void setChapterSlider(BookChapterSlider chapterSlider) {
        this.chapterSlider = chapterSlider;
    }
    public void setDBSearchCache(SQLiteOpenHelper DBSearchCache) {
        this.DBSearchCache = DBSearchCache;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true here makes the layout take over the gesture, so the remaining events of
        // the touch go to Slider.onTouch() through the listener set in init().
        return slider.onTouchCheck(event);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Opens a book and returns the current BookPage for the older HTML types, which may be null if
     * no page could be prepared. It returns null for PDF and new-HTML5 books, and also when a PDF
     * is rejected before anything is cleared.
     */
    public BookPage load(final Book book) {

        // Validate book
        PDFCore pdfCore = null;
        // PDF types are probed first by opening a PDFCore; any exception leaves pdfCore null, and
        // the failure then surfaces later in the PDF branch.
        if (book.getType() == Book.TYPE_PDF_PORTRAIT || book.getType() == Book.TYPE_PDF_LANDSCAPE || book.getType() == Book.TYPE_PDF_BOTH || book.getType() == Book.TYPE_CCPDF) {
            try {
                pdfCore = new PDFCore(getContext(), book);
            } catch (Exception e) {
                pdfCore = null;
            }
            if (pdfCore != null) {
                try {
                    // A book in state 2 that is flagged encrypted while its PDF needs no password
                    // is refused. A warning dialog is shown, the core is destroyed and null is
                    // returned before clearContent(), so any book already open stays on screen.
                    if (book.getState() == 2 && book.encrypted && !pdfCore.needsPassword()) {
                        Context context = getContext();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(context.getResources().getString(R.string.warning));
                        builder.setMessage(context.getResources().getString(R.string.book_needs_to_be_updated));
                        builder.setPositiveButton(context.getResources().getString(R.string.button_positive), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            } });
                        AlertDialog alert = builder.create();
                        alert.show();
                        pdfCore.onDestroy();
                        return null;
                    }
                } catch (Exception e) {
                }
            }
        }

        // If we are already inside some book we will clear the content
        // to be ready to load another book
        clearContent();

        // Set flag that toolbar is opened
        currentBook = book;
        // Set to true so that the toggleToolbars() call scheduled after the first HTML chapter
        // loads slides the toolbar out; the PDF branch calls toggleToolbars(false) directly
        // instead.
        toolbarIsOpened = true;

        //  save chapters scroller for pdf books and chapters slider for non-pdfs
        chaptersScroller = getRootView().findViewById(R.id.chapter_scroller);
        // Both scrollers are fetched from the root view on every load, because clearContent() may
        // have set chaptersScroller to null.
        htmlChaptersScroller = getRootView().findViewById(R.id.chapter_slider_scroll);

        // Hide specific items for different book types
        View torusBrowserToolbarBottomBorder = getRootView().findViewById(R.id.broser_toolbar_bottom_border);
        View torusBrowserChapterSliderTopBorder = getRootView().findViewById(R.id.chapter_slider_top_border);
        View torusBrowserSliderHandle = getRootView().findViewById(R.id.browser_slider_handle_image);
        // show them default in all cases
        torusBrowserToolbarBottomBorder.setVisibility(View.VISIBLE);
        torusBrowserSliderHandle.setVisibility(View.VISIBLE);
        torusBrowserChapterSliderTopBorder.setVisibility(View.VISIBLE);
        ((Activity)getContext()).findViewById(R.id.browser_toolbar).setVisibility(View.VISIBLE);
        ((Activity)getContext()).findViewById(R.id.browser_chapter_slider).setVisibility(View.VISIBLE);

        // define scrollUp arrow for html
        final View torusScrollUpButton = getRootView().findViewById(R.id.browser_scrollup_image);

        // Unlocks the chapter slider. This needs setChapterSlider() to have run earlier, since the
        // field is used without a null check.
        chapterSlider.unlock();
        String alertMessageText = getContext().getString(R.string.alert_book_data_error);
        if (book.getType() == Book.TYPE_HTML5_PORTRAIT || book.getType() == Book.TYPE_HTML5_LANDSCAPE || book.getType() == Book.TYPE_HTML5_BOTH) {
            // show chapter slider in normal row for html books
            htmlChaptersScroller.setVisibility(View.VISIBLE);
            chaptersScroller.setVisibility(View.GONE);

            // behaviour for down arrow for html book type
            torusScrollUpButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (currentPage != null) currentPage.scrollTo(0, 0);
                }
            });
            torusScrollUpButton.setVisibility(View.VISIBLE);

            // Builds the page window around the saved chapter. If the book has no chapters,
            // currentPage stays null and the else branch shows the error toast.
            preparePages(currentBook.lastChapter);
            if (currentPage != null) {
                ((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Positions pages only after they exist: the current page keeps its x, right
                // neighbours go to +windowWidth and left ones to -windowWidth.
                slider.alignPages();        // put neighbours to right place
                chapterSlider.populate(BookBrowser.this, currentBook.getChapters(), currentBook.lastChapter);
                chapterSlider.close();
                ((Activity)getContext()).findViewById(R.id.browser_toolbar).setVisibility(View.VISIBLE);

                // Show the book after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                            ((Activity)getContext()).findViewById(R.id.library_main).setVisibility(View.GONE);
                            ((Activity)getContext()).findViewById(R.id.book_browser_container).setVisibility(View.VISIBLE);
                            ((Activity)getContext()).findViewById(R.id.library_reload_animation).setVisibility(View.VISIBLE);

                            boolean backOnRight = getContext().getResources().getBoolean(R.bool.library_back_on_right);
                            // Show only the tool icons used in reader
                            ViewGroup toolbar = (ViewGroup) getRootView().findViewById(R.id.tools_bar);
                            for (int i=0; i<toolbar.getChildCount(); i++) {
                                // For the older HTML books the back button container and separator
                                // on the unused side are hidden, depending on
                                // library_back_on_right, and so are the ccpdf menu and eraser;
                                // every other toolbar child is made visible.
                                if (backOnRight && (toolbar.getChildAt(i).getId() == R.id.tools_library_container_left || toolbar.getChildAt(i).getId() == R.id.library_back_separator_left) || !backOnRight && (toolbar.getChildAt(i).getId() == R.id.tools_library_container_right || toolbar.getChildAt(i).getId() == R.id.library_back_separator_right) || toolbar.getChildAt(i).getId() == R.id.ccpdf_menu_wrapper || toolbar.getChildAt(i).getId() == R.id.ccpdf_eraser_wrapper) {
                                    toolbar.getChildAt(i).setVisibility(View.GONE);
                                } else {
                                    toolbar.getChildAt(i).setVisibility(View.VISIBLE);
                                }
                            }
                            currentPage.getBookPageClient().addOnPageFinishedListener(new BookPage.OnPageFinishedListener() {
                                @Override
                                public void onPageFinished() {
                                    // Load all other chapters after the current one has loaded
                                    for (int i=0; i<pages.size(); i++) {
                                        // Neighbour pages are loaded only after the visible
                                        // chapter has finished, so the visible one is not
                                        // competing with them.
                                        if (pages.get(i).getChapter() != currentPage.getChapter()) pages.get(i).loadChapter();
                                    }

                                    // Three seconds after the first chapter finishes, the loading
                                    // animation is hidden and toggleToolbars() slides the toolbar
                                    // out, because toolbarIsOpened was set to true above.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((Activity)getContext()).findViewById(R.id.library_reload_animation).setVisibility(View.GONE);
                                            toggleToolbars();
                                        }
                                    }, 3000);
                                    // The listener removes itself, so loading neighbours and
                                    // hiding the toolbar happen once per load and not on later
                                    // page loads.
                                    if (currentPage != null && currentPage.getBookPageClient() != null)
                                        currentPage.getBookPageClient().removeOnPageFinishedListener(this);
                                }
                            });
                            currentPage.loadChapter();

                    }
                }, 100);
            } else {
                ((Activity)getContext()).findViewById(R.id.library_reload_animation).setVisibility(View.GONE);
                Toast.makeText(getContext(), alertMessageText, Toast.LENGTH_LONG).show();
            }
            return currentPage;
        } else if (book.getType() == Book.TYPE_CCPDF || book.getType() == Book.TYPE_PDF_PORTRAIT || book.getType() == Book.TYPE_PDF_LANDSCAPE || book.getType() == Book.TYPE_PDF_BOTH) {
            torusScrollUpButton.setVisibility(View.GONE);
            htmlChaptersScroller.setVisibility(View.GONE);
            chaptersScroller.setVisibility(View.VISIBLE);
            torusBrowserSliderHandle.setVisibility(View.GONE);
            torusBrowserChapterSliderTopBorder.setVisibility(View.GONE);
            torusBrowserToolbarBottomBorder.setVisibility(View.GONE);

            ((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            ((Activity)getContext()).findViewById(R.id.library_reload_animation).setVisibility(View.VISIBLE);


            // Show certain icons in reader only
            ViewGroup toolbar = (ViewGroup) getRootView().findViewById(R.id.tools_bar);
            boolean backOnRight = getContext().getResources().getBoolean(R.bool.library_back_on_right);
            // The toolbar starts slid out for PDFs; a double tap in the document brings it back.
            toggleToolbars(false);
            boolean isPDF= book.getType() == Book.TYPE_PDF_PORTRAIT || book.getType() == Book.TYPE_PDF_LANDSCAPE || book.getType() == Book.TYPE_PDF_BOTH;
            // Each toolbar child gets one of three states. VISIBLE and GONE are set explicitly,
            // and every other child becomes INVISIBLE, which still takes up its space in the bar.
            // In the right-side branch the bookmark wrapper is hidden for ccPDF, and plain PDFs
            // also hide the ccpdf wrappers. In the left-side branch neither of those rules
            // appears, so those children fall through to INVISIBLE.
            for (int i=0; i<toolbar.getChildCount(); i++) {
                if (backOnRight) {
                    if (toolbar.getChildAt(i).getId() == R.id.tools_library_container_right || book.getType() == Book.TYPE_CCPDF && (toolbar.getChildAt(i).getId() == R.id.ccpdf_menu_wrapper || toolbar.getChildAt(i).getId() == R.id.ccpdf_eraser_wrapper)) { // always show these
                        toolbar.getChildAt(i).setVisibility(View.VISIBLE);
                    } else if (isPDF && (toolbar.getChildAt(i).getId() == R.id.ccpdf_eraser_wrapper || toolbar.getChildAt(i).getId() == R.id.ccpdf_menu_wrapper) || toolbar.getChildAt(i).getId() == R.id.tools_library_container_left || toolbar.getChildAt(i).getId() == R.id.library_back_separator_left || book.getType() == Book.TYPE_CCPDF && (toolbar.getChildAt(i).getId() == R.id.share_wrapper || toolbar.getChildAt(i).getId() == R.id.search_wrapper || toolbar.getChildAt(i).getId() == R.id.bookmark_wrapper)) { // always hide these
                        toolbar.getChildAt(i).setVisibility(View.GONE);
                    } else {
                        // hide all others
                        toolbar.getChildAt(i).setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (toolbar.getChildAt(i).getId() == R.id.tools_library_container_left || book.getType() == Book.TYPE_CCPDF && (toolbar.getChildAt(i).getId() == R.id.ccpdf_menu_wrapper || toolbar.getChildAt(i).getId() == R.id.ccpdf_eraser_wrapper)) { // always show these
                        toolbar.getChildAt(i).setVisibility(View.VISIBLE);
                    } else if (toolbar.getChildAt(i).getId() == R.id.tools_library_container_right || toolbar.getChildAt(i).getId() == R.id.library_back_separator_right || book.getType() == Book.TYPE_CCPDF && (toolbar.getChildAt(i).getId() == R.id.share_wrapper || toolbar.getChildAt(i).getId() == R.id.search_wrapper)) { // always hide these
                        toolbar.getChildAt(i).setVisibility(View.GONE);
                    } else {
                        // hide all others
                        toolbar.getChildAt(i).setVisibility(View.INVISIBLE);
                    }
                }
            }


            // Create the PDFReaderView
            try {
                // decrypt
                if (pdfCore.needsPassword()) book.setPDFPassword(pdfCore);
                // Each move to another page saves it as the book's lastChapter, scrolls the
                // chapter slider and records the index for later re-scrolls.
                pdfReaderView = new PDFReaderView(getContext(), book) {
                    @Override
                    protected void onMoveToChild(int i) {
                        currentBook.lastChapter = i;
                        currentBook.saveSettings();
                        chapterSlider.scrollTo(i);
                        currentPDFChapterIndex = i;
                        super.onMoveToChild(i);
                    }
                    @Override
                    protected void onTapMainDocArea() {
                        // Two taps 500 ms or less apart count as a double tap. Taps at 1000 and
                        // 1400 ms are 400 ms apart and toggle the toolbars; a third tap at 2000 ms
                        // is 600 ms after the last one and does not.
                        if (System.currentTimeMillis() - lastPDFTouch <= 500) {			// double tap
                            toggleToolbars();
                        }
                        lastPDFTouch = System.currentTimeMillis();
                    }
                    @Override
                    protected void onDocMotion() {
                    }};
                PDFPageAdapter pdfPageAdapter = new PDFPageAdapter(getContext(), pdfCore, book);
                pdfReaderView.setAdapter(pdfPageAdapter);

                // A saved index past the end of the document restarts at page 0: a saved 12 with a
                // 10-page adapter opens page 0.
                int lastChapter = (currentBook.lastChapter < pdfPageAdapter.getCount() ? currentBook.lastChapter : 0);
                pdfReaderView.setDisplayedViewIndex(lastChapter);
                addView(pdfReaderView);
                Activity a = (Activity)getContext();
                a.findViewById(R.id.library_main).setVisibility(View.GONE);
                a.findViewById(R.id.book_browser_container).setVisibility(View.VISIBLE);

                // Portrait and landscape PDFs lock orientation to that axis using the sensor,
                // while both-way and ccPDF books follow the full sensor.
                switch (book.getType()) {
                    case Book.TYPE_PDF_PORTRAIT: a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); break;
                    case Book.TYPE_PDF_LANDSCAPE: a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); break;
                    case Book.TYPE_PDF_BOTH: case Book.TYPE_CCPDF: a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR); break;
                }


                // Create thumbnails in background
                    final PDFCore finalPdfCore = pdfCore;
                    // Calls setThumbnail() for every page with size 240 and no target view on a
                    // background thread. The strip adapter is attached in onPostExecute().
                    new AsyncTask<Void, Void, Void>() {
                        protected Void doInBackground(Void... v) {
                            long timeStart = System.currentTimeMillis();
                            for (int i = 0; i < finalPdfCore.countPages(); i++) {
                                finalPdfCore.setThumbnail(i, 240, null, null);
                            }

                            // Keep the loading animation shown at least 1.5 s
                            try {
                                // Pads the background work so the loading animation stays at least
                                // 1500 ms. If thumbnails took 600 ms it sleeps 900 ms; if they
                                // took 2000 ms, max(-500, 0) gives no sleep.
                                Thread.sleep(Math.max(1500 - (System.currentTimeMillis() - timeStart), 0));
                            } catch (InterruptedException e) { }
                            return null;
                        }

                        protected void onPostExecute(Void v){
                            super.onPostExecute(v);

                            // If the book was closed meanwhile (clearContent() nulls
                            // chaptersScroller and onClose() nulls currentBook), no adapter takes
                            // ownership of the core, so it is destroyed here instead.
                            if (chaptersScroller != null && finalPdfCore != null && currentBook != null) {
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                                chaptersScroller.setLayoutManager(linearLayoutManager);
                                chaptersScroller.setAdapter(new PDFChaptersAdapter(finalPdfCore));
                            } else if (finalPdfCore != null) {
                                // no adapter will hold the core, so nothing else destroys it
                                finalPdfCore.onDestroy();
                            }

                            // Repaint
                            if (pdfReaderView != null) {
                                // Re-lays out the reader view after the thumbnails are done.
                                pdfReaderView.requestLayout();
                                pdfReaderView.forceLayout();
                            }

                            // Dismiss animation
                            ((Activity)getContext()).findViewById(R.id.library_reload_animation).setVisibility(View.GONE);
                        }
                    }.execute();


            } catch (Exception ex) {
                ((Activity)getContext()).findViewById(R.id.library_reload_animation).setVisibility(View.GONE);
                Toast.makeText(getContext(), alertMessageText, Toast.LENGTH_LONG).show();
            }

        } else if (book.getType() == Book.TYPE_HTML5_NEW_BOTH || book.getType() == Book.TYPE_HTML5_NEW_LANDSCAPE || book.getType() == Book.TYPE_HTML5_NEW_PORTRAIT) {

            // The new HTML5 format is a single page at content/index.html inside the book
            // directory; if it is missing only a toast is shown, although clearContent() has
            // already removed the earlier book.
            final String url = book.getDirectory().toString() + "/content/index.html";
            if (!(new File(url).exists())) {
                Toast.makeText(getContext(), alertMessageText, Toast.LENGTH_LONG).show();
            } else {

                torusScrollUpButton.setVisibility(View.GONE);

                ((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                // hide slider (no chapters)
                htmlChaptersScroller.setVisibility(View.GONE);
                chaptersScroller.setVisibility(View.GONE);
                // After a 100 ms delay the library is hidden, the toolbar and chapter slider are
                // hidden because this format has no chapters, and the BookHTML view is created.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity)getContext()).findViewById(R.id.library_main).setVisibility(View.GONE);
                        ((Activity)getContext()).findViewById(R.id.book_browser_container).setVisibility(View.VISIBLE);
                        ((Activity)getContext()).findViewById(R.id.library_reload_animation).setVisibility(View.VISIBLE);
                        ((Activity)getContext()).findViewById(R.id.browser_toolbar).setVisibility(View.GONE);
                        ((Activity)getContext()).findViewById(R.id.browser_chapter_slider).setVisibility(View.GONE);
                        CookieManager.getInstance().setAcceptFileSchemeCookies(true);


                        bookHTML = new BookHTML(getContext(), BookBrowser.this);
                        // When the page finishes, a javascript: URL calls openBook() with the
                        // book's metadata and the user's id, email, language and token. The
                        // listener is not removed here.
                        bookHTML.addOnPageFinishedListener(new BookHTML.OnPageFinishedListener() {
                            @Override
                            public void onPageFinished() {
                                // Pass book and user info to the page
                                String userId = Publi.activity.data2DB.load("user_id");
                                String userEmail = Publi.activity.data2DB.load("user_email");
                                String userLang = LangUtil.getInstance().getEnabledLang(getContext());

                                // Each argument is a single-quoted JS string literal. Values from
                                // the book, the user and the token pass through jsEscape(), so a
                                // quote or backslash in them cannot close the literal, and a null
                                // user id is sent as "0".
                                String jsCue = "javascript:openBook('YOUR_OPEN_BOOK_KEY','"+(book.encrypted?"secured":"readable")+"','android','"+jsEscape(API.getUserToken())+"','"+jsEscape(book.getName())+"','"+jsEscape(book.author)+"','"+jsEscape(book.publisher)+"','"+jsEscape(book.year)+"','"+jsEscape(book.url)+"','"+jsEscape(book.isbnIos)+"','"+jsEscape(book.isbnAndroid)+"','"+jsEscape(book.isbnWeb)+"','"+jsEscape(book.isbnWindows)+"','"+jsEscape((userId==null)?"0":userId)+"','"+"com.example.reader"+" "+"3.7.4"+"."+5+"','"+jsEscape(userEmail)+"','"+""+"','"+jsEscape(userLang)+"');";
                                bookHTML.loadUrl(jsCue);


                                // Dismiss animation
                                ((Activity)getContext()).findViewById(R.id.library_reload_animation).setVisibility(View.GONE);
                            }
                        });
                        // The page URL is loaded before the view is added; the load runs inside
                        // this delayed runnable along with addView().
                        bookHTML.loadUrl("file:///" + url);     // in frame

                        addView(bookHTML);
                    }
                }, 100);

                // Set orientation by book type
                Activity a = (Activity) getContext();
                // Orientation is set at once, not in the delayed runnable, following the new HTML5
                // type in the same way as the PDF switch.
                switch(book.getType()) {
                    case Book.TYPE_HTML5_NEW_PORTRAIT: a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); break;
                    case Book.TYPE_HTML5_NEW_LANDSCAPE: a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); break;
                    case Book.TYPE_HTML5_NEW_BOTH: a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR); break;
                }


            }
        }
        // Reached for PDF and new-HTML5 books, and for any type none of the branches handles.
        return null;
    }
    public PDFReaderView getPDFView() {
        return pdfReaderView;
    }

    private static String jsEscape(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == ' ' || ch == '.' || ch == '-' || ch == '_' || ch == '@') {
                sb.append(ch);
            } else {
                // OR-ing in 0x10000 always yields five hex digits for a char (0 to 0xFFFF), so
                // substring(1) leaves exactly four with leading zeros kept.
                sb.append("\\u").append(Integer.toHexString(0x10000 | ch).substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * Closes the book in a fixed order. The book is told first and new-HTML5 media is stopped,
     * then currentBook is nulled, the static ccPage media player is stopped and released, and
     * clearContent() tears down the views. Finally the soft input mode returns to pan and the
     * keyboard is hidden.
     */
    public void onClose() {
        if (currentBook!=null) currentBook.onClose();
        if (bookHTML!=null) bookHTML.stopMedia();
        currentBook = null;
        // stop cc audio if playing
        if (ccPage.mediaPlayer != null) {
            ccPage.mediaPlayer.stop();
            ccPage.mediaPlayer = null;
        }
        clearContent();
        ((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }
    public void pauseCCMedia() {
        ccPage.pauseMediaPlayback();
    }

    /**
     * Tears down everything load() built. Each chapter page is blanked and emptied, all child
     * views are removed and then each page is destroyed. The pages list is cleared, and the PDF
     * strip's core is destroyed and nulled.
     */
    private void clearContent() {
        currentPDFChapterIndex = -1;
        // Close fullscreen video if any and destroy all BookPage holders
        for(BookPage webView : pages) {
            webView.getVideoWebChromeClient().onHideCustomView();
            // clear webView before destroying
            webView.loadUrl("about:blank");
            webView.clearView();
            webView.setFocusable(true);
            webView.removeAllViews();
            webView.clearCache(true);
            webView.destroyDrawingCache();
            webView.clearHistory();
        }
        removeAllViews();
        // Pages are destroyed only after removeAllViews() has detached them from this layout.
        for(BookPage webView : pages) webView.destroy();
        pdfReaderView = null;
        currentPage = null;
        pages.clear();
        // Empties the chapter slider container, whose items are filled through
        // chapterSlider.populate() in load().
        LinearLayout wrapper = (LinearLayout) getRootView().findViewById(R.id.browser_chapter_slider_container);
        wrapper.removeAllViews();

        // clear chapter slider for pdf
        if (chaptersScroller != null && chaptersScroller.getAdapter() != null) {
            // The core is destroyed and nulled before notifyDataSetChanged(), so the adapter's
            // getItemCount() returns 0 and onBindViewHolder() returns early instead of using a
            // destroyed core.
            if (((PDFChaptersAdapter) chaptersScroller.getAdapter()).core != null) {
                ((PDFChaptersAdapter) chaptersScroller.getAdapter()).core.onDestroy();
                ((PDFChaptersAdapter) chaptersScroller.getAdapter()).core = null;
            }
            chaptersScroller.getAdapter().notifyDataSetChanged();
            chaptersScroller = null;
        }
    }


    /**
     * Creates the window of BookPage views around chapterId and links them as neighbours. When the
     * window would run past either end of the book it is shifted inward, so it keeps its size
     * whenever the book is long enough.
     */
    private void preparePages(int chapterId) {

        int nextBoundary, prevBoundary;

        // Clamps chapterId to a valid index. With zero chapters it becomes -1 and then 0,
        // nextBoundary becomes -1, the loop does not run and currentPage stays null.
        if (chapterId >= currentBook.getChapters().size()) chapterId=currentBook.getChapters().size()-1;
        if (chapterId < 0) chapterId = 0;

        prevBoundary = chapterId - (int) Math.floor((loaderDepth * 2 + 2) / 2) + 1;
        // if fewer pages fit before, start from 0 and load more after
        nextBoundary = chapterId + (int) Math.floor((loaderDepth * 2 + 2) / 2);
        // Worked with 10 chapters and loaderDepth 1. Chapter 4 gives 3..6. Chapter 0 gives -1..2,
        // shifted to 0..3. Chapter 9 gives 8..11; next is 2 past the end, so prev becomes 6 and
        // the window is 6..9. A 2-chapter book opened at 0 ends as 0..1.
        if (prevBoundary < 0) {
            nextBoundary += 0 - prevBoundary;
            prevBoundary = 0;
        }
        if (nextBoundary >= currentBook.getChapters().size()) {
            prevBoundary -= nextBoundary - (currentBook.getChapters().size()-1);
            if (prevBoundary < 0) prevBoundary = 0;
            nextBoundary = currentBook.getChapters().size()-1;
        }

        int counter = 0;
        BookPage lastBpage = null;
        for (int i = prevBoundary; i <= nextBoundary; i++) {
            BookPage bpage = new BookPage(getContext(), currentBook.getChapters().get(i), this);
            pages.add(bpage);
            addView(bpage);
            // Each new page becomes the right neighbour of the previous one, so the chain runs
            // left to right in chapter order.
            if (pages.size()>1) lastBpage.setRightNeighbour(bpage, true);
            lastBpage = bpage;
            if (i == chapterId) currentPage = bpage;
            counter++;
        }
        // Half the window, rounded down: four pages give (3)/2 = 1, two pages give 0, and zero
        // pages give (-1)/2 = 0 in integer division.
        sliderRadius = (int) Math.floor((counter - 1) / 2);
    }
    /**
     * Reloads every page's chapter. With false the current page is skipped, so the visible page is
     * not reloaded under the user.
     */
    private void reloadChapters(boolean reloadCurrentPage) {
        for(BookPage child : pages) {
            // do not reload current page in some cases
            if (reloadCurrentPage || child != currentPage) {
                child.reloadChapter();
            }
        }
    }
    /**
     * Assigns the chapter to the page and the following chapters to its neighbours
     */
    private void reAssignChapters(BookPage page, Chapter chapter) {
        page.setChapter(chapter);
        int chapterIndex;
        BookPage neighbour = page.getRightNeighbour();
        BookPage leftNeighbour = page.getLeftNeighbour();
        chapterIndex = page.getChapter().getPageNumber();
        while (currentBook.getChapters().size() > ++chapterIndex && currentBook.getChapters().get(chapterIndex) != null && neighbour != null){
            for(PageShape shape : neighbour.getChapter().getShapes()) shape.setParentPage(null);
            neighbour.setChapter(currentBook.getChapters().get(chapterIndex));
            neighbour = neighbour.getRightNeighbour();
        }
        chapterIndex = page.getChapter().getPageNumber()-1;
        while (chapterIndex >= 0 && currentBook.getChapters().size() > chapterIndex && currentBook.getChapters().get(chapterIndex) != null && leftNeighbour != null){
            for(PageShape shape : leftNeighbour.getChapter().getShapes()) shape.setParentPage(null);
            leftNeighbour.setChapter(currentBook.getChapters().get(chapterIndex));

            leftNeighbour = leftNeighbour.getLeftNeighbour();
            chapterIndex--;
        }
    }
    public BookHTML getBookHTML() {
        return bookHTML;
    }
    public BookPage getCurrentPage() {
        return currentPage;
    }
    public Book getCurrentBook() {
        return currentBook;
    }
    public int getCurrentHighlightColor() {
        return currentHighlightColor;
    }
    public void setCurrentHighlightColor(int currentHighlightColor) {
        this.currentHighlightColor = currentHighlightColor;
    }
    public void slideTo(Chapter chap) {
        slider.slideTo(chap);
    }

    /**
     * Flips the toolbars to the opposite of toolbarIsOpened.
     */
    public void toggleToolbars() {
        if (toolbarIsOpened) toggleToolbars(false);
        else toggleToolbars(true);
    }
    public boolean toolbarIsOpened() {
        return toolbarIsOpened;
    }
    /**
     * Slides the browser toolbar by its own height over 200 ms: in from -100% of its height to 0,
     * or out from 0 to -100%. It is made visible when the slide-in starts and GONE when the
     * slide-out ends. The chapter slider is toggled only when its state differs from the requested
     * one.
     */
    public void toggleToolbars(boolean enable) {
        final LinearLayout browserToolbar = (LinearLayout)((Activity)getContext()).findViewById(R.id.browser_toolbar);
        // toolbar
        if (enable) {
            // SLIDE IN
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            animation.setDuration(200);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    browserToolbar.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            browserToolbar.startAnimation(animation);

            if (!chapterSlider.isOpened()) chapterSlider.animateToggle();
            toolbarIsOpened = true;

            // Restore the pdf chapter slider scroll position
            if (currentPDFChapterIndex >= 0) chapterSlider.scrollTo(currentPDFChapterIndex);
        } else {
            // SLIDE OUT
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
            animation.setDuration(200);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    browserToolbar.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            browserToolbar.startAnimation(animation);

            if (chapterSlider.isOpened()) chapterSlider.animateToggle();
            toolbarIsOpened = false;
        }
    }

    /**
     * Searches the current book. A null or empty query clears highlights on the current page and
     * returns an empty list. Otherwise it highlights matches on the current page and lists cached
     * rows for this book whose fulltext_cache contains the lowercased query. Column 3 of a row is
     * read as a chapter index and column 4 as the cached text.
     */
    public ArrayList<FulltextSearchResult> fulltextSearch(String q) {
        ArrayList<FulltextSearchResult> results = new ArrayList<FulltextSearchResult>();
        if (q != null && q.length() != 0) {
            // highlight matches in current page
            currentPage.findAll(q);
            Cursor c = DBSearchCache.getReadableDatabase().rawQuery("SELECT * FROM cache WHERE department_id="+currentBook.getDepartmentID()+" AND book_id="+currentBook.getID()+" AND fulltext_cache LIKE ?", new String[]{"%" + q.toLowerCase() + "%"});
            if(c!=null && c.getCount() > 0){
                c.moveToFirst();
                while (!c.isAfterLast()){
                    // Rows whose chapter index is negative or beyond the chapter list are skipped.
                    if (c.getInt(3)>=0 && currentBook.getChapters().size() > c.getInt(3)) {
                        Spanned str = null;
                        int lowerQIndex = c.getString(4).toLowerCase().indexOf(q.toLowerCase());
                        // If the LIKE matched but the lowercased indexOf() finds nothing, the
                        // result is still added with a null snippet.
                        if (lowerQIndex > - 1) {
                            // extract substring
                            int startIndex = lowerQIndex - 100;
                            if (startIndex < 0) startIndex = 0;
                            int endIndex = lowerQIndex + Math.max(30, q.length());
                            if (endIndex > c.getString(4).length()) endIndex = c.getString(4).length();
                            String substring = c.getString(4).substring(startIndex, endIndex);

                            // decorate substring
                            str = Html.fromHtml(substring.replaceAll("(?i)" + Pattern.quote(q), Matcher.quoteReplacement("<b>"+q+"</b>")));
                        }
                        results.add(new FulltextSearchResult(currentBook.getChapters().get(c.getInt(3)), str));
                    }
                    c.moveToNext();
                }
            }
            if (c != null) c.close();
        } else currentPage.clearMatches();
        return results;
    }
    /**
     * One search hit: the chapter to jump to and a bold-marked snippet, which may be null.
     */
    public class FulltextSearchResult {
        public Chapter chapter;
        public Spanned foundText;
        public FulltextSearchResult(Chapter chapter, Spanned foundText) {
            this.chapter = chapter;
            this.foundText = foundText;
        }
    }


    /**
     * Stores the query so the end of the next slide animation can highlight it on the page that
     * was slid to.
     */
    public void prepareTextHilight(final String q) {
        textToBeHilighted = q;
    }

    /**
     * Touch handler sliding between pages
     */

    class Slider implements View.OnTouchListener {
        /**
         * Edge zone in dp where a touch starts a page slide; the constructor converts it to
         * pixels, so density 2 gives 30 px.
         */
        private int slideBorderWidth = 15;
        /**
         * windowWidth stays 0 until alignPages() or onSizeChanged() reads the display.
         * windowHeight holds the MATCH_PARENT constant and is used directly as the layout height.
         */
        private int windowWidth = 0, windowHeight = 0;
        private boolean slideInProgress = false;
        /**
         * LEFT_DIRECTION means the pages move left to reveal the right neighbour (the next
         * chapter); RIGHT_DIRECTION reveals the left one.
         */
        private int direction = 0;
        /**
         * Set by slideTo() so finishSlide() completes the slide even though no finger released
         * near an edge; reset at the end of finishSlide().
         */
        private boolean forceSlide = false;
        /**
         * Updated on every move event, so each move shifts the pages only by the distance since
         * the previous event.
         */
        private int startTouchX = 0, startTouchY = 0;
        /**
         * Flags set during slideTo() and handled when the slide animation ends, so the layout is
         * not changed while pages are still moving.
         */
        public boolean requestPagesAlign = false;
        public boolean requestChaptersReload = false;
        public long touchDownTimestamp = 0;
        public final int LEFT_DIRECTION = 0;
        public final int RIGHT_DIRECTION = 1;
        SlideAnimation currentPageAnimation,neighbourPageAnimation;
        BookPage slidingNeighbour;

        /**
         * The dp value is scaled to pixels here. requestDisallowInterceptTouchEvent(true) runs on
         * the outer BookBrowser and asks its parents not to take its touch events.
         */
        public Slider() {
            // convert dp to pixels
            slideBorderWidth = (int) (slideBorderWidth * getResources().getDisplayMetrics().density);
            requestDisallowInterceptTouchEvent(true);
        }
        /**
         * For PDF and new-HTML5 books it returns false so their own views handle touches.
         * Otherwise down records the start point, move drags the current page and the neighbour
         * chosen by direction by the same delta, and up finishes a slide if one is active. With
         * true returned, the events are consumed.
         */
        public boolean onTouch(View v, MotionEvent event) {
            if (currentBook.getType() == Book.TYPE_PDF_PORTRAIT || currentBook.getType() == Book.TYPE_CCPDF || currentBook.getType() == Book.TYPE_PDF_LANDSCAPE || currentBook.getType() == Book.TYPE_PDF_BOTH || currentBook.getType() == Book.TYPE_HTML5_NEW_BOTH || (currentBook!=null && (currentBook.getType() == Book.TYPE_HTML5_NEW_LANDSCAPE || currentBook.getType() == Book.TYPE_HTML5_NEW_PORTRAIT))) return false;        // we do not modify default button and other views behaviour if in PDF

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startTouchX = (int) event.getRawX();
                    startTouchY = (int) event.getRawY();
                    touchDownTimestamp = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    slidingNeighbour = null;
                    if (slideInProgress) {
                        slideInProgress = false;
                        finishSlide();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (currentPage != null) {
                        BookPage slidePage = null;
                        if (direction == LEFT_DIRECTION) {
                            slidePage = currentPage.getRightNeighbour();
                        } else if (direction == RIGHT_DIRECTION) {
                            slidePage = currentPage.getLeftNeighbour();
                        }
                        if (slidePage != null) {
                            // Both pages move together. A finger going from x 300 to 280 shifts
                            // each by -20 px, keeping the neighbour flush against the current
                            // page.
                            currentPage.setX(currentPage.getX() + (int) event.getRawX() - startTouchX);
                            slidePage.setX(slidePage.getX() + (int) event.getRawX() - startTouchX);

                            startTouchX = (int) event.getRawX();
                            startTouchY = (int) event.getRawY();
                        }
                    }
                    break;
            }
            return true;
        }
        /**
         * Decides from onInterceptTouchEvent() whether to take a gesture. Only a down event, or
         * any event while a slide is active, within slideBorderWidth of the left edge (reveal
         * previous) or right edge (reveal next) starts or keeps a slide. With width 1080 and a 30
         * px zone, x < 30 or x > 1050 qualifies.
         */
        public boolean onTouchCheck(MotionEvent event) {
            // Disable slider for PDF & animation views
            if (currentBook.getType() == Book.TYPE_PDF_PORTRAIT || currentBook.getType() == Book.TYPE_CCPDF || currentBook.getType() == Book.TYPE_PDF_LANDSCAPE || currentBook.getType() == Book.TYPE_PDF_BOTH || currentBook.getType() == Book.TYPE_HTML5_NEW_BOTH || (currentBook!=null && (currentBook.getType() == Book.TYPE_HTML5_NEW_LANDSCAPE || currentBook.getType() == Book.TYPE_HTML5_NEW_PORTRAIT))) return false;
            if (slideInProgress || event.getAction() == MotionEvent.ACTION_DOWN) {
                // Start sliding when touching near the screen edges
                if (event.getRawX() < slideBorderWidth) {
                    direction = RIGHT_DIRECTION;
                    slideInProgress = true;
                    return true;
                } else if (event.getRawX() > windowWidth - slideBorderWidth) {
                    direction = LEFT_DIRECTION;
                    slideInProgress = true;
                    return true;
                }
            }
            return false;
        }
        /**
         * Slides to an arbitrary chapter, usually chosen from the chapter slider. Pages are first
         * moved from one end of the chain to the other so the window fits the target. The
         * neighbour on the slide side then receives the target chapter if it doesn't already hold
         * it.
         */
        public void slideTo(Chapter chap) {
            BookPage slidePage = null;
            if (currentPage.getChapter().getPageNumber() < chap.getPageNumber()) {
                slidePage = currentPage.getRightNeighbour();
                direction = LEFT_DIRECTION;

                // Move surplus right neighbours to the left side for reuse
                int rightCount = currentPage.getRightNeighboursCount();
                // Number of chapters after the target. While the right neighbours minus one exceed
                // it, the last right neighbour is moved to the left end. In a 10-chapter book,
                // target 9 gives 0, so with 2 right neighbours one is moved and the loop stops at
                // 1.
                int  targetLoadedRightWindow = (currentBook.getChapters().size()-chap.getPageNumber()-1);
                while (rightCount-1 > targetLoadedRightWindow) {
                    // Move the last right neighbour to left
                    BookPage rightMost = currentPage.getLastRightNeighbour(false);
                    rightMost.setLeftNeighbour(null, true);
                    rightMost.setRightNeighbour(currentPage.getFirstLeftNeighbour(true), true);

                    // Next iteration
                    requestPagesAlign = true;        // re-arrange all the changes in pages (views)
                    --rightCount;
                }
            } else if (currentPage.getChapter().getPageNumber() > chap.getPageNumber()) {
                slidePage = currentPage.getLeftNeighbour();
                direction = RIGHT_DIRECTION;

                // Move surplus left neighbours to the right side for reuse
                int leftCount = currentPage.getLeftNeighboursCount();
                // Number of chapters before the target; the mirror of the right-side case, moving
                // left-end pages to the right end.
                int  targetLoadedLeftWindow = chap.getPageNumber();
                while (leftCount-1 > targetLoadedLeftWindow) {
                    // Move the first left neighbour to right
                    BookPage leftMost = currentPage.getFirstLeftNeighbour(false);
                    leftMost.setRightNeighbour(null, true);
                    leftMost.setLeftNeighbour(currentPage.getLastRightNeighbour(true), true);

                    // Next iteration
                    requestPagesAlign = true;		// re-arrange all the changes in pages (views)
                    --leftCount;
                }
            } else return;

            forceSlide = true;		// slide regardless of the touch position

            // Re-assign pages to chapters (need to reload after re-assign)
            if (slidePage.getChapter() != chap) {
                reAssignChapters(slidePage, chap);
                slidePage.reloadChapter();
                requestChaptersReload = true;	// reload all chapters in children because all of them are assigned to old chapters
                finishSlide();
            } else finishSlide();
        }

        /**
         * Called when new window size is set up
         */
        public void onSizeChanged() {
            // The width comes from the default display, not from this view's measured size.
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            windowWidth = display.getWidth();
            windowHeight = LayoutParams.MATCH_PARENT;
            alignPages();
        }
        /**
         * Sizes each page to the window and parks the current page's neighbours just off screen.
         * Every right neighbour sits at +windowWidth and every left one at -windowWidth, stacked
         * on one spot each side. The current page's x is left as it is.
         */
        public void alignPages() {
            if (windowWidth == 0 || windowHeight == 0) {
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                windowWidth = display.getWidth();
                windowHeight = LayoutParams.MATCH_PARENT;
            }
            if (currentPage != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)currentPage.getLayoutParams();
                layoutParams.width = windowWidth;
                layoutParams.height = windowHeight;
                currentPage.setLayoutParams(layoutParams);
                BookPage tPageIter;

                tPageIter = currentPage.getRightNeighbour();
                while (tPageIter != null) {
                    layoutParams = (RelativeLayout.LayoutParams)tPageIter.getLayoutParams();
                    layoutParams.width = windowWidth;
                    layoutParams.height = windowHeight;
                    tPageIter.setLayoutParams(layoutParams);
                    tPageIter.setX(windowWidth);
                    tPageIter = tPageIter.getRightNeighbour();
                }
                tPageIter = currentPage.getLeftNeighbour();
                while (tPageIter != null) {
                    layoutParams = (RelativeLayout.LayoutParams)tPageIter.getLayoutParams();
                    layoutParams.width = windowWidth;
                    layoutParams.height = windowHeight;
                    tPageIter.setLayoutParams(layoutParams);
                    tPageIter.setX(-windowWidth);
                    tPageIter = tPageIter.getLeftNeighbour();
                }
            }
        }
        /**
         * Ends a slide by animating either to the neighbour or back to the current page. When the
         * slide commits, currentPage switches and, if needed, the far end of the chain is recycled
         * to the other side. The neighbour animation object is created even when there is no
         * neighbour, but animations start only when there is one.
         */
        public void finishSlide() {
            if (currentPage != null) {
                if (currentPageAnimation != null) currentPageAnimation.finishAnimation();
                if (neighbourPageAnimation != null) neighbourPageAnimation.finishAnimation();
                currentPageAnimation = new SlideAnimation(currentPage);
                neighbourPageAnimation = null;

                BookPage slidePage = null;
                boolean animateNeighbour;
                if (direction == LEFT_DIRECTION) {			// slide to right neighbour
                    slidePage = currentPage.getRightNeighbour();

                    neighbourPageAnimation = new SlideAnimation(slidePage);
                    if (slidePage == null) animateNeighbour = false;
                    else if (startTouchX >= windowWidth-windowWidth/20 && !forceSlide) {
                        currentPageAnimation.setType(SlideAnimation.SLIDE_IN_RIGHT);
                        neighbourPageAnimation.setType(SlideAnimation.SLIDE_OUT_RIGHT);
                        animateNeighbour = false;
                    }
                    else {
                        currentPageAnimation.setType(SlideAnimation.SLIDE_OUT_LEFT);
                        neighbourPageAnimation.setType(SlideAnimation.SLIDE_IN_LEFT);
                        animateNeighbour = true;
                    }
                } else {							// slide to left neighbour
                    slidePage = currentPage.getLeftNeighbour();
                    neighbourPageAnimation = new SlideAnimation(slidePage);
                    if (slidePage == null) {
                        animateNeighbour = false;
                    } else {
                        // Mirror test for a backward slide: releasing within the first 1/20 of the
                        // width (x at most 54 on 1080) snaps back.
                        if (startTouchX <= windowWidth / 20 && !forceSlide) {
                            currentPageAnimation.setType(SlideAnimation.SLIDE_IN_LEFT);
                            neighbourPageAnimation.setType(SlideAnimation.SLIDE_OUT_LEFT);
                            animateNeighbour = false;
                        }
                        else {
                            currentPageAnimation.setType(SlideAnimation.SLIDE_OUT_RIGHT);
                            neighbourPageAnimation.setType(SlideAnimation.SLIDE_IN_RIGHT);
                            animateNeighbour = true;
                        }
                    }
                }

                if (slidePage != null) {
                    currentPageAnimation.startAnimation();
                    neighbourPageAnimation.startAnimation();

                    if (animateNeighbour) {
                        // Runs with the old page still current, so its search matches can be
                        // cleared before the switch.
                        onSlideToBeProcessed(slidePage, currentPage);
                        currentPage = slidePage;
                        // Page has been switched, move the farthest page to the other side

                        int currentIndex = currentPage.getChapter().getPageNumber();
                        BookPage rightMostNeighbour = currentPage.getLastRightNeighbour(false);
                        BookPage leftMostNeighbour = currentPage.getFirstLeftNeighbour(false);

                        int leftMostIndex, rightMostIndex;
                        // When one side of the new current page has no neighbour, the current page
                        // stands in as that end, with its own chapter index.
                        if (leftMostNeighbour != null) leftMostIndex = leftMostNeighbour.getChapter().getPageNumber();
                        else {
                            leftMostNeighbour = currentPage;
                            leftMostIndex = currentIndex;
                        }
                        if (rightMostNeighbour != null) rightMostIndex = rightMostNeighbour.getChapter().getPageNumber();
                        else {
                            rightMostNeighbour = currentPage;
                            rightMostIndex = currentIndex;
                        }

                        if (direction == LEFT_DIRECTION) {
                            // Recycles a page after a forward slide. This happens when the current
                            // page is more than sliderRadius chapters past the leftmost and the
                            // book has chapters beyond the rightmost. The leftmost page then moves
                            // to the far right and takes the next chapter. With pages 3..6, a
                            // radius of 1 and a move from 4 to 5, the page that held 3 is given
                            // chapter 7.
                            if ((currentIndex-leftMostIndex)>sliderRadius && rightMostIndex < currentBook.getChapters().size()-1) {
                                leftMostNeighbour.setRightNeighbour(null, true);
                                leftMostNeighbour.setLeftNeighbour(rightMostNeighbour, true);
                                leftMostNeighbour.setX(windowWidth);
                                // The recycled page only gets its chapter here; the content is
                                // reloaded through neighbourToBeLoaded after the animation ends.
                                leftMostNeighbour.setChapter(currentBook.getChapters().get(rightMostIndex+1));
                                neighbourToBeLoaded = leftMostNeighbour;
                            } else neighbourToBeLoaded = null;

                        } else {
                            // Mirror of the forward case. With pages 3..6, radius 1 and a move
                            // from 5 to 4, 6-4 = 2 > 1 and 3 > 0, so the page that held 6 moves to
                            // the far left and gets chapter 2.
                            if ((rightMostIndex-currentIndex)>sliderRadius && leftMostIndex > 0) {
                                rightMostNeighbour.setLeftNeighbour(null, true);
                                rightMostNeighbour.setRightNeighbour(leftMostNeighbour, true);
                                rightMostNeighbour.setChapter(currentBook.getChapters().get(leftMostIndex-1));
                                rightMostNeighbour.setX(-windowWidth);
                                neighbourToBeLoaded = rightMostNeighbour;
                            } else neighbourToBeLoaded = null;

                        }
                    }

                }
            }
            // Reset even when there was no current page or neighbour, so a later touch slide is
            // not forced.
            forceSlide = false;
        }
        /**
         * Bookkeeping before a page becomes current. lastChapter is recomputed as the list
         * position of the page's chapter, found by identity, and ends at the list size if the
         * chapter is absent. Tools are then deactivated on the page and in the activity, which is
         * cast to Publi.
         */
        private void onSlideToBeProcessed(BookPage page, BookPage lastPage) {
            lastPage.clearMatches();        // remove old matches
            page.deactivateTools();			// remove tools
            currentBook.lastChapter = 0;
            Iterator<Chapter> iterator = currentBook.getChapters().iterator();
            while (iterator.hasNext() && iterator.next() != page.getChapter()) {
                currentBook.lastChapter++;
            }

            chapterSlider.scrollTo(page.getChapter().getPageNumber());

            // deactivate tools in the activity
            ((Publi)getContext()).deactivateTools();
        }

        /**
         * Moves one view horizontally to a fixed target with a 400 ms decelerating ObjectAnimator
         * on translationX, starting from the view's current x.
         */
        private class SlideAnimation {
            // animation
            public static final int SLIDE_IN_LEFT = 0;
            public static final int SLIDE_IN_RIGHT = 1;
            public static final int SLIDE_OUT_LEFT = 2;
            public static final int SLIDE_OUT_RIGHT = 3;
            private int animationType = SLIDE_IN_LEFT;
            private View view = null;
            private int toX = 0;
            private ValueAnimator animation;
            public SlideAnimation(View v) {
                this.view = v;
            }
            public void setType(int type) {
                this.animationType = type;
            }
            /**
             * Targets are 0 for either slide-in, -windowWidth for SLIDE_OUT_LEFT and +windowWidth
             * for SLIDE_OUT_RIGHT.
             */
            public void startAnimation() {
                switch (animationType) {
                    case SLIDE_IN_RIGHT:
                        toX = 0;
                        break;
                    case SLIDE_OUT_LEFT:
                        toX = -windowWidth;
                        break;
                    case SLIDE_IN_LEFT:
                        toX = 0;
                        break;
                    case SLIDE_OUT_RIGHT:
                        toX = windowWidth;
                        break;
                    default:
                        toX = 0;
                        break;
                }

                animation = ObjectAnimator.ofFloat(view, "translationX", view.getX(), toX);
                animation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    // Both pages' animations share these flags. The first to end performs the
                    // deferred work and resets the flags, so the second finds nothing left to do.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (requestPagesAlign) {		// NECESSARY TO RE-ARRANGE ALL THE CHANGES IN PAGES
                            requestPagesAlign = false;
                            alignPages();
                        }
                        if (requestChaptersReload) {		// RELOAD CHAPTERS & PREPARE NEW
                            requestChaptersReload = false;
                            reloadChapters(false);
                        }
                        if (neighbourToBeLoaded != null) {
                            neighbourToBeLoaded.reloadChapter();
                            neighbourToBeLoaded = null;
                        }

                        if (!textToBeHilighted.equals("")) {
                            // hilight search query on the right place
                            currentPage.findAll(textToBeHilighted);
                            textToBeHilighted = "";
                        }

                    }
                });

                animation.setInterpolator(new DecelerateInterpolator());
                animation.setDuration(400);
                animation.start();
            }
            /**
             * ValueAnimator.end() jumps to the final value and fires onAnimationEnd(), so the
             * previous slide's deferred work runs before a new slide starts.
             */
            public void finishAnimation() {
                if (animation != null && animation.isRunning()) animation.end();
            }
        }
    }

    /**
     * PDF chapters (pages) adapter
     */
    public class PDFChaptersAdapter extends RecyclerView.Adapter<PDFChaptersAdapter.ChapterViewHolder> {
        /**
         * Owned by this adapter once attached. clearContent() destroys it and sets it to null,
         * after which the adapter reports zero items and binds nothing.
         */
        public PDFCore core;

        public PDFChaptersAdapter(PDFCore core) {
            this.core = core;
        }


        @Override
        public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chapter_slider_pdf_item, parent, false);
            return new ChapterViewHolder(view);
        }
        /**
         * Binds a thumbnail and page label. Any thumbnail task still stored in the recycled item's
         * tag is cancelled first, so an old page's image cannot land in a reused view.
         */
        @Override
        public void onBindViewHolder(final ChapterViewHolder holder, final int position) {
            if (currentBook == null || core == null) return;

            // cancel previously called async task
            if (holder.itemView.getTag() != null && holder.itemView.getTag() instanceof AsyncTask) {
                ((AsyncTask)holder.itemView.getTag()).cancel(true);
            }

            // Set page number
            final TextView numberView = (TextView) holder.itemView.findViewById(R.id.chapter_slider_item_number);
            final ImageView mainImage = (ImageView) holder.itemView.findViewById(R.id.chapter_slider_item_image);
            // Starts an asynchronous thumbnail render at size 240 straight into the item's image
            // view; the listener does nothing extra.
            AsyncTask task = core.setThumbnail(position, 240, mainImage, new PDFCore.ThumbnailListener() {
                @Override
                public void onThumbnailSet(ImageView view, int page, int rev) {
                }
            });
            holder.itemView.setTag(task);         // kept to cancel the task when the holder is rebound

            // Labels are 1-based page numbers, or the book's own numbering for ccPDF. A negative
            // value from that mapping hides the label, and so does the resource flag being off.
            int pageNumber = position+1;
            if (currentBook.getType() == Book.TYPE_CCPDF) {
                pageNumber = currentBook.getCCPageNumber(position);
            }
            if (getContext().getResources().getBoolean(R.bool.pdf_chapter_slider_show_page_numbers) && pageNumber > -1) {
                numberView.setText(String.valueOf(pageNumber));
                ((RelativeLayout.LayoutParams)numberView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                numberView.requestLayout();
                numberView.setVisibility(View.VISIBLE);
            } else numberView.setVisibility(View.GONE);

            // Set click listeners, if holderview changes...
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps the reader to the tapped page; the position captured at bind time is
                    // used.
                    pdfReaderView.setDisplayedViewIndex(position);
                }
            });
        }
        @Override
        public int getItemCount() {
            // Zero once the core has been released, so a strip refreshed after clearContent()
            // shows nothing.
            return core != null ? core.countPages() : 0;
        }

        public class ChapterViewHolder extends RecyclerView.ViewHolder {
            public TextView txtView;

            public ChapterViewHolder(View itemView) {
                super(itemView);
            }
        }


    }
}
