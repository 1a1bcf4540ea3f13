/*
 * Shows book pages in a WebView and decides what happens when a link in a page is followed. init
 * sets up cookies, caching and JavaScript, and installs a video chrome client and the
 * BookPageClient defined here. BookPageClient sends web links to an outside app and acts on marker
 * links that close the book, open a file, open another library book or compose an email. Other
 * URLs load in the view. OnPageFinishedListeners run once for each load that began with
 * onPageStarted. Text-selection action modes are replaced by one that does nothing. Pausing stops
 * page media through JavaScript before the WebView timers are paused.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

public class BookHTML extends WebView {
	private BookBrowser parentBrowser;
	/**
	 * Set true in onPageStarted and cleared in onPageFinished, so listeners run only for a load
	 * that actually started; a finish callback with no start before it notifies no one.
	 */
	private boolean loadInProgress;
	private WebVideoChromeClient webVideoChromeClient;
	
	private ArrayList<OnPageFinishedListener> onPageFinishedListeners = new ArrayList<BookHTML.OnPageFinishedListener>();
	
	public interface OnPageFinishedListener { 
	    public void onPageFinished(); 
	}
	
	public BookHTML(Context context) {
		super(context);
		
		// The other constructors rely on the field's default of false.
		loadInProgress = false;
		
		init();
	}
	
	public BookHTML (Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public BookHTML (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	public BookHTML (Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		
		init();
	}
	
	/**
	 * This is the only constructor that sets parentBrowser, and the close-book link does nothing
	 * while that field is null.
	 */
	public BookHTML (Context context, BookBrowser browser) {
		super(context);
		
		parentBrowser = browser;
		
		init();
	}
	
	private void init () {
	    CookieManager cookieManager = CookieManager.getInstance();

	    // The per-WebView third-party cookie setting exists only from Lollipop on; older versions
	    // can only turn cookies on globally.
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        cookieManager.setAcceptThirdPartyCookies(this, true);
	    } else {
	        cookieManager.setAcceptCookie(true);
	    }
	    
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);
		 
		// Transparent, so what lies behind shows until the page paints.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		   
		// The reference is kept so getWebVideoChromeClient can return the same client that is
		// installed.
		setWebChromeClient(webVideoChromeClient = new WebVideoChromeClient(this));
		setWebViewClient(new BookPageClient());
		
		WebSettings settings = getSettings();
		settings.setDatabaseEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		settings.setLoadsImagesAutomatically(true);
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());
		// 1024 * 1024 * 5 = 5,242,880 bytes, which is 5 MiB.
		settings.setAppCacheMaxSize(1024*1024*5L);
		// A cached copy is used even when it is stale, and the network is used only when there is
		// no cached copy.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		settings.setEnableSmoothTransition(true);
		settings.setDomStorageEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setLightTouchEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setUseWideViewPort(true);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
	}
	
	public WebVideoChromeClient getWebVideoChromeClient() {
		return webVideoChromeClient;
	}
	
	public void addOnPageFinishedListener (OnPageFinishedListener listener) {
		this.onPageFinishedListeners.add(listener);
	}
	/**
	 * Passing null removes every listener instead of just one.
	 */
	public void removeOnPageFinishedListener (OnPageFinishedListener listener) {
		if (listener == null) {
			this.onPageFinishedListeners.clear();
		} else {
			this.onPageFinishedListeners.remove(listener); 
		}
	}
	
	/**
	 * Both overloads return an ActionMode whose methods do nothing, so the system selection
	 * toolbar never appears and the given callback is never called.
	 */
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		return dummyActionMode();
	}
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		return dummyActionMode();
	}
	/**
	 * Every setter in this action mode is empty and every getter returns null, including getMenu
	 * and getMenuInflater.
	 */
	public ActionMode dummyActionMode () {
		return new ActionMode() {
			
			@Override
			public void setTitle(int resId) {
				
			}
			
			@Override
			public void setTitle(CharSequence title) {
				
			}
			
			@Override
			public void setSubtitle(int resId) {
				
			}
			
			@Override
			public void setSubtitle(CharSequence subtitle) {
				
			}
			
			@Override
			public void setCustomView(View view) {
				
			}
			
			@Override
			public void invalidate() {
				
			}
			
			@Override
			public void finish() {
				
			}
			
			@Override
			public CharSequence getTitle() { return null; }
			
			@Override
			public CharSequence getSubtitle() { return null; }
			
			@Override
			public View getCustomView() { return null; }
			
			@Override
			public MenuInflater getMenuInflater() { return null; }
			
			@Override
			public Menu getMenu() { return null; }
		};
	}
	
	public class BookPageClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			loadInProgress = true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			if (loadInProgress) {
				for (BookHTML.OnPageFinishedListener listener : onPageFinishedListeners) {
					listener.onPageFinished();
				}
			}
			
			loadInProgress = false;
		}
		
		/**
		 * Older systems call this string overload and newer ones call the request overload; both
		 * go through handleUri.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUri(view, Uri.parse(url));
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUri(view, request.getUrl());
		}
		
		/**
		 * Returning true tells the WebView the link was handled and must not load; returning false
		 * lets the WebView load it itself.
		 */
		private boolean handleUri (WebView view, Uri uri) {
			if (uri != null) {
				String url = uri.toString();

				if (url != null) {
					if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("www.") || url.startsWith("ftp.")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						getContext().startActivity(intent);
						return(true);
					} else if (url.endsWith("?close-book=true")) {
						if (parentBrowser != null && Publi.activity != null) {
							Publi.activity.onBack(null);
						}
	
						return true;
					} else if (url.endsWith("?openin")) {
						File f = new File(Uri.parse(url.substring(0, url.length() - "?openin".length())).getPath());
						 
						String mime = URLConnection.guessContentTypeFromName(f.getAbsolutePath());
						
						if (!f.exists()) {
							Toast.makeText(getContext(), R.string.error_open_file, Toast.LENGTH_LONG).show();
						} else if (mime == null) {
							Toast.makeText(getContext(), R.string.error_open_file, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							// FileProvider.getUriForFile throws unless the authority matches a
							// declared provider and the file lies under that provider's configured
							// paths.
							intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileprovider", f), mime);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
							// Checks that some app can handle the intent first, so a missing
							// viewer gives a toast and not an ActivityNotFoundException.
							if (view.getContext().getPackageManager().queryIntentActivities(intent, 0).size()>0) {
								view.getContext().startActivity(intent);
							} else {
								Toast.makeText(getContext(), R.string.error_open_filetype, Toast.LENGTH_LONG).show();
							}
						}
						
						return true;
					} 

				}
				
				// The parameter holds a numeric book ID. Any failure here, such as a non-numeric
				// ID or a null activity, is swallowed, and the check at the "open-book-library"
				// branch below still stops the URL from loading.
				try {	
					if (uri != null && uri.getQueryParameter("open-book-library") != null) {
						int bookID = Integer.valueOf(uri.getQueryParameter("open-book-library"));
						
						Publi.activity.onBack(null);
						
						@SuppressWarnings("deprecation")
						Book book = Publi.activity.library.getBookByID(bookID);
						
						LibraryBookAction action = new LibraryBookAction(Publi.activity, book);
						action.onClick(view);
						
						return true;
					}
				} catch (Exception ex) { }
				
				if (uri != null && uri.toString().toLowerCase().contains("www.")) {
					uri = Uri.parse("http://" + uri.toString().substring(uri.toString().indexOf("www.")));
				}
				
				if (uri != null && uri.toString().toLowerCase().contains("/?referrer=safari")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    view.getContext().startActivity(intent);
					return true;
				} else	if (uri != null && uri.toString().toLowerCase().contains("open-book-library")) {
					
					return true;
				} else if (uri != null && uri.toString().startsWith("mailto:")) {
					Activity activity = Publi.activity;
					
					if (activity != null) {
						String email = uri.toString().split("\\?subject")[0].replace("mailto:", "");
						
						String subject = null;
						String body = null;

						try {
							String query = uri.getQuery();
							if (!query.equals("")) {
								subject = query.split("&")[0].replace("subject=", "");
								body = query.split("&")[1].replace("body=", "").replace("undefined\r\n", "");   
							}
						} catch (Exception ex) {
							body = null;
						}
						
						activity.startActivity(newEmailIntent(activity, email, subject, body, null));
						view.reload();
						
						return true;
					}
				}
			}
			
			// Reached when nothing above matched, or when a mailto link comes while Publi.activity
			// is null, so the WebView loads the URL.
			return false;
		}
	}
	
    /**
     * ACTION_SEND with the type message/rfc822. EXTRA_EMAIL takes an array, so the single address
     * is wrapped.
     */
    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");
        return intent;
    }
    
    /**
     * Media is stopped while the page can still run script. pauseTimers then pauses JavaScript
     * timers for all WebViews in the process, not just this one.
     */
    @Override
    public void onPause(){
    	stopMedia();
        super.onPause();
        
        this.pauseTimers();
    }
    public void stopMedia(){
        try{
            // The JavaScript try/catch covers pages that have no stopAllMedia function, and the
            // Java catch swallows anything loadUrl throws.
            this.loadUrl("javascript:try{stopAllMedia();} catch (e){}");
        }
        catch(Exception e){
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        
        // Undoes the process-wide pauseTimers call made in onPause.
        this.resumeTimers();
    }
}
