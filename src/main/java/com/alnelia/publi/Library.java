/*
 * Manages one department's book shelf: it loads books from a cached feed plus local book folders,
 * refreshes that feed from the server, filters and orders the books for the current section,
 * category and search key, and hands the result to a RecyclerView adapter. The constructor sets up
 * storage, runs a one-time migration, loads the cached feed, starts a server refresh and builds
 * the grid. Every data path ends in loadBooks, which rebuilds the books list and then calls
 * refreshBooksInLibrary to recompute what is shown. Downloads run one at a time through a queue,
 * and a trash bar accepts dragged books for deletion.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the drag listener of the trash bar, so a book dropped there goes through onDrag.
 */
public class Library implements View.OnDragListener {

    /**
     * Negative IDs are pseudo categories matched by flags on the book rather than by its category
     * list; CATEGORY_ALL disables category filtering.
     */
    public static final int CATEGORY_DEMOS = -1;
    public static final int CATEGORY_FOR_FREE = -2;
    public static final int CATEGORY_PAID = -3;
    public static final int CATEGORY_ALL = 0;

    /**
     * External per-department folder holding book folders; the feed and book settings live under
     * internalDirectory instead.
     */
    protected File departmentDirectory;
    private File internalDirectory;
    private int departmentID;
    private Publi activity;
    private LinearLayout trashBar;
    private ArrayList<Book> books;
    private LibraryAdapter booksAdapter;
    /**
     * The fields from here to bookOrderChanged hold per-instance state, while the static fields
     * further down are shared by every Library in the process.
     */
    protected AsyncTask<Void, Book, Void> refreshTask;

    /**
     * The head of this list is the download in progress; later entries wait until popDownloadQueue
     * starts them.
     */
    private ArrayList<Book> downloadQueue;
    /**
     * Section 0 or 1; it selects which filter rule refreshBooksInLibrary applies and whether
     * manual ordering is used.
     */
    private int librarySection = 0;
    /**
     * Passed to Publi.filterBookByNameAndTags on every refresh; set by searchBooksByKey.
     */
    private String booksFilterKey = "";
    private SQLiteOpenHelper DBSearchCache;
    private boolean libraryReloaded = false;

    /**
     * Set while the publications request is in flight, so further updateBooks calls return at once
     * instead of sending a second request.
     */
    private boolean bookRefreshInProgress = false;
    private boolean bookRefreshRequested = false;
    private boolean bookOrderChanged = false;

    private RecyclerView booksContainer;

    /**
     * Order matters: storage must exist before the migration and loading, and loadBooks runs
     * before the adapter exists, so its refresh does not reach the screen.
     */
    public Library(Publi activity, int departmentID, SQLiteOpenHelper DBSearchCache) {

        this.activity = activity;
        this.departmentID = departmentID;
        this.DBSearchCache = DBSearchCache;
        this.books = new ArrayList<Book>();
        downloadQueue = new ArrayList<Book>();

        // Both directories are created here because the migration below reads and writes them.
        assignStorage();

        migrateOldDirectoryStructureIfNeeded();

        // Loads the cached feed only, without linking demo books to full books.
        loadBooks(false, false);
        // On the first call in the process initiallyLoaded is false, so this sends the server
        // request even without a network.
        updateBooks(false, false);

        trashBar = activity.findViewById(R.id.library_trashbar);
        trashBar.setOnDragListener(this);

        //HIDE TEST SECTION
        if (!Publi.IS_TESTING) {
            activity.findViewById(R.id.testBook).setVisibility(View.GONE);
        }

        //BOTTOM_BAR
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Static, so the width is shared with calcPixelSize and with any other Library instance.
        screenWidth = display.getWidth();
        screenDensity = activity.getResources().getDisplayMetrics().density;

        booksPerShelf = 5;
        // mutate gives this view its own drawable state, so the alpha change does not alter other
        // users of the same background resource.
        Drawable background = activity.findViewById(R.id.library_bottom_bar).getBackground().mutate(); // get drawable and call mutate
        // 204 of 255 makes the bar about 80% opaque.
        background.setAlpha(204); // change alpha
        activity.findViewById(R.id.library_bottom_bar).setBackground(background); //set background

        //SMALL LOGOS in LANDSCAPE MODE
        if (!Helper.isTablet2(activity)) {
            // Set before calcPixelSize and the layout manager below, both of which read
            // booksPerShelf.
            booksPerShelf = 4;
            visibleShelves = false;
            getActivity().findViewById(R.id.library_logos_container).setVisibility(View.GONE);

        }
        // Runs only once per process, because calcPixelSize returns early once bookWidth is
        // non-zero.
        calcPixelSize(activity.findViewById(R.id.about).getRootView());

        // initialize the RecyclerView and associated Adapter
        booksContainer = activity.findViewById(R.id.library_books_container);
        // One grid column per shelf slot, so the column count follows booksPerShelf (5 or 4).
        booksContainer.setLayoutManager(new StaggeredGridLayoutManager(booksPerShelf, StaggeredGridLayoutManager.VERTICAL));
        booksContainer.addItemDecoration(new LibraryBookOffsetDecorator(activity, R.drawable.library_shelf, 2));
        booksAdapter = new LibraryAdapter(booksContainer, this, activity.getLayoutInflater());
        booksContainer.setAdapter(booksAdapter);
        // the books loaded above came before the adapter: the cached feed shows now, also offline
        refreshBooksInLibrary();

        // this listens for a user initiated refresh request
        swipeContainer = activity.findViewById(R.id.library_pull_down_to_refresh_container);
        // A pull-down refresh sends the server request and hides the spinner at once; the separate
        // reload animation in updateBooks shows progress instead.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateBooks(false, false);
                swipeContainer.setRefreshing(false);
            }
        });

        // Color scheme of the little loading icon when the library refreshes(w/ swipe to refresh | pull to refresh) happen
        swipeContainer.setColorSchemeResources(R.color.library_swipe_refresh_icon);
    }

    /*
     Moves the feed, book settings and book content files from the old directory layout
     into the current one. Only needs to run once.
     */
    private void migrateOldDirectoryStructureIfNeeded() {
        try {
            // The stored flag is a string; Boolean.valueOf returns false for null or anything but
            // "true", so the migration runs until the flag is saved.
            String migrate = Publi.activity.data2DB.load("directory_structure_migrated");

            if (Publi.activity != null && !Boolean.valueOf(migrate)) {

                try {
                    File fileJSON16 = new File(departmentDirectory, "feed.json");
                    File fileJSON17 = new File(internalDirectory, "feed.json");
                    // The feed is moved only if the new location has none, so an existing newer
                    // feed is never overwritten.
                    if(fileJSON16.exists() && !fileJSON17.exists()) {
                        moveFileToDir(fileJSON16, internalDirectory);
                    }

                    // read the stored feed.json and pull out the data for each book
                    InputStream is = new FileInputStream(fileJSON17);
                    // Reads the whole file in one go, sized by available(), then parses it as
                    // UTF-8 JSON.
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();

                    JSONObject data = new JSONObject(new String(buffer, "UTF-8"));
                    if (data.getString("status") != null && data.getString("status").equals("ok")) {
                        JSONArray json = data.optJSONArray("data");
                        if (json != null) {
                            for (int i = 0; i < json.length(); i++) {
                                try {
                                    // get book ID number
                                    JSONObject bookJSON = json.optJSONObject(i);
                                    int json_bookID = bookJSON.optInt("id");
                                    // Old layout: department/<id>/settings.xml and book-<id>.pdf;
                                    // settings move to internal/files/<id>, while the content file
                                    // is renamed in place.
                                    File bookDir16 = new File(departmentDirectory, Integer.valueOf(json_bookID).toString());
                                    File bookFile16 = new File(bookDir16, "book-" + json_bookID + ".pdf");
                                    File bookSettings16 = new File(bookDir16, "settings.xml");
                                    File bookDir17 = new File(internalDirectory, json_bookID + "");
                                    bookDir17.mkdirs();
                                    File bookSettings17 = new File(bookDir17, "settings.xml");
                                    // Same rule as the feed: settings move only when the target
                                    // has none.
                                    if(bookSettings16.exists() && !bookSettings17.exists()) {
                                        moveFileToDir(bookSettings16, bookDir17);
                                    }

                                    // Renamed inside the old book folder to the name
                                    // Book.getContentFileName gives for this ID.
                                    if(bookFile16.exists()) {
                                        bookFile16.renameTo(new File(bookDir16, Book.getContentFileName(json_bookID)));
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {
        } finally {
            // Runs in finally, so the flag is saved even when the migration throws, and the
            // migration is not tried again.
            Publi.activity.data2DB.save("directory_structure_migrated", String.valueOf(true));
        }
    }

    /**
     * Copies srcFile16 into dstDir17 under the same name, replacing any file already there, and
     * deletes the source only after the copy returned without throwing.
     */
    private void moveFileToDir(File srcFile16, File dstDir17) throws IOException {
        File dstFile17 = new File(dstDir17, srcFile16.getName());
        FileChannel outputChannel = null, inputChannel = null;
        try {
            outputChannel = new FileOutputStream(dstFile17).getChannel();
            inputChannel = new FileInputStream(srcFile16).getChannel();
            // transferTo copies from offset 0 for the whole source size into the output channel.
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            inputChannel.close();

            srcFile16.delete();
        } finally {
            if (inputChannel != null) inputChannel.close();
            if (outputChannel != null) outputChannel.close();
        }
    }



    /**
     * Layout metrics shared across instances and read when sizing book views.
     */
    static float screenDensity;
    static int screenWidth;

    static int bookWidth;
    static int bookHeight;
    static int booksPerShelf = 5;
    static int libraryShelfSidePadding;
    static int minShelves = 4;
    static Boolean visibleShelves = true;

    /**
     * Static, so only the first updateBooks call of the process skips the offline check.
     */
    private static boolean initiallyLoaded = false;

    /**
     * Splits the screen width, minus padding on both sides, evenly across booksPerShelf and gives
     * covers a 4:3 height.
     */
    void calcPixelSize(View view) {
        // Already computed, so later calls (such as from a new instance) keep the first values.
        if (bookWidth != 0) return;

        if (Helper.isTablet2(activity)) {
            libraryShelfSidePadding = Helper.dpToPx(30, view);
        } else {
            libraryShelfSidePadding = Helper.dpToPx(10, view);
        }
        // Example: screenWidth 1080, padding 60 px, 5 books per shelf gives (1080 - 120) / 5 = 192
        // px.
        bookWidth = (screenWidth - libraryShelfSidePadding * 2) / booksPerShelf;
        // Continuing the example: 192 * 1.333 = 255.936, truncated to 255 px.
        bookHeight = (int) (((double) bookWidth) * 1.333);
    }


    public ArrayList<Book> getBooks() {
        return this.books;
    }

    /**
     * ID 0 returns null without searching; otherwise the first book with a matching ID, or null.
     */
    public Book getBookByID(int id) {
        if (id == 0) //empty book
            return null;
        for (Book b : books)
            if (b.getID() == id)
                return b;
        return null;
    }

    /**
     * Returns the first book whose demoPublicationId equals the demo's ID, or null.
     */
    public Book getFullForBookDemo(Book demoBook) {
        for (Book book : books) {
            if (book.demoPublicationId == demoBook.getID())
                return book;
        }
        return null;
    }

    /**
     * Returns the first book whose ID equals this book's demoPublicationId, or null.
     */
    public Book getDemoForFullBook(Book book) {
        for (Book demoBook : books) {
            if (demoBook.ID == book.demoPublicationId)
                return demoBook;
        }
        return null;
    }

    /**
     * Shorthand that keeps the current thumbnails.
     */
    public final void updateBooks(boolean onBackground, boolean orientationChange) {
        updateBooks(onBackground, orientationChange, false);
    }

    /**
     * Static flags shared by all instances; interruptedDownloadsReset makes the state reset in
     * refreshBooksInLibrary happen once per process.
     */
    private static boolean interruptedDownloadsReset = false;
    private static boolean booksInitiallyUpdated = false;

    /**
     * Reloads the book list: offline after the first load it shows a message and reloads the
     * cached feed; otherwise it requests the publications feed, caches it and reloads from the
     * cache.
     */
    public final void updateBooks(boolean onBackground, boolean orientationChange, boolean forceThumbnailsReload) {
        activity.onLoginChanged();

        // A request is already pending; its callback will reload the books.
        if (bookRefreshInProgress) {
            return;
        }

        //Network check
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
        // Offline, but only after the first call; background and orientation-change calls stay
        // silent and do not reload.
        if (initiallyLoaded && !isConnected) {
            if (!onBackground && !orientationChange) {
                Toast.makeText(activity, R.string.err_no_net, Toast.LENGTH_LONG).show();
                loadBooks(false, false);
            }
        } else {
            // In demo mode no request is made, though initiallyLoaded is still set below.
            if (!Publi.IS_DEMO) {
                activity.loadClientSettings();

                if (!onBackground) {
                    activity.findViewById(R.id.library_reload_animation).setVisibility(View.VISIBLE);
                    final InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                }

                //get json
                bookRefreshInProgress = true;
                // The callback clears the in-progress flag first so a new refresh can start even
                // if later steps fail.
                API.request("/api/publications", new URLData.JSONResponse() {
                    @Override
                    public void onResult(JSONObject data) {
                        bookRefreshInProgress = false;
                        // An invalid token logs the user out, but the books are still reloaded
                        // below from the cached feed.
                        if (API.isTokenInvalid(data))
                            Publi.tokenLogout();
                        else {
                            if (data != null) {
                                try {
                                    // The response is written to feed.json before loadBooks,
                                    // because loadBooks reads the books only from this file.
                                    // Written beside the cached feed, which only a whole feed replaces.
                                    File fresh = new File(internalDirectory, "feed.json.part");
                                    // Written to feed.json.part and then renamed, so a failed
                                    // write leaves the previous feed.json in place; the
                                    // IOException is swallowed and loading continues with the old
                                    // cache.
                                    FileWriter file = new FileWriter(fresh);
                                    try {
                                        file.write(data.toString());
                                        file.flush();
                                    } finally {
                                        file.close();
                                    }
                                    fresh.renameTo(new File(internalDirectory, "feed.json"));
                                } catch (IOException e) {
                                }

                                activity.onLoginChanged();
                            }
                        }
                        // Runs for every response, including null data and a logout, and links
                        // demo books to full books.
                        loadBooks(forceThumbnailsReload, true);

                        Publi.activity.loadDBCategories();
                        Publi.activity.manageTopButtons(true);

                        //turn off reload animation
                        if (!onBackground) {
                            final View animationIconView = activity.findViewById(R.id.library_reload_animation);
                            animationIconView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
        // Set after either branch, so from the second call on the offline check applies.
        initiallyLoaded = true;
    }

    SwipeRefreshLayout swipeContainer;

    /**
     * Builds the external department folder and the internal files folder, creating them if
     * needed; called again before loading and refreshing so the paths exist.
     */
    private void assignStorage() {
        departmentDirectory = new File(new File(activity.getExternalFilesDir(null), "departments"), String.valueOf(departmentID));
        departmentDirectory.mkdirs();

        internalDirectory = new File(activity.getFilesDir(), "files");
        internalDirectory.mkdirs();
    }

    /**
     * Rebuilds the shown list: resets interrupted states once, sorts, then keeps the books that
     * pass the section, search, category and device filters, with each ID at most once, and passes
     * them to the adapter.
     */
    private void refreshBooksInLibrary() {

        //Initially after start (if it was in activity was suspended) change state for downloading and unziping books
        if (!interruptedDownloadsReset) {
            // Books left in state 3 go back to the state saved before their download; this happens
            // once per process because the flag is static.
            for (Book b : this.books) {
                if (b.getState() == 3) {
                    b.setState(b.preDownloadState);
                }
            }
            interruptedDownloadsReset = true;
        }

        // Sorted before scanning, since the comparator's result depends on alteredOrder, which the
        // loop below may turn on.
        sortBooks();
        assignStorage();

        //check if the user had repositioned a book
        for (Book b : this.books) {
            // Demo books count only in section 1 and only when they have no linked full book
            // (fullBookId not positive).
            if (b.isDemo && (librarySection != 1 || b.fullBookId > 0)) continue;
            if (librarySection == 1 && b.getState() == 1 && b.getPosition() >= 0) {
                alteredOrder = true;
                break;
            }
        }
        if (alteredOrder) {
            sortBooks();
        }

        // IDs already added, used to skip a second entry for the same book, such as a full book
        // first added through its demo.
        ArrayList<Integer> booksInLibrary = new ArrayList<Integer>();
        ArrayList<Book> booksToRefresh = new ArrayList<Book>();
        for (final Book book : this.books) {
            // Same demo rule as the scan above.
            if (book.isDemo && (librarySection != 1 || book.fullBookId > 0)) continue;

            // True when the book has a demo, the demo is in this list and the demo's state is 1 or
            // 2.
            boolean hasAvaiableDemo = book.demoPublicationId > 0 && (getDemoForFullBook(book) != null && (getDemoForFullBook(book).getState() == 1 || getDemoForFullBook(book).getState() == 2));



            // True when any selected category is in the book's categories; the pseudo categories
            // below can also set it.
            boolean categoryExists = false;
            for(Integer c : Publi.selectedCategories) {
                if(book.categories != null && book.categories.contains(c)) {
                    categoryExists = true;
                    break;
                }
            }
            /**
             * mark demo books as belonging to the demo category
             */
            if (Publi.currentCategoryID == CATEGORY_DEMOS && book.demoPublicationId > 0) {
                // With the demo pseudo category, any book that has a demo passes.
                categoryExists = true;
            }
            if (Publi.currentCategoryID == CATEGORY_FOR_FREE && book.isFree) {
                categoryExists = true;
            }
            if (Publi.currentCategoryID == CATEGORY_PAID && !book.isFree) {
                categoryExists = true;
            }

            // A book in one of the skipped subcategories is shown only while
            // that subcategory is the current category
            int[] disable_sub_cats = activity.getResources().getIntArray(R.array.skip_subcategories);
            // Example: if the book is in skipped subcategory 7 and the current category is 3,
            // mainCategory becomes false and the book is hidden; with current category 7 it stays.
            boolean mainCategory = true;
            for(int c : disable_sub_cats) {
                if(book.categories != null && book.categories.contains(c) && (c != Publi.currentCategoryID)) {
                    mainCategory = false;
                    break;
                }
            }

            //disable some publication types on handsets
            if(Publi.category_mobileSwitcherState.equals("1")  && !Helper.isTablet2(getActivity())) {
                // On handsets with the switcher value "1", the three HTML5 types are hidden.
                if(book.getType() == Book.TYPE_HTML5_BOTH || book.getType() == Book.TYPE_HTML5_LANDSCAPE || book.getType() == Book.TYPE_HTML5_PORTRAIT) {
                    mainCategory = false;
                }
            }

            // Section 1 keeps books in state 1 or 2, books with an available demo, or paid books
            // the logged-in user may access; section 0 keeps books not marked storage only. Both
            // must match the search key, the category (unless CATEGORY_ALL) and the
            // subcategory/device rules.
            if (((librarySection == 1 && (book.getState() == 1 || hasAvaiableDemo || book.getState() == 2 || (API.isLogged() && !book.isFree && (book.accessAllowed || book.accessAllowedOnDevice))))
                    || (librarySection == 0 && !book.isStorageOnly()))
                    && Publi.filterBookByNameAndTags(book, booksFilterKey)
                    && (Publi.currentCategoryID == CATEGORY_ALL || categoryExists) && mainCategory) {

                if (librarySection == 1)
                    book.hideRibbon = true;
                else
                    book.hideRibbon = false;
                //Exclude demo books or full books if they are in library
                if (librarySection == 0 && book.isDemo && getFullForBookDemo(book) != null)
                    continue;
                // In section 1 a demo whose state is not 0 is replaced by its full book, flagged
                // as having its demo downloaded.
                if (librarySection == 1 && book.isDemo && book.getState() != 0) {
                    Book fullBook = getFullForBookDemo(book);
                    if (fullBook != null) {

                        // The full book was already added, perhaps through another demo or itself.
                        if (booksInLibrary.size() > 0 && booksInLibrary.indexOf(fullBook.getID()) != -1) {
                            continue;
                        }
                        fullBook.demoPublicationDowloaded = true;
                        fullBook.inflate();

                        booksInLibrary.add(fullBook.getID());
                        booksToRefresh.add(fullBook);
                        continue;
                    }
                }

                // Skips duplicates of the same ID.
                if (booksInLibrary.size() > 0 && booksInLibrary.indexOf(book.getID()) != -1)
                    continue;
                booksInLibrary.add(book.getID());

                book.inflate();
                booksToRefresh.add(book);
            }
        }
        // Null while the constructor's first loadBooks runs, since the adapter is created later.
        if (booksAdapter != null) {
            booksAdapter.reloadBooks(booksToRefresh);
        }
    }

    // ------------------------------------------------------------------------------------
    // LOGIN PAGE
    // FOR NON-LOGGED IN USERS
    // ------------------------------------------------------------------------------------
    //
    public DialogInterface.OnClickListener getNotLoggedClickListener(final Book book, final View.OnClickListener clickListener) {
        // Cancels any open download dialog of the book, then opens login with the given listener,
        // doing nothing if no activity is set.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Hide the download progress dialog if it is present
                if(book.loaderDownloadDialog != null) {
                    book.loaderDownloadDialog.cancel();
                }

                Activity myActivity = Publi.activity;

                if (myActivity != null) {

                    Publi.activity.openLogin(null, -1, clickListener);
                }
            }
        };
    }

    /**
     * Called when the head download finishes: with a manual order it first moves that book to the
     * front, then removes it and starts the next one.
     */
    public void popDownloadQueue() {
        if (!downloadQueue.isEmpty()) {
            // Moves the head of the queue before books.get(0); if it is already first,
            // reorderBooks does nothing.
            if (!books.isEmpty() && alteredOrder) {
                reorderBooks(downloadQueue.get(0), books.get(0));
            }
            // Removal happens after the reorder because reorderBooks reads the head of the queue.
            downloadQueue.remove(0);
            if (!downloadQueue.isEmpty()) {
                startDownload(downloadQueue.get(0));
            }
        }
    }

    /**
     * Only the first entry starts a download; later ones wait for popDownloadQueue. Adding the
     * same book twice queues it twice.
     */
    public void addBookToDownloadQueue(Book book) {
        downloadQueue.add(book);

        if (downloadQueue.size() == 1)
            startDownload(book);
    }

    /**
     * Uses the search cache helper passed to the constructor.
     */
    private void startDownload(Book book) {

        book.download(activity, DBSearchCache);
    }


    /**
     * Refreshes only on a real change, so setting the current section again costs nothing.
     */
    public void setLibrarySection(int section) {
        if (this.librarySection != section) {
            this.librarySection = section;
            this.refreshBooksInLibrary();
        }
    }

    public void reloadLibrary() {
        this.refreshBooksInLibrary();
    }

    /**
     * Refreshes only if the book was in the list.
     */
    public void deleteBook(Book book) {
        if (this.books.remove(book)) {
            this.reloadLibrary();
        }
    }

    /**
     * The adapter exists only after the constructor, so this must not be called while it is still
     * loading books.
     */
    public void updateBookInLibrary(Book book) {
        booksAdapter.notifyBookChanged(book);
    }

    public void searchBooksByKey(String key) {
        booksFilterKey = key;
        this.refreshBooksInLibrary();
    }

    public int getLibrarySection() {
        return librarySection;
    }

    /**
     * Rebuilds books from feed.json and from local book folders not in the feed, then optionally
     * links demos to full books; any exception stops loading with the books read so far, and the
     * refresh below still runs.
     */
    private void loadBooks(boolean forceThumbnailsReload, boolean linkDemoBooks) {
        assignStorage();

        // Cleared first, so a missing or unreadable feed leaves the list empty or partly filled.
        this.books.clear();
        ArrayList<Integer> booksIDs = new ArrayList<Integer>();
        try {
            if (departmentDirectory != null && departmentDirectory.isDirectory()) {
                // Read feed.json that has all book id's and other meta data
                InputStream is = new FileInputStream(new File(internalDirectory, "feed.json"));
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();

                JSONObject data = new JSONObject(new String(buffer, "UTF-8"));

                if (data.getString("status") != null && data.getString("status").equals("ok")) {
                    // create a book for each entry of the feed
                    JSONArray json = data.optJSONArray("data");
                    if (json != null) {
                        for (int i = 0; i < json.length(); i++) {
                            // Each feed entry becomes a new Book in the external department
                            // folder.
                            Book book = new Book(activity, this, (JSONObject) json.get(i), this.departmentID, this.departmentDirectory);
                            // A book in the download queue keeps its instance, the one its download updates.
                            for (Book queued : downloadQueue) {
                                // Reuses the queued instance so the running download and the list
                                // share one object.
                                if (queued.getID() == book.getID()) book = queued;
                            }
                            // Stores the entry's index, which the comparator uses when no manual
                            // order applies.
                            book.setFeedPosition(i);
                            book.saveSettings();
                            book.setForceThumbnailReload(forceThumbnailsReload);
                            this.books.add(book);
                            booksIDs.add(book.getID());
                        }
                    }
                }


                // add the books whose folders (named by book id, with a content folder)
                // are in the department directory but not in the feed
                for (File file : departmentDirectory.listFiles()) {
                    // A folder counts as a book only if it has a content subfolder and its numeric
                    // name is not already in the list.
                    if (file.isDirectory() && new File(file, "content").isDirectory() && !booksIDs.contains(Integer.parseInt(file.getName()))) {
                        this.books.add(new Book(activity, this, file));
                        booksIDs.add(Integer.parseInt(file.getName()));
                    }
                }

                // Only after a server refresh: each demo found through a full book's
                // demoPublicationId gets that full book's ID and saves it.
                if (linkDemoBooks) {
                    // Link full books with demo books
                    for (Book book : books) {
                        Book demoBook = getDemoForFullBook(book);
                        if (demoBook != null) {

                            demoBook.fullBookId = book.getID();
                            demoBook.saveSettings();
                        }
                    }
                }

            }
        } catch (Exception e) {

        }

        // Runs even after an exception above, so the shown list always follows the current books.
        this.refreshBooksInLibrary();

        activity.updateClientSettings();
    }


    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Compares by manual position in section 1 with a changed order, otherwise by feed position.
     */
    private class BookComparator implements Comparator<Book> {
        @Override
        public int compare(Book bookA, Book bookB) {
            // Books with a negative position come first; others go by ascending position, so
            // positions -1, 3, 0 sort as -1, 0, 3.
            if (librarySection == 1 && alteredOrder) {

                if (bookA.getPosition() < 0 && bookB.getPosition() >= 0)
                    return -1;
                if (bookB.getPosition() < 0 && bookA.getPosition() >= 0)
                    return 1;

                return new Integer(bookA.getPosition()).compareTo(new Integer(bookB.getPosition()));
            } else {

                // Feed order: index 0 of the feed comes first.
                return Integer.valueOf(bookA.getFeedPosition()).compareTo(bookB.getFeedPosition());
            }
        }

    }

    /**
     * Sorts books in place, so it changes the order every other method sees.
     */
    private void sortBooks() {
        Collections.sort(books, new BookComparator());
    }


    /**
     * Returns false for a drop and for drag end, true for the other events.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        boolean toReturn = true;

        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DROP:
                // Dropped, reassign View to ViewGroup
                String bookID = event.getClipData().getItemAt(0).getText().toString();
                // Reads the dropped book's ID from the first clip item's text.
                if (bookID == null)
                    bookID = "0";

                Book bookToDisplay = null;
                for (Book b : this.books)
                    if (b.getID() == Integer.valueOf(bookID)) {
                        bookToDisplay = b;
                        break;
                    }
                final Book book = bookToDisplay;

                // An ID not in the list, or no target view, ends the drop without action.
                if (book == null || v == null) return false;

                // Only the trash bar acts on a drop: it asks for confirmation and calls
                // book.remove on delete.
                if (v.getId() == R.id.library_trashbar) {

                    final AlertDialog AD = new AlertDialog.Builder(activity).create();
                    AD.setTitle(activity.getString(R.string.alert_delete_book_title));
                    AD.setMessage(book.getName() + "?");
                    AD.setButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AD.cancel();
                        }
                    });
                    AD.setButton2(activity.getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            book.remove();
                        }
                    });
                    AD.show();
                }
                // The drop result is false even when the delete dialog was shown.
                toReturn = false;
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                if (v.getId() == R.id.library_trashbar) v.requestFocus();
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                if (v.getId() == R.id.library_trashbar) v.clearFocus();
                break;

            // The trash bar is hidden whenever a drag ends, dropped or not.
            case DragEvent.ACTION_DRAG_ENDED:
                Activity itemActivity = (Activity) v.getContext();
                LinearLayout trashBar = itemActivity.findViewById(R.id.library_trashbar);
                trashBar.setVisibility(View.GONE);

                toReturn = false;
                break;
            default:
        }
        return toReturn;
    }

    /**
     * Turns on manual ordering; set by reorderBooks and by refreshBooksInLibrary when a book in
     * section 1 with state 1 has a stored position.
     */
    boolean alteredOrder = false;

    /**
     * Saves each book's current list index as its position so the manual order survives a reload.
     */
    private void updateBookPositions() {
        if (alteredOrder) {
            for (int i = 0; i < books.size(); i++) {
                Book book = books.get(i);
                book.setPosition(i);
                book.saveSettings();
            }
        }
    }

    /**
     * Moves book1 next to book2: before it when moving up, after it when moving down, then moves
     * book1's demo the same way and saves all positions.
     */
    private void reorderBooks(Book book1, Book book2) {
        if (book1 != book2) {
            // The old index is taken before removal so it can be compared with book2's index after
            // the list has shifted.
            int idx = this.books.indexOf(book1);
            this.books.remove(book1);
            Book demoBook = getDemoForFullBook(book1);
            alteredOrder = true;
            // Example: [A,B,C,D] moving C (index 2) onto A gives [C,A,B,D]; moving A (index 0)
            // onto C removes A to get [B,C,D], then inserts after C, giving [B,C,A,D].
            if (this.books.indexOf(book2) < idx) {
                //move up
                this.books.add(this.books.indexOf(book2), book1);
                if (demoBook != null) {
                    try {
                        this.books.remove(demoBook);
                        this.books.add(this.books.indexOf(book2), demoBook);
                    } catch (Exception e) {
                    }
                }
            } else {
                //move down
                this.books.add(this.books.indexOf(book2) + 1, book1);
                // The demo is placed right after book2 as well, which puts it before book1.
                if (demoBook != null) {
                    this.books.remove(demoBook);
                    this.books.add(this.books.indexOf(book2) + 1, demoBook);
                }
            }
            updateBookPositions();
        }
    }


    public static final int MODE_DOWNLOAD = 1;
    public static final int MODE_UNZIP = 2;

    /**
     * Returns 1 when the book's folder lacks space and 0 otherwise; any other mode returns 0.
     */
    public static int checkEnoughSpace(Book book, int mode) {
        long available = book.getDirectory().getUsableSpace();
        Log.i("storage", "Available MB : " + Library.humanReadableByteCount(available, false));
        Log.i("storage", "Book Size MB : " + Library.humanReadableByteCount(book.fileSize, false));

        int result = 0;
        // Download needs 10% headroom: a 100 MB book needs more than 110 MB free; unzip needs
        // three times the size, 300 MB.
        if (mode == MODE_DOWNLOAD && book.fileSize * 1.1f > available) {
            result = 1;
        } else if (mode == MODE_UNZIP && book.fileSize * 3L > available) {
            result = 1;
        }
        return result;
    }

    /**
     * Formats a byte count with one decimal and a binary (1024) or SI (1000) unit prefix; values
     * below one unit print as plain bytes.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // The exponent picks the prefix: 1536 bytes with si false gives exp 1, prefix "Ki" and
        // "1.5 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Inserts the value from LangUtil.getEnabledLang for {0}, so "en" would give
     * "thumbnail_en.png".
     */
    static String getLocalizedThumbnailFileName() {

        String baseName = "thumbnail_{0}.png";
        return MessageFormat.format( baseName, LangUtil.getInstance().getEnabledLang(Publi.activity.getBaseContext()));
    }


}
