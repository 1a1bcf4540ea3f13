/*
 * Builds page element views from their JSON feed and keeps their backgrounds in step with border
 * and validation state. createElement picks the view class from the feed's type, fills a Settings
 * bundle with frame, border and font, calls init, and then sets the background; an AsyncTask
 * overload does the build off the main thread and reports the result to a listener. Background
 * images are decoded through BitmapCache, a static map shared by all pages in which each file and
 * pixel size is decoded once and every waiting caller is answered from that one decode. Entries
 * are dropped when the page that created them detaches. Further helpers find an element's page,
 * page view or reader view by walking its parents.
 */
package com.alnelia.publi.pdf.ccPDF;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;

import com.alnelia.publi.Book;
import com.alnelia.publi.Publi;
import com.alnelia.publi.pdf.PDFPageView;
import com.alnelia.publi.pdf.PDFReaderView;
import com.alnelia.publi.pdf.ccPDF.elements.ccAttachment;
import com.alnelia.publi.pdf.ccPDF.elements.ccAudio;
import com.alnelia.publi.pdf.ccPDF.elements.ccBtn;
import com.alnelia.publi.pdf.ccPDF.elements.ccCheckboxes;
import com.alnelia.publi.pdf.ccPDF.elements.ccDropdown;
import com.alnelia.publi.pdf.ccPDF.elements.ccEditText;
import com.alnelia.publi.pdf.ccPDF.elements.ccImage;
import com.alnelia.publi.pdf.ccPDF.elements.ccRadios;
import com.alnelia.publi.pdf.ccPDF.elements.ccText;
import com.alnelia.publi.pdf.ccPDF.elements.ccVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ccElementFactory {
    /**
     * Screen density read once on first use; 0 means it has not been read yet.
     */
    private static float density;

    interface ProductionListener{
        void onElement(ccElement element);
    }

    /**
     * The build runs in the background and onPostExecute hands the result to the listener on the
     * main thread; the result is null for an unknown type.
     */
    public static void createElement(final Context context, final Book book, final ccPage page, final JSONObject feed, final ProductionListener listener){
        new AsyncTask<Void, Void, ccElement>(){
            @Override
            protected ccElement doInBackground(Void... param) {
                return createElement(context,book,page,feed);
            }
            @Override
            protected void onPostExecute(ccElement result) {
                super.onPostExecute(result);
                if (listener != null) listener.onElement(result);
            }
        }.execute();
    }

    /**
     * Returns null for an unrecognised type before any frame, font or background is applied.
     */
    public static ccElement createElement(Context context, Book book, ccPage page, JSONObject feed){
        final ccElement.Settings settings = new ccElement.Settings();
        View view; ccElement ccEl;
        settings.feed = feed;
        // An id of -1 keeps the element out of reach of evaluation buttons, which only check
        // elements with ids above -1.
        settings.id = feed.optInt("id",-1);
        settings.validation = feed.optInt("validation", 0);
        // A missing "type" reads as 0, which matches no case and leads to the null return.
        switch (feed.optInt("type")){
            case ccElement.TYPE_VIDEO:
                ccEl = new ccVideo(context, book, settings); view = (View) ccEl;
                break;
            case ccElement.TYPE_AUDIO:
                ccEl = new ccAudio(context, book, settings); view = (View) ccEl;
                break;
            case ccElement.TYPE_TEXT:
                ccEl = new ccText(context); view = (View) ccEl;
                break;
            case ccElement.TYPE_EDITTEXT:
                ccEl = new ccEditText(context); view = (View) ccEl;
                break;
            case ccElement.TYPE_DROPDOWN:
                ccEl = new ccDropdown(context); view = (View) ccEl;
                break;
            case ccElement.TYPE_RADIOS:
                ccEl = new ccRadios(context); view = (View) ccEl;
                break;
            case ccElement.TYPE_CHECKBOXES:
                ccEl = new ccCheckboxes(context); view = (View) ccEl;
                break;
            case ccElement.TYPE_EVAL_BUTTON:
                ccEl = new ccBtn(context);
                view = (View) ccEl;
                // Validates the page elements whose ids are listed in the button's "items"
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ccPage.floatingEditText != null) ccPage.floatingEditText.remove();
                        ArrayList<Integer> forValidation = new ArrayList<>();
                        // The button's own feed lists the targets as the keys of "items"; the
                        // values are not read.
                        JSONObject items = ((ccElement) v).getSettings().feed.optJSONObject("items");
                        if (items != null){
                            Iterator<String> keys = items.keys();
                            while (keys.hasNext()){
                                String key = keys.next();
                                int id = -1;
                                try{
                                    // Keys that are not numbers are skipped, and so are negative
                                    // ids, through the id > -1 check below.
                                    id = Integer.valueOf(key);
                                }catch (NumberFormatException e){}
                                if (id > -1) forValidation.add(id);
                            }
                        }
                        ccPage page = ccElementFactory.getPage(v);
                        if (page != null){
                            // Only direct children of the page are checked, and only those whose
                            // id appears in the list are validated.
                            for (int i = 0; i < page.getChildCount(); i++){
                                View childView = page.getChildAt(i);
                                if (childView instanceof ccElement){
                                    ccElement childEl = (ccElement) childView;
                                    if (childEl.getSettings().id > -1){
                                        if (forValidation.contains(childEl.getSettings().id)) childEl.validate();
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            case ccElement.TYPE_IMAGE:
                ccEl = new ccImage(context, book, settings); view = (View) ccEl;
                break;
            case ccElement.TYPE_ATTACHMENT:
                ccEl = new ccAttachment(context, book, settings); view = (View) ccEl;
                break;
            default:
                return null;
        }
        JSONObject frame = feed.optJSONObject("frame");
        if (frame != null) {
            JSONObject origin = frame.optJSONObject("origin"), size = frame.optJSONObject("size");
            if (origin != null) {
                // Frame values are percentages of the page, so an x of 25 becomes 0.25; a missing
                // value reads as NaN.
                settings.x = origin.optDouble("x") / 100.0;
                settings.y = origin.optDouble("y") / 100.0;
            }
            if (size != null){
                settings.width = size.optDouble("width") / 100.0;
                settings.height = size.optDouble("height") / 100.0;
            }
        }
        settings.border = feed.optInt("border",0);
        JSONObject font = feed.optJSONObject("font");
        if (font != null){
            settings.typeface = Publi.getTypeface(font, view.getContext());
            settings.fontSize = font.optInt("size",0);
            String align = font.optString("align");
            // An align other than left, right or center leaves textAlign at 0.
            if (align != null){
                if (align.equals("left")) settings.textAlign = Gravity.LEFT;
                if (align.equals("right")) settings.textAlign = Gravity.RIGHT;
                if (align.equals("center")) settings.textAlign = Gravity.CENTER;
            }
        }
        // init runs only after every setting is filled, and the background is set after init so it
        // reads the final border and validation values.
        ccEl.init(settings);
        setBackground(ccEl, page, book);
        return ccEl;
    }

    /**
     * Chooses how to set the background from what the view shows now: nothing or a bare border
     * means loading the image named by backgroundFileId, while an existing bitmap is kept and only
     * its border is redrawn.
     */
    public static void setBackground(final ccElement el,final ccPage page, final Book book){
        final Drawable backDrawable = ((View)el).getBackground();
        if (backDrawable == null || backDrawable instanceof GradientDrawable) {
            // A missing or zero id means no image, so only the border stroke, if any, is set.
            final int backgroundFileId = el.getSettings().feed.optInt("backgroundFileId", 0);
            if (backgroundFileId > 0) {
                final File file = getFile("image",backgroundFileId,book);
                // When the file is not listed or not on disk, the background is left as it is.
                if (file != null && file.exists()){
                    // The frame is a fraction of the page; the bitmap fits the element's box in
                    // pixels, as ccPage.addView sizes it (0 until the page has a size: full size).
                    int width = (int) Math.round(el.getSettings().width * ccPage.lastWidth);
                    int height = (int) Math.round(el.getSettings().height * page.lastHeight);
                    // The decode is shared with any other element asking for the same file at the
                    // same pixel size, and the drawable is built once the bitmap arrives.
                    BitmapCache.getBitmap(page, file, width, height, new OnBitmapResponse() {
                        @Override
                        public void onBitmap(Bitmap bitmap) {
                            setBackground(el,new BitmapDrawable(((View)el).getResources(),bitmap));
                        }
                    });
                }
            }else setBackground(el,(Drawable)null);
        }
        else if (backDrawable instanceof LayerDrawable){
            LayerDrawable layers = (LayerDrawable) backDrawable;
            // Searched from the top layer down; the layer drawable built below holds the bitmap at
            // index 0 under the stroke, so the bitmap is found and rewrapped with a stroke for the
            // current validation.
            for (int i = layers.getNumberOfLayers()-1; i >= 0; i--){
                Drawable drawable = layers.getDrawable(i);
                if (drawable instanceof BitmapDrawable){
                    setBackground(el,drawable);
                    return;
                }
            }
            // no bitmap among the layers: rebuilt from the file id
            ((View)el).setBackground(null);
            setBackground(el,page,book);
        } else if (backDrawable instanceof BitmapDrawable){
            // A bare bitmap is wrapped with the current stroke without being loaded again.
            setBackground(el,backDrawable);
        }
    }

    /**
     * Redraws the border around the bitmap already shown and never loads a file, unlike the
     * overload that takes the page and book.
     */
    public static void updateBackground(ccElement el){
        Drawable backDrawable = ((View)el).getBackground();
        if (backDrawable == null || backDrawable instanceof GradientDrawable) setBackground(el,(Drawable)null);
        else {
            if (backDrawable instanceof LayerDrawable){
                LayerDrawable layers = (LayerDrawable) backDrawable;
                for (int i = layers.getNumberOfLayers()-1; i >= 0; i--){
                    Drawable drawable = layers.getDrawable(i);
                    if (drawable instanceof BitmapDrawable){
                        setBackground(el,drawable);
                        return;
                    }
                }
            }
            setBackground(el,backDrawable);
        }
    }

    /**
     * Combines an optional background with a stroke drawn when there is a border or any validation
     * state; with neither, the background alone or nothing is set.
     */
    public static void setBackground(final ccElement el,Drawable background){
        GradientDrawable gradientDrawable = null;
        if (el.getSettings().border > 0 || el.getSettings().validation != 0) {
            gradientDrawable = new GradientDrawable();
            // Border color reflects the validation state
            gradientDrawable.setStroke(el.getSettings().validation == 0 ? 1 : 2,el.getSettings().validation == 0 ? Color.BLACK : el.getSettings().validation == -1 ? Color.RED : 0xFF00D714);
        }
        if (background != null && gradientDrawable != null) {
            // The background goes in the first layer so the stroke is drawn over it.
            LayerDrawable layers = new LayerDrawable(new Drawable[]{background, gradientDrawable});
            ((View)el).setBackground(layers);
        }
        else if (background != null) ((View)el).setBackground(background);
        else if (gradientDrawable != null) ((View)el).setBackground(gradientDrawable);
        else ((View)el).setBackground(null);
    }

    /**
     * Walks up the parents and returns the first PDFReaderView found, or null when none encloses
     * the view.
     */
    public static PDFReaderView getReaderView(View view){
        ViewParent parent = view.getParent();
        while (parent != null){
            if (parent instanceof PDFReaderView) return (PDFReaderView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    public static ccPage getPage(View view){
        ViewParent parent = view.getParent();
        while (parent != null){
            if (parent instanceof ccPage) return (ccPage) parent;
            parent = parent.getParent();
        }
        return null;
    }

    public static PDFPageView getPageView(View view){
        ViewParent parent = view.getParent();
        while (parent != null){
            if (parent instanceof PDFPageView) return (PDFPageView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * The density is read from Publi.activity on the first call and cached for every later one.
     */
    public static float getDensity(){
        if (density == 0) density = Publi.activity.getResources().getDisplayMetrics().density;
        return density;
    }

    public interface OnBitmapResponse{
        void onBitmap(Bitmap bitmap);
    }

    /**
     * A missing file is answered at once with null on the calling thread; otherwise the decode
     * runs in the background and the listener gets the bitmap on the main thread.
     */
    public static void getBitmap(final File file, final int width, final int height, final OnBitmapResponse listener){
        if (file == null || !file.exists()){
            if (listener != null) listener.onBitmap(null);
            return;
        }
        new AsyncTask<Object, Bitmap, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Object... params) {
                return ccElementFactory.getBitmap(file,width,height);
            }
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (listener != null) listener.onBitmap(bitmap);
            }
        }.execute((Object) null);
    }

    private static Bitmap getBitmap(File file){
        return getBitmap(file,0,0);
    }

    /**
     * With both sizes above 0 the image is scaled to fit the box while keeping its shape: 400x200
     * into 100x100 gives an aspect of 2, so the height becomes 50 and the result is 100x50;
     * 200x400 gives an aspect of 0.5, so the width becomes 50 and the result is 50x100. Otherwise
     * the file is decoded at full size.
     */
    private static Bitmap getBitmap(File file,int width, int height){
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            Bitmap orig = BitmapFactory.decodeFile(file.getAbsolutePath(),options);
            float aspectRatio = orig.getWidth() / (float) orig.getHeight();
            if (aspectRatio > 1) height = (int) (width / aspectRatio);
            else width = (int) (height * aspectRatio);
            return Bitmap.createScaledBitmap(orig, width, height, true);
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(),options);
    }

    /**
     * Looks in the book's cc settings under "files", then in the array for the given type, for the
     * entry with a matching id, and maps it to content/<type>/<name> in the book's directory. It
     * returns null when there is no book, no settings or no match, and it does not check that the
     * file exists.
     */
    public static File getFile(String type, int id, Book book){
        File file = null;
        JSONObject ccSettings = book != null ? book.getCCSettings() : null;
        if (book != null && ccSettings != null && ccSettings.has("files")){
            JSONObject filesSettings = ccSettings.optJSONObject("files");
            JSONArray files = filesSettings.optJSONArray(type);
            if (files != null){
                for (int i = 0; i < files.length(); i++){
                    JSONObject fileSettings = files.optJSONObject(i);
                    if (fileSettings != null){
                        if (fileSettings.optInt("id") == id){
                            file = new File(book.getDirectory(), "content/"+type+"/"+fileSettings.optString("name"));
                            break;
                        }
                    }
                }
            }
        }
        return file;
    }

    static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The product is truncated before rounding, so 3 dp at density 1.5 gives 4.
        return Math.round((int) (dp * density));
    }

    /**
     * One cache entry per file and pixel size, holding the decoded bitmap, the callers still
     * waiting for it and the pages that keep it alive.
     */
    public static class BitmapCache{
        /**
         * Maps each file to its entries, one per requested width and height.
         */
        public static HashMap<File, ArrayList<BitmapCache>> cache = new HashMap<>();
        /**
         * Holds the page that created the entry; when that page detaches, onPageDetached removes
         * the entry.
         */
        private ArrayList<ccPage> pages = new ArrayList<>();
        private int width,height;
        private Bitmap bitmap;
        private ArrayList<OnBitmapResponse> listeners = new ArrayList<>();
        /**
         * True until the decode answers, even if it answers with null.
         */
        private boolean isLoading = true;
        public BitmapCache(ccPage page, int width, int height, Bitmap bitmap) {
            pages.add(page);
            this.width = width; this.height = height; this.bitmap = bitmap;
        }

        /** Called under the class lock, which also guards the listeners that the decode answers. */
        public void addListener(OnBitmapResponse listener,File file){
            // A finished entry answers immediately on the caller's thread, passing null when the
            // decode failed.
            if (!isLoading) listener.onBitmap(bitmap);
            else {
                listeners.add(listener);
                // Only the first waiting listener starts the load
                if (listeners.size() == 1) {
                    ccElementFactory.getBitmap(file, width, height, new OnBitmapResponse() {
                        @Override
                        public void onBitmap(Bitmap bitmap) {
                            // The decode answer arrives on the main thread and takes the class
                            // lock so it cannot interleave with getBitmap adding a listener from a
                            // background thread.
                            synchronized (BitmapCache.class) {
                                BitmapCache.this.bitmap = bitmap;
                                isLoading = false;
                                for (OnBitmapResponse listener : listeners) {
                                    listener.onBitmap(bitmap);
                                }
                                // Listeners are cleared after being answered, and later callers
                                // get the stored bitmap directly.
                                listeners.clear();
                            }
                        }
                    });
                }
            }
        }

        public static void getBitmap(ccElement el,File file, int width, int height, OnBitmapResponse listener){
            // The element's page is found by walking its parents and may be null.
            ccPage page = getPage((View) el);
            getBitmap(page,file,width,height,listener);
        }

        /** Synchronized: the elements are built on a background thread, pages detach on the main one. */
        public static synchronized void getBitmap(ccPage page,File file, int width, int height, OnBitmapResponse listener){
            // Entries are matched on the exact width and height, so the same file at another size
            // gets its own entry and its own decode.
            ArrayList<BitmapCache> bitmapCaches = cache.get(file);
            if (bitmapCaches != null){
                for (BitmapCache bitmapCache:bitmapCaches){
                    if (bitmapCache.width == width && bitmapCache.height == height){
                        bitmapCache.addListener(listener, file);
                        return;
                    }
                }
                BitmapCache bitmapCache = new BitmapCache(page,width,height,null);
                bitmapCaches.add(bitmapCache);
                bitmapCache.addListener(listener,file);
            }else{
                bitmapCaches = new ArrayList<>();
                BitmapCache bitmapCache = new BitmapCache(page,width,height,null);
                bitmapCaches.add(bitmapCache);
                cache.put(file,bitmapCaches);
                bitmapCache.addListener(listener,file);
            }
        }

        /**
         * Removes the page from every entry, drops entries left without pages and then files left
         * without entries, so the next request for them starts a fresh decode. A decode already
         * running still answers its own listeners, because its callback holds the entry directly.
         */
        public static synchronized void onPageDetached(ccPage page){
            Iterator<Map.Entry<File, ArrayList<BitmapCache>>> bitmapIt = cache.entrySet().iterator();
            while (bitmapIt.hasNext()){
                Map.Entry<File, ArrayList<BitmapCache>> bitmapCachePair = bitmapIt.next();
                Iterator<BitmapCache> bit = bitmapCachePair.getValue().iterator();
                while (bit.hasNext()){
                    BitmapCache bitmapCache = bit.next();
                    Iterator<ccPage> it = bitmapCache.pages.iterator();
                    while (it.hasNext()){
                        ccPage pg = it.next();
                        if (page == pg) {
                            it.remove(); break;
                        }
                    }
                    if (bitmapCache.pages.size() == 0) bit.remove();
                }
                if (bitmapCachePair.getValue().size() == 0) bitmapIt.remove();
            }
        }
    }
}
