/*
 * Backs the library's book grid, a RecyclerView with a staggered grid, where adapter position 0 is
 * a search header, positions 1 to n are the books, and position n+1 is a footer, so every book
 * index is shifted by one. New lists arrive through reloadBooks, which works out the changes with
 * DiffUtil and then rebinds the header so its book-count title stays current. The header's text
 * field passes each keyword to the Library, which is expected to call reloadBooks with the
 * results. A long press on an eligible book starts a platform drag that carries the book ID, and
 * the Library acts as the drag listener.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Recycler Adapter
 */
public class LibraryAdapter extends RecyclerView.Adapter {
    /**
     * The view types are chosen by position in getItemViewType and not stored with the books.
     */
    private static final int VIEW_TYPE_BOOK = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_FOOTER = 2;
    private Context context;
    /**
     * Stays null until the first reloadBooks, and every method treats null as an empty library.
     */
    ArrayList<Book> books;
    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    private Library library;
    /**
     * Holds the latest text typed in the header, so the reset button can tell whether there is
     * anything to clear.
     */
    private String searchKeyword;

    /**
     * Allows dragging in all four directions and enables no swipe, so onSwiped is never reached by
     * this callback; onMove reports success without reordering books.
     */
    private ItemTouchHelper.Callback dragAndDropCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView view, RecyclerView.ViewHolder holder) {
            //drag state, movement in every direction
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            // Nested scrolling on the grid is switched off whenever the drag selection changes,
            // and this callback never turns it back on.
            recyclerView.setNestedScrollingEnabled(false);
            Log.e("drag state", "" + actionState);
        }

        @Override
        public void clearView(RecyclerView view, RecyclerView.ViewHolder holder) {
            super.clearView(view, holder);
        }

        @Override
        public boolean onMove(RecyclerView view, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }
    };

    public LibraryAdapter(RecyclerView recyclerView, Library library, LayoutInflater inflater) {
        this.inflater = inflater;
        this.library = library;
        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();
        //padding to keep from the bottom bar
        recyclerView.setPadding(0, 0, 0, recyclerView.getResources().getDimensionPixelSize(R.dimen.library_bottom_bar_height) - recyclerView.getResources().getDimensionPixelSize(R.dimen.thumbnail_bottom_margin));
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                View header = inflater.inflate(R.layout.library_search, viewGroup, false);
                return new HeaderViewHolder(header);
            case VIEW_TYPE_FOOTER:
                View footer = inflater.inflate(R.layout.library_footer, viewGroup, false);
                return new FooterViewHolder(footer);
            default: {
                View bookView = inflater.inflate(R.layout.library_book, viewGroup, false);
                return new BookViewHolder(bookView);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 books the count is 5: position 0 is the header, 1 to 3 are books, and 4 is past
        // books.size() and becomes the footer.
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }
        // With no book list the count is 2, so position 1 is the footer.
        if (books == null || position > books.size()) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_BOOK;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();

        // The header title chooses among four strings by count: none, one, two to four, and five
        // or more, each formatted with the count through MessageFormat.
        if (i == 0) {
            //fill the search header
            int size = (books != null) ? books.size() : 0;

            String label = null;
            if (size == 0) {
                label = context.getString(R.string.lib_title_no_books);
            } else if(size == 1) {
                label = MessageFormat.format(context.getString(R.string.lib_title_one_book), size);
            } else if (size > 1 && size <= 4) {
                label = MessageFormat.format(context.getString(R.string.lib_title_2to4_books), size); //define plural(s)
            } else {
                label = MessageFormat.format(context.getString(R.string.lib_title_5more_books), size);
            }
            ((HeaderViewHolder) viewHolder).searchTitle.setText(label);
            // The header spans every grid column, while books take a single column.
            params.setFullSpan(true);
        }

        if (books != null && i > 0 && i <= books.size()) {

            // Each Book binds its own views, and the position is shifted down one to skip the
            // header.
            books.get(i - 1).bind((BookViewHolder) viewHolder, library);
            params.setFullSpan(false);

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {

                    // The book is looked up from the holder's current adapter position rather than
                    // the bound index i, so the listener still finds the right book after the list
                    // shifts.
                    Book b = books.get(recyclerView.getChildViewHolder(v).getAdapterPosition() - 1);
                    // Dragging is only offered when the library is in section 1 and the book's
                    // state is 1 or 2; in any other case the method returns false so the press is
                    // not consumed.
                    if(library.getLibrarySection() == 1 && (b.getState() == 1 || b.getState() == 2)){
                        //show trash
                        ((Activity) viewHolder.itemView.getContext()).findViewById(R.id.library_trashbar).setVisibility(View.VISIBLE);

                        // The ClipData carries only the book ID as plain text, which the Library
                        // reads back when the drop arrives.
                        ClipData.Item bookID = new ClipData.Item(b.getID()+"");
                        ClipData dragData = new ClipData("bookID",new String[]{"text/plain"},bookID);

                        // Starts the drag
                        v.startDrag(dragData,  // the data to be dragged
                                new View.DragShadowBuilder(viewHolder.itemView),  // the drag shadow builder
                                "",      // no need to use local data
                                0          // flags (not currently used, set to 0)
                        );
                        return true;
                    }

                    return false;
                }
            });

            // The Library receives the drag events of every book cell, so it can handle drops that
            // land on them.
            viewHolder.itemView.setOnDragListener(library);
        } else {
            // This branch runs for the header as well as the footer, so both span all columns.
            params.setFullSpan(true);
        }
    }

    @Override
    public int getItemCount() {
        int size = (books != null) ? books.size() : 0;
        // Two is always added, so the header and footer are shown even when there are no books.
        size += 2; //Header and Footer views
        return size;
    }

    public void reloadBooks(ArrayList<Book> reloadedBooks) {

        // The diff has to be computed before books is replaced, because it compares the old list
        // (empty when none was loaded) with the new one.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new BookDiffCallback((books == null) ? new ArrayList<>() : books, reloadedBooks));

        // The new list is assigned before dispatching, so getItemCount and binding already see the
        // new books when the notifications run.
        books = reloadedBooks;
        diffResult.dispatchUpdatesTo(LibraryAdapter.this);

        // The header counts as the same item with the same contents in the diff, so it gets no
        // rebind and its count title has to be refreshed here by hand; if it is not laid out yet,
        // it will be bound with the new count when it appears.
        View searchHeaderView = recyclerView.getLayoutManager().findViewByPosition(0);

        if (searchHeaderView == null) {
            //header not found
            return;
        }

        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(searchHeaderView);

        if (holder == null || !(holder instanceof HeaderViewHolder)) {
            //holder not found
            return;
        }

        //refresh the header title
        onBindViewHolder(holder, 0);
    }

    //method to pick out the book cell of the given book in the recycler view
    public BookViewHolder getBookHolder(Book b) {
        // indexOf matches through Book.equals, and the adapter position is the index plus one.
        int bookIndex = books.indexOf(b);
        if (bookIndex > -1) {
            RecyclerView.LayoutManager lmanager = recyclerView.getLayoutManager();
            View v = lmanager.findViewByPosition(bookIndex + 1);
            // The layout manager only returns views on screen, so a book that is scrolled out of
            // view gives null just like a missing one.
            if (v != null) {
                RecyclerView.ViewHolder rvh = recyclerView.getChildViewHolder(v);
                if (rvh != null && rvh instanceof BookViewHolder)
                    return (BookViewHolder) rvh;
            }
        }
        return null;
    }

    public void notifyBookChanged(Book b) {
        if (books != null) {
            // Only the book's own cell is rebound, at its index plus one; a book that is not in
            // the list is ignored.
            int i = books.indexOf(b);
            if (i > -1)
                notifyItemChanged(i + 1);
        }
    }

     /**
      * Holds the cell views that Book.bind fills, and sends taps to a LibraryBookAction.
      */
     public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View container;
        ImageView ribbon;
        ImageView ribbonGray;
        ImageView thumbnail;
        View progressIndicator;


        public BookViewHolder(View container) {
            super(container);
            this.container = container;
            ribbon = container.findViewById(R.id.ribbon);
            ribbonGray = container.findViewById(R.id.ribbon_gray);
            thumbnail = container.findViewById(R.id.thumbnail);
            this.container.setOnClickListener(this);
            progressIndicator = container.findViewById(R.id.loading_progressbar);
        }

        public void onClick(View v) {
            // The book is found from the current adapter position minus one for the header, and a
            // new action object is made for each tap.
            LibraryBookAction lba = new LibraryBookAction(this, books.get(getAdapterPosition() - 1));
            lba.onClick(v);
        }
     }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView searchTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            final EditText searchField = itemView.findViewById(R.id.library_search);
            // Pressing the keyboard action runs the same search as typing, hides the soft
            // keyboard, and consumes the event by returning true.
            searchField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    //start search
                    library.searchBooksByKey(v.getText().toString());

                    // hide virtual keyboard after entering the search text
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    return true;
                }
            });

            //search while typing and manage the search reset button
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
                    // Each keystroke starts a search and records the keyword for the reset button.
                    searchKeyword = charSequence.toString();
                    library.searchBooksByKey(searchKeyword);

                    View clearBtn=itemView.findViewById(R.id.search_reset);
                    // The reset button shows only while the field holds text.
                    if(charSequence!=null && charSequence.length() > 0)
                        clearBtn.setVisibility(View.VISIBLE);
                    else
                        clearBtn.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // The focus listener is attached only when the layout gives a hint; when the
            // search_centered resource is true, the hint is cleared while the field has focus and
            // restored when focus leaves.
            if (searchField.getHint() != null) {
                final String hintText = searchField.getHint().toString();
                searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean hasFocus) {
                        boolean centered = context.getResources().getBoolean(R.bool.search_centered);
                        if (centered)
                            if (hasFocus) {
                                searchField.setHint("");
                            } else
                                searchField.setHint(hintText);
                    }
                });
            }

            searchTitle = itemView.findViewById(R.id.library_search_result);

            itemView.findViewById(R.id.search_reset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //reset the keyword only if it is not empty
                    if(searchKeyword !=null && searchKeyword.length() > 0){
                        // Clearing the field also fires the text watcher, which empties
                        // searchKeyword, searches with an empty key and hides the reset button.
                        searchField.setText("");
                        library.searchBooksByKey("");
                    }
                }
            });
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Both sizes count the header and footer, so DiffUtil positions line up with adapter
     * positions.
     */
    public class BookDiffCallback extends DiffUtil.Callback {

        private final List<Book> oldBookList;
        private final List<Book> newBookList;
        private int oldSize;
        private int newSize;

        public BookDiffCallback(List<Book> oldBookList, List<Book> newBookList) {
            this.oldBookList = oldBookList;
            this.newBookList = newBookList;
            oldSize = oldBookList.size() + 2;
            newSize = newBookList.size() + 2;

        }

        @Override
        public int getOldListSize() {
            return oldSize;
        }

        @Override
        public int getNewListSize() {
            return newSize;
        }

        @Override
        public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
            // The header only ever matches the header.
            if (oldItemPosition == 0 || newItemPosition == 0) {  // those are the search bar positions.
                return oldItemPosition == newItemPosition;
            }

            // Footers are matched by being the last position in each list; for example with 3 old
            // books and 2 new ones, old position 4 pairs with new position 3.
            if (oldItemPosition == oldSize - 1 || newItemPosition == newSize - 1) { // those are the footer positions.
                return oldItemPosition == oldSize - 1 && newItemPosition == newSize - 1;
            }
            final Book oldBook = oldBookList.get(oldItemPosition - 1);
            final Book newBook = newBookList.get(newItemPosition - 1);
            // Books count as the same item when their IDs are equal, even if the objects differ.
            return (oldBook.getID() == newBook.getID());
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // No payload is supplied, so each changed item is rebound in full.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }

        @Override
        public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
            if (oldItemPosition == 0 || newItemPosition == 0) {  // those are the search bar positions.
                return oldItemPosition == newItemPosition;
            }
            // Only the header reports unchanged contents, so every matched book and the footer are
            // rebound on each reload.
            return false;
        }
    }

}
