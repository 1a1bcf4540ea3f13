/*
 * Opens a book's PDF through the MuPDF viewer core, either from the book's content file or from an
 * in-memory buffer, and produces page thumbnails that are cached as JPEG files in the book's
 * content/thumbs directory. setThumbnail reuses a cached file when one exists, decrypting it first
 * for encrypted books, and otherwise renders the page off the UI thread through createThumbnail,
 * which draws, compresses and stores it. Results reach the caller's ImageView and
 * ThumbnailListener on the UI thread from AsyncTask callbacks, or directly when the cached file is
 * unencrypted.
 */
package com.alnelia.publi.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.viewer.MuPDFCore;
import com.alnelia.publi.Book;
import com.alnelia.publi.FileCrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;


public class PDFCore extends MuPDFCore {
	Book book;
	Context context;
	
	public interface ThumbnailListener {
		void onThumbnailSet(ImageView img, int width, int height);
	};
	
	public PDFCore(Context ctx, Book book) throws Exception {
		super(book.getContentFile().getAbsolutePath());	
		this.book = book;
		context = ctx;	
	}

	public PDFCore(Context ctx, Book book, byte buffer[], String magic) throws Exception {
		super(buffer,magic);
		this.book = book;
		context = ctx;
	}



	/**
	 * Returns the running task only when a new thumbnail is rendered for a non-null view; every
	 * other path returns null, including the encrypted cache path, which still starts a task. The
	 * listener then receives the decoded or rendered size, or 0x0 when decoding fails.
	 */
	public AsyncTask setThumbnail (final int pageNumber, 
			int height, 
			final ImageView imageView, 
			final ThumbnailListener listener) {
		PointF pageSize = getPageSize(pageNumber);
		// Keeps the page aspect ratio: a 600x800 page asked at height 200 gives round(200 * 0.75)
		// = 150.
		final int width = Math.round(((float)height)*(pageSize.x/pageSize.y));
		
		final File dir = new File(book.getDirectory(), "/content/thumbs");
		final File thumbFile = new File(dir,"thumbnail_"+pageNumber+".jpg");
		int imageWidth = 0; 
		int imageHeight  = 0;
		if(thumbFile.exists()) {
			if(book.encrypted) {
				AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>(){
					@Override
					protected Bitmap doInBackground(Void... params) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap bm;
						try {
							// Decryption uses the book's PDF password; if it throws, the file is
							// decoded as a plain JPEG instead, so unencrypted thumbnails still
							// load for encrypted books.
							ByteArrayOutputStream out = FileCrypt.decrypt(book.getPDFPassword(), thumbFile);
							bm = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size(), options);
						} catch (Exception e) {
							bm = BitmapFactory.decodeFile(thumbFile.getPath(), options);
						}
						return bm;
					}
					
					@Override
					protected void onPostExecute(Bitmap res) {
						super.onPostExecute(res);
						if(imageView!=null) {
							int width = 0; 
							int height  = 0;
							if(res!=null){
								width = res.getWidth();
								height = res.getHeight();
								imageView.setImageBitmap(res);
							} else {
								// A null bitmap leaves the view with a fixed grey background, and
								// the listener gets a 0x0 size.
								imageView.setBackgroundColor(Color.parseColor("#858585"));
							}
							if(listener!=null) listener.onThumbnailSet(imageView, width, height);
						}
					}
				};
				task.execute();
				
			} else {
				// Unencrypted cached thumbnails are decoded synchronously on the calling thread,
				// and the listener is notified even when imageView is null.
				if(imageView!=null) {
					 BitmapFactory.Options options = new BitmapFactory.Options();
					 options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					 Bitmap bm = BitmapFactory.decodeFile(thumbFile.getPath(), options);
					 if(bm!=null) {
						 imageWidth = bm.getWidth();
						 imageHeight = bm.getHeight();				 
						 imageView.setImageBitmap(bm);
					 } else {
						 imageView.setBackgroundColor(Color.parseColor("#858585"));
					 }
				}
				if(listener!=null) listener.onThumbnailSet(imageView, imageWidth, imageHeight);
			}					
		} else {
			// The bitmap is allocated here on the calling thread, so the page size must already be
			// known; rendering into it happens later in the background.
			final Bitmap thumbnailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888 );
			// Creates the thumbs folder before any write, since createThumbnail opens the file
			// directly.
			dir.mkdirs();
			if(imageView!=null) {
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
		
					@Override
					protected Void doInBackground(Void... params) {
						createThumbnail(thumbFile, thumbnailBitmap,pageNumber, width,height);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						int width = 0;
						int height = 0;
						try {
							if(thumbnailBitmap!=null){
								imageView.setImageBitmap(thumbnailBitmap);	
								width = thumbnailBitmap.getWidth();
								height = thumbnailBitmap.getHeight();
							} else {
								imageView.setBackgroundColor(Color.parseColor("#858585"));
							}
						} catch(Exception e) {
							height = 0;
						}
						if(listener!=null) listener.onThumbnailSet(imageView, width, height);
					}
				};
				task.execute();
				return task;
			} else {
				// Without a view nothing is rendered or cached; the listener only learns the size
				// the thumbnail would have.
				if(listener!=null) listener.onThumbnailSet(null, width, height);
			}
		}
		return null;
	}
	
	/**
	 * Draws the whole page into the given bitmap, stores it as JPEG at quality 82 (encrypted with
	 * the book's password when the book is encrypted), and returns the same bitmap. Write failures
	 * are only printed, so the caller still shows the rendered image.
	 */
	private Bitmap createThumbnail (File file, Bitmap bitmap, int pageNumber, int width, int height) {
		Cookie cookie = new Cookie();
		// On API levels 11 to 13 only, the bitmap is cleared to transparent before drawing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
					Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				bitmap.eraseColor(Color.TRANSPARENT);				
		}
		drawPage(bitmap, pageNumber, 
				width, height, 
				0, 0, width, height, cookie);
		
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out);        
        try {
        	if(book.encrypted){
            	FileCrypt.encrypt(book.getPDFPassword(), new ByteArrayInputStream(out.toByteArray()), file);
        	} else {
            	byte[] bytes = out.toByteArray();
            	try (FileOutputStream fstream = new FileOutputStream(file)) {
            		fstream.write(bytes);
            		fstream.flush();
            	}
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return bitmap;
	}
		
	 /**
	  * Holds this object's monitor so the password check does not overlap other synchronized calls
	  * on the same core.
	  */
	 @Override
	 public synchronized boolean needsPassword() {
		 return super.needsPassword();
	 }
	 
	 @Override
	 public synchronized boolean authenticatePassword(String password) {
		 return super.authenticatePassword(password);
	 }


}
