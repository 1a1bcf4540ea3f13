/*
 * Displays the full-screen view a WebView offers for video by placing it in a container and
 * wrapper supplied by the host, and removes it again when full screen ends. The WebView calls
 * onShowCustomView and onHideCustomView, while hideCustomView lets the host dismiss the view
 * itself. All three rely on mCustomView, which is non-null exactly while a view is shown. The
 * WebView's context must be an Activity, because window flags are changed through that cast.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class VideoWebChromeClient extends WebChromeClient {

    private View mCustomView;
    private WebView webView;
    private FrameLayout customViewContainer;
    private CustomViewCallback customViewCallback;
    private ViewGroup customViewWrapper;
    // The loading progress view shown while the video is loading
    private View mVideoProgressView;

    public VideoWebChromeClient(WebView webView, FrameLayout customViewContainer, ViewGroup customViewWrapper) {
        this.webView = webView;
        this.customViewContainer = customViewContainer;
        this.customViewWrapper = customViewWrapper;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one view is shown at a time: a second request is refused by telling its own
        // callback it is already hidden, and the current view stays in place.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        customViewContainer.setVisibility(View.VISIBLE);
        customViewWrapper.setVisibility(View.VISIBLE);
        customViewContainer.addView(view);
        customViewCallback = callback;

        Activity activity = (Activity) webView.getContext();
        // Marks the window as not full screen; onHideCustomView clears this same flag.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Get the view to be shown while a video is loading
     */
    @Override
    public View getVideoLoadingProgressView() {
        if (mVideoProgressView == null) {
            // Inflated once on first request and reused for every later video.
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
        if (mCustomView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // A hide that arrives when nothing is shown, including a repeated call, does nothing
        // beyond the superclass call.
        if (mCustomView == null) {
            return;
        }

        customViewContainer.setVisibility(View.GONE);
        customViewWrapper.setVisibility(View.GONE);
        mCustomView.setVisibility(View.GONE);
        customViewContainer.removeView(mCustomView);
        ((Activity) webView.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Notifies the WebView that the view it supplied is no longer shown; mCustomView is reset
        // only after this.
        customViewCallback.onCustomViewHidden();
        mCustomView = null;

    }

}
