/*
 * Loads images from URLs into ImageViews through three levels: a memory map of decoded drawables
 * capped by total bitmap bytes, a directory of downloaded files capped by count, and an HTTPS
 * download. with(...) returns one loader per Context, load(url) builds a Task that chained setters
 * configure, and into(view) starts it. Task.execute serves memory hits at once; otherwise it
 * queues a FileGetter on a single-thread file executor or a Downloader on a single-thread network
 * executor, and both report back to the task on the main thread. The caches and the loader list
 * are static and shared by every loader, and the cache helpers change them under the ImageLoader
 * class lock.
 */
package com.alnelia.publi.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ImageLoader {
    /**
     * The file cache evicts by number of files, not bytes.
     */
    private static long FILE_CACHE_COUNT_LIMIT = 500;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes of bitmap allocation, compared against
     * imageCacheConsumption.
     */
    private static long MEMORY_CACHE_LIMIT = 16 * 1024 * 1024;

    /**
     * Bit flags tested with &, so they can be combined, e.g. CACHE_FILE | CACHE_MEMORY = 3;
     * CACHE_ALL (4) by itself means both caches, and CACHE_NONE (0) sets no bit.
     */
    public static final int CACHE_NONE = 0;
    public static final int CACHE_FILE = 1;
    public static final int CACHE_MEMORY = 2;
    public static final int CACHE_ALL = 4;
    /**
     * Sum of the size fields of the drawables in memoryCache; only cacheDrawableResource and
     * removeDrawableResource change it, keeping it in step with the map.
     */
    private static long imageCacheConsumption;

    Context context;
    /**
     * Every loader created in the process; with(Context) searches it by Context identity.
     */
    private static ArrayList<ImageLoader> loaders;
    private static File cacheDir;
    /**
     * Both caches use insertion order and are keyed by the URL-encoded URL; the first entry in
     * iteration is the oldest inserted, which eviction removes, and a get does not move an entry.
     */
    private static LinkedHashMap<String, DrawableResource> memoryCache;
    private static LinkedHashMap<String, FileResource> fileCache;
    /**
     * Never evicted; the same Drawable instance is given to every view that uses that resource ID.
     */
    private static LinkedHashMap<Integer, Drawable> placeholdersCache;

    private ExecutorService fileCacheLoadExecutor;
    private ExecutorService internetLoadExecutor;

    /**
     * Per-loader map from a view to its pending task, so a newer load into the same view can
     * cancel the older one.
     */
    private HashMap<View, Task> asyncTasks = new HashMap<>();

    public ImageLoader(Context context) {
        this.context = context;
        if (cacheDir == null) {
            cacheDir = new File(context.getCacheDir(), "image-loader");
            // When the directory can't be made, cacheDir goes back to null, the file index is not
            // built, and a later constructor tries again.
            if (!cacheDir.exists() && !cacheDir.mkdir()) cacheDir = null;
        }

        // The file index is rebuilt from disk only while fileCache is null; file names are the
        // URL-encoded keys the Downloader writes, so they can serve as keys directly.
        if (cacheDir != null && fileCache == null) {
            fileCache = new LinkedHashMap<>();

            ArrayList<FileResource> files = new ArrayList<>();
            for (File file : cacheDir.listFiles()) {
                if (file.isFile())
                    files.add(new FileResource(file));
            }

            // Oldest files first, so they are evicted first
            Collections.sort(files, new Comparator<FileResource>() {
                @Override
                public int compare(FileResource f1, FileResource f2) {
                    // Timestamps are lastModified milliseconds; files with equal times keep their
                    // listing order, since Collections.sort is stable.
                    return Long.compare(f1.timestamp, f2.timestamp);
                }
            });

            // Inserting in sorted order makes map order match file age, so cacheFileResource
            // deletes the oldest file first.
            for (FileResource fileResource : files)
                fileCache.put(fileResource.file.getName(), fileResource);
        }

        if (memoryCache == null)
            memoryCache = new LinkedHashMap<>();

        if (loaders == null)
            loaders = new ArrayList<>();
        loaders.add(this);
    }

    /**
     * Resolves to the item view's Context, so the rows of one Activity share that Activity's
     * loader.
     */
    public static ImageLoader with(RecyclerView.ViewHolder viewHolder) {
        return with(viewHolder.itemView);
    }

    public static ImageLoader with(View view) {
        return with(view.getContext());
    }

    public static ImageLoader with(Context context) {
        if (loaders == null)
            loaders = new ArrayList<>();
        // A copy is iterated because destroyed loaders are removed inside the loop; the loop
        // returns at the first match, so loaders listed after it are not checked.
        for (ImageLoader il : new ArrayList<>(loaders)) {
            if (il.context == context)
                return il;
            // The loader of a destroyed Activity is let go, with its threads.
            if (il.context instanceof Activity && ((Activity) il.context).isDestroyed()) {
                loaders.remove(il);
                if (il.fileCacheLoadExecutor != null) il.fileCacheLoadExecutor.shutdown();
                if (il.internetLoadExecutor != null) il.internetLoadExecutor.shutdown();
            }
        }
        // the constructor registers the new loader
        return new ImageLoader(context);
    }

    /**
     * Created on first use; one thread each means file reads run one at a time and downloads one
     * at a time, in queue order, independently of each other.
     */
    private ExecutorService getFileCacheLoadExecutor() {
        if (fileCacheLoadExecutor == null) fileCacheLoadExecutor = Executors.newSingleThreadExecutor();
        return fileCacheLoadExecutor;
    }

    private ExecutorService getInternetLoadExecutor() {
        if (internetLoadExecutor == null) internetLoadExecutor = Executors.newSingleThreadExecutor();
        return internetLoadExecutor;
    }

    /**
     * The returned task does nothing until into() is called.
     */
    public Task load(String url) {
        return new Task(url);
    }

    private static String getStorableFilename(String str) {
        String filename = null;
        try {
            filename = URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
        }
        return filename;
    }

    /**
     * Removes the oldest entries until the new one fits or the map is empty, then stores it.
     * Example: with 15 MB used, a 2 MB bitmap evicts entries until at most 14 MB remain. A bitmap
     * larger than the whole budget empties the map and is still stored. Null and zero-size
     * resources are refused.
     */
    private static synchronized void cacheDrawableResource(String key, DrawableResource drawableResource) {
        if (drawableResource == null || drawableResource.size == 0) return;
        while (imageCacheConsumption + drawableResource.size > MEMORY_CACHE_LIMIT && memoryCache.size() > 0) {
            Map.Entry<String, DrawableResource> entry = memoryCache.entrySet().iterator().next();
            memoryCache.remove(entry.getKey());
            imageCacheConsumption -= entry.getValue().size;
        }
        memoryCache.put(key, drawableResource);
        imageCacheConsumption += drawableResource.size;
    }

    private static synchronized void removeDrawableResource(String key) {
        if (memoryCache.containsKey(key)) {
            imageCacheConsumption -= memoryCache.remove(key).size;
        }
    }

    /**
     * Uses >= so that adding keeps the count at the limit: with 500 entries, the oldest is dropped
     * and its file deleted, then the new one is added, giving 500.
     */
    private static synchronized void cacheFileResource(String key, FileResource fileResource) {
        if (fileResource == null || fileResource.file == null) return;

        while (fileCache.size() >= FILE_CACHE_COUNT_LIMIT) {
            Map.Entry<String, FileResource> entry = fileCache.entrySet().iterator().next();
            fileCache.remove(entry.getKey());
            entry.getValue().file.delete();
        }

        fileCache.put(key, fileResource);
    }

    /**
     * Drops the index entry and deletes its file from disk.
     */
    private static synchronized void removeFileResource(String key) {
        if (fileCache.containsKey(key)) {
            FileResource fileResource = fileCache.remove(key);
            fileResource.file.delete();
        }
    }

    /**
     * Loads the drawable from the ImageView's resources the first time an ID is used and reuses
     * that same instance after.
     */
    private static void setImageResource(ImageView imageView, int placehoderResourceID) {
        if (placeholdersCache == null)
            placeholdersCache = new LinkedHashMap<>();

        if (!placeholdersCache.containsKey(placehoderResourceID)) {
            Drawable drawable = imageView.getContext().getResources().getDrawable(placehoderResourceID);
            imageView.setImageDrawable(drawable);

            placeholdersCache.put(placehoderResourceID, drawable);
        } else {
            imageView.setImageDrawable(placeholdersCache.get(placehoderResourceID));
        }
    }

    /**
     * Returns the bitmap unchanged; no resizing is applied.
     */
    private static Bitmap getResizedBitmap(Bitmap image, int widhtDesired) {
        return image;
    }

    /**
     * Index entry for one cached file; the timestamp is read once here and is used only to order
     * the startup rebuild.
     */
    private class FileResource {
        File file;
        long timestamp;

        public FileResource(File file) {
            this.file = file;
            this.timestamp = file.lastModified();
        }
    }

    /**
     * The size is the bitmap's allocation byte count, the unit charged against MEMORY_CACHE_LIMIT;
     * a 1000x1000 ARGB_8888 bitmap takes about 4,000,000 bytes. A null drawable gets size 0.
     */
    private class DrawableResource {
        BitmapDrawable drawable;
        int size;

        public DrawableResource(BitmapDrawable drawable) {
            this.drawable = drawable;

            size = drawable != null ? drawable.getBitmap().getAllocationByteCount() : 0;
        }
    }

    /**
     * One load request: the setters only store settings, and into() acts on them through execute;
     * clearCache is the one setter that acts at once.
     */
    public class Task {
        ImageView imageView;
        private boolean setPlaceholderBeforeLoad, loadedFromMemoryCache = false, cloneIfLoadedFromMemoryCache = false;
        private int placehoderResourceID, skipCacheType;
        private View progressIndicatorView;
        /**
         * True when a newer task for the same view caused the cancel; onAsyncEnd then leaves the
         * view, placeholder and progress indicator to that newer task.
         */
        private boolean interruptedByConsecutiveTask;

        String url, urlEncoded;
        AsyncTask asyncTask;

        public Task(String url) {
            this.url = url;
            // urlEncoded is the key in both caches and the file name under cacheDir.
            this.urlEncoded = getStorableFilename(url);
        }

        public Task placeholder(int placehoderResourceID) {
            return placeholder(placehoderResourceID, false);
        }

        /**
         * The placeholder is set again when a background load fails; setPlaceholderBeforeLoad also
         * shows it while loading. Memory hits never show it. An ID of 0 means none.
         */
        public Task placeholder(int placehoderResourceID, boolean setPlaceholderBeforeLoad) {
            this.setPlaceholderBeforeLoad = setPlaceholderBeforeLoad;
            this.placehoderResourceID = placehoderResourceID;
            return this;
        }

        /**
         * When the image comes from the memory cache, wrap the cached bitmap
         * in a new drawable instead of reusing the cached one.
         */
        public Task cloneIfLoadedFromMemoryCache(boolean cloneIfLoadedFromMemoryCache) {
            this.cloneIfLoadedFromMemoryCache = cloneIfLoadedFromMemoryCache;
            return this;
        }

        /**
         * Affects lookup only: a download still stores its result in both caches.
         */
        public Task skipCache(int skipCacheType) {
            this.skipCacheType = skipCacheType;
            return this;
        }

        /**
         * Removes this URL's entries at once, whatever the flags given to skipCache; CACHE_ALL
         * clears both.
         */
        public Task clearCache(int skipCacheType) {

            if (((skipCacheType & CACHE_MEMORY)) != 0 || (skipCacheType & CACHE_ALL) != 0)
                removeDrawableResource(urlEncoded);

            if (((skipCacheType & CACHE_FILE)) != 0 || (skipCacheType & CACHE_ALL) != 0)
                removeFileResource(urlEncoded);

            return this;
        }

        public Task progressIndicator(View progressIndicatorView) {
            this.progressIndicatorView = progressIndicatorView;
            return this;
        }

        public void into(ImageView imageView) {
            this.imageView = imageView;
            execute();
        }

        private void execute() {
            final boolean skipMemoryCache = ((skipCacheType & CACHE_MEMORY)) != 0;
            final boolean skipFileCache = ((skipCacheType & CACHE_FILE)) != 0;
            final boolean skipAllCache = ((skipCacheType & CACHE_ALL)) != 0;

            loadedFromMemoryCache = false;

            // Cancels the earlier task for this view, passing this task so the earlier one marks
            // itself interrupted and leaves the view alone.
            if (asyncTasks.containsKey(imageView)) {
                final Task task = asyncTasks.remove(imageView);
                task.cancel(this);
            }

            // A memory hit is applied at once without registering in asyncTasks or starting any
            // background work. The caches are shared with the loaders' threads, so they are read
            // under the same lock as they are written.
            DrawableResource cached;
            boolean fileCached;
            synchronized (ImageLoader.class) {
                cached = memoryCache.get(urlEncoded);
                fileCached = fileCache.containsKey(urlEncoded);
            }
            if (!skipMemoryCache && !skipAllCache && cached != null) {
                if (progressIndicatorView != null) progressIndicatorView.setVisibility(View.GONE);
                loadedFromMemoryCache = true;
                setDrawableResource(cached);
                return;
            }

            // The task is registered before the background work is queued, so onAsyncEnd later
            // finds it in asyncTasks.
            beforeAsyncStart();

            // fileCached was read under the lock earlier; if the file is evicted before FileGetter
            // runs, FileGetter returns null and the load fails without downloading.
            if (!skipFileCache && !skipAllCache && fileCached) {
                asyncTask = new FileGetter().executeOnExecutor(getFileCacheLoadExecutor(), this);
            } else {
                asyncTask = new Downloader().executeOnExecutor(getInternetLoadExecutor(), this);
            }
        }

        private void setDrawableResource(DrawableResource drawableResource) {
            try {
                BitmapDrawable drawable = drawableResource.drawable;

                // Wraps the same Bitmap in a new drawable so each view gets its own drawable while
                // the pixel memory is still shared.
                if (cloneIfLoadedFromMemoryCache && loadedFromMemoryCache)
                    drawable = new BitmapDrawable(imageView.getResources(), drawableResource.drawable.getBitmap());

                imageView.setImageDrawable(drawable);
            } catch (Exception e) {

                // A null resource throws when its drawable is read, so it also arrives here and
                // gets the placeholder if one is set.
                if (placehoderResourceID != 0) {
                    try {
                        setImageResource(imageView, placehoderResourceID);
                    } catch (Exception e1) {
                    }
                }
            }
        }

        public void cancel() {
            cancel(null);
        }

        /**
         * Records whether a successor caused the cancel, then interrupts the background task;
         * after a memory hit there is none, so only the flag changes.
         */
        public void cancel(Task task) {
            interruptedByConsecutiveTask = task != null;
            if (asyncTask != null) asyncTask.cancel(true);
        }

        private void beforeAsyncStart() {
            asyncTasks.put(imageView, this);

            if (placehoderResourceID > 0 && setPlaceholderBeforeLoad)
                setImageResource(imageView, placehoderResourceID);
            if (progressIndicatorView != null) progressIndicatorView.setVisibility(View.VISIBLE);
        }

        /**
         * Called on the main thread when a background load ends; unrevertPlaceholder is true when
         * an image was set, and false puts the placeholder back if one is set.
         */
        private void onAsyncEnd(boolean unrevertPlaceholder) {
            // A newer task for the view has registered itself already and stays registered.
            if (asyncTasks.get(imageView) == this) asyncTasks.remove(imageView);
            asyncTask = null;

            if (interruptedByConsecutiveTask) return;

            if (progressIndicatorView != null) {
                // The reference is dropped so later calls to onAsyncEnd on this task leave the
                // indicator alone.
                progressIndicatorView.setVisibility(View.GONE);
                progressIndicatorView = null;
            }

            if (!unrevertPlaceholder && placehoderResourceID > 0)
                setImageResource(imageView, placehoderResourceID);
        }
    }

    /**
     * Streams the response into memory, decodes it, and hands the drawable to the main thread
     * through publishProgress before writing the caches; onPostExecute and onCancelled call
     * onAsyncEnd only if that publish did not.
     */
    public class Downloader extends AsyncTask<Task, DrawableResource, Void> {
        InputStream is = null;
        BufferedOutputStream bos = null;
        ByteArrayOutputStream baos = null;
        FileResource fr;
        Task task;

        /**
         * Downloads the image, shows it and stores it in the memory and file caches
         */
        @Override
        protected Void doInBackground(Task... taskParam) {
            task = taskParam[0];

            // Named by the cache key; bytes are written to it only after a successful decode.
            File file = new File(cacheDir, task.urlEncoded);
            fr = new FileResource(file);

            try {
                URL url = new URL(task.url);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // openConnection returns an HttpsURLConnection only for https URLs; any other
                // scheme makes the cast throw, which the catch below logs, and the load ends as a
                // failure.
                connection.setSSLSocketFactory(new SSLSocketFact());

                is = new BufferedInputStream(connection.getInputStream());
                baos = new ByteArrayOutputStream();

                connection.getContentLength();

                // Copies 1 KB at a time until end of stream; the whole body is held in memory,
                // then copied once more by toByteArray.
                byte[] bd = new byte[1024];
                int bytesRead;
                while ((bytesRead = is.read(bd)) != -1) {
                    baos.write(bd, 0, bytesRead);
                }

                baos.flush();
                bd = baos.toByteArray();

                DrawableResource drawableResource = null;
                try {
                    // A body that does not decode as an image leaves drawableResource null, so
                    // nothing is cached or written and the view gets the placeholder.
                    Bitmap bitmap = getResizedBitmap(BitmapFactory.decodeByteArray(bd, 0, bd.length), task.imageView.getWidth());
                    drawableResource = new DrawableResource(new BitmapDrawable(task.imageView.getResources(), bitmap));
                } catch (Exception ignored) {
                }
                // Shown before caching, so the view updates as soon as decoding ends.
                publishProgress(drawableResource);

                cacheDrawableResource(task.urlEncoded, drawableResource);

                if (drawableResource != null) {
                    // The raw downloaded bytes are stored rather than a re-encoded bitmap, so
                    // FileGetter decodes the same image later.
                    bos = new BufferedOutputStream(new FileOutputStream(fr.file));
                    bos.write(bd);
                    bos.flush();
                    cacheFileResource(task.urlEncoded, fr);
                }
            } catch (Exception e) {
                Log.e("error", e.getMessage());
            } finally {
                closeStreams();
            }
            return null;
        }

        /**
         * If a file stream is still referenced, the partial file and any index entry for the key
         * are removed, so a later FileGetter won't decode a truncated file.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            if (bos != null) {
                if (fr != null && fr.file != null && fr.file.exists()) fr.file.delete();
                synchronized (ImageLoader.class) {
                    if (fileCache.containsKey(task.urlEncoded)) fileCache.remove(task.urlEncoded);
                }
            }
            closeStreams();
        }

        /**
         * Each stream is closed separately, and a field is nulled only after its close succeeds,
         * which the bos check in onCancelled depends on.
         */
        private void closeStreams() {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException ignored) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                    baos = null;
                } catch (IOException ignored) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                    bos = null;
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * Set once onProgressUpdate has called onAsyncEnd, so the completion callbacks don't call
         * it a second time.
         */
        private boolean progressUpdateCalled = false;

        @Override
        protected void onProgressUpdate(DrawableResource... drawableResource) {
            super.onProgressUpdate(drawableResource);

            task.setDrawableResource(drawableResource[0]);
            // Success means a non-null resource with a nonzero size.
            task.onAsyncEnd(drawableResource[0] != null && drawableResource[0].size > 0);
            progressUpdateCalled = true;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Reached when nothing was published, e.g. after a network or stream error, so the
            // task ends as a failure and the placeholder returns.
            if (!progressUpdateCalled && task != null)
                task.onAsyncEnd(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (!progressUpdateCalled && task != null)
                task.onAsyncEnd(false);
        }
    }

    /**
     * Decodes a cached file on the file executor, adds the drawable to the memory cache, and
     * returns it to onPostExecute on the main thread.
     */
    public class FileGetter extends AsyncTask<Task, Double, DrawableResource> {
        Task task;

        @Override
        protected DrawableResource doInBackground(Task... taskParam) {
            task = taskParam[0];

            FileResource f;
            synchronized (ImageLoader.class) {
                f = fileCache.get(task.urlEncoded);
            }
            // evicted since the task was queued
            if (f == null) return null;

            Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 uses 4 bytes per pixel, so a 500x400 image charges 800,000 bytes to the
            // memory budget.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            bitmap = getResizedBitmap(BitmapFactory.decodeFile(f.file.getPath(), options), task.imageView.getWidth());
            // A deleted or corrupt file is dropped, so the next load downloads the image again.
            if (bitmap == null) {
                removeFileResource(task.urlEncoded);
                return null;
            }

            DrawableResource drawableResource = new DrawableResource(new BitmapDrawable(task.imageView.getResources(), bitmap));
            cacheDrawableResource(task.urlEncoded, drawableResource);

            return drawableResource;
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(DrawableResource drawableResource) {
            super.onPostExecute(drawableResource);
            // A null result falls into setDrawableResource's catch, which sets the placeholder.
            task.setDrawableResource(drawableResource);
            if (task != null)
                task.onAsyncEnd(drawableResource != null && drawableResource.size > 0);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (task != null)
                task.onAsyncEnd(false);
        }
    }

    /**
     * Wraps the socket factory of an SSLContext set up with the platform's default key managers,
     * trust managers and randomness, and limits every socket it creates to TLSv1.1 and TLSv1.2.
     */
    class SSLSocketFact extends SSLSocketFactory {

        private SSLSocketFactory internalSSLSocketFactory;

        public SSLSocketFact() throws KeyManagementException, NoSuchAlgorithmException {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            internalSSLSocketFactory = context.getSocketFactory();
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return internalSSLSocketFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return internalSSLSocketFactory.getSupportedCipherSuites();
        }

        /**
         * Each createSocket overload delegates to the wrapped factory, then passes the result
         * through enableTLSOnSocket.
         */
        @Override
        public Socket createSocket() throws IOException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Null and non-SSL sockets are returned unchanged.
         */
        private Socket enableTLSOnSocket(Socket socket) {
            if (socket != null && (socket instanceof SSLSocket)) {
                ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }
            return socket;
        }
    }
}
