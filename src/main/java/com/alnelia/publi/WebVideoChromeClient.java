/*
 * Shows a WebView's full-screen video view over the whole activity window, inside a black holder
 * that swallows touches, and restores the activity afterwards. onShowCustomView saves the
 * requested orientation and window flags on first entry, attaches the holder to the window's decor
 * view and allows user-chosen rotation. onHideCustomView detaches it through clear() and puts the
 * saved settings back. customView is non-null exactly while a holder is attached, and
 * hideCustomView uses it to let the host dismiss the view itself.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebVideoChromeClient extends WebChromeClient {

    private FrameLayout customViewContainer;
    private CustomViewCallback customViewCallback;
    private ViewGroup customViewWrapper;
    private int entranceOrientationSettings;
    private int entranceWindowFlags;
    public View surface;
    // The loading progress view shown while the video is loading
    private View mVideoProgressView;
    private Activity activity;
    public WebView webView;
    public View customView;
    private FullscreenHolder mFullscreenContainer;
    private CustomViewCallback mCustomViewCallback;
    private int mOriginalOrientation;

    public WebVideoChromeClient(WebView webView) {
        this.webView = webView;
        // The WebView's context must be an Activity, otherwise this cast throws.
        this.activity = (Activity) webView.getContext();
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // When a view is already shown it is swapped out without saving settings again, so the
        // values saved on first entry survive until the final hide.
        if (customView != null) {
            clear();
        } else {
            mOriginalOrientation = activity.getRequestedOrientation();
            entranceWindowFlags = activity.getWindow().getAttributes().flags;
        }
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        mFullscreenContainer = new FullscreenHolder(activity);
        // The int argument is a child index; MATCH_PARENT is -1, which appends, and FrameLayout's
        // default layout params already fill the parent.
        mFullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
        decor.addView(mFullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
        customView = view;
        mCustomViewCallback = callback;
        // Lets the video rotate with the device; the orientation saved on entry is restored on
        // hide.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Get the view to be shown while a video is loading
     */
    @Override
    public View getVideoLoadingProgressView() {
        if (mVideoProgressView == null) {
            mVideoProgressView = LayoutInflater.from(webView.getContext()).inflate(R.layout.video_progress, null);
        }
        return mVideoProgressView;
    }

    /**
     * Hide the custom view if one is showing
     *
     * @return true if a custom view was hidden, false otherwise
     */
    public boolean hideCustomView() {
        if (customView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }

    /**
     * Detaches the holder and forgets the view and callback without touching orientation or flags;
     * callers restore those themselves when needed.
     */
    private void clear() {
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        customView = null;
        mCustomViewCallback = null;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (customView == null) {
            return;
        }

        // Taken before clear(), which sets the field to null.
        CustomViewCallback viewCallback = mCustomViewCallback;
        clear();

        viewCallback.onCustomViewHidden();
        activity.setRequestedOrientation(mOriginalOrientation);
        // Only the bits in the mask change, so FLAG_FORCE_NOT_FULLSCREEN returns to its state on
        // entry: set if it was set then, cleared otherwise.
        activity.getWindow().setFlags(entranceWindowFlags, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        // Consumes all touches so they don't reach the views underneath
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

}
