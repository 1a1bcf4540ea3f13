/*
 * Plays a video from the book inline, looked up through the factory by the feed's "dataFileId".
 * Its MediaPlayer draws into a Surface built on a TextureView, beneath a layout of play and
 * fullscreen buttons. Once the texture is ready, the player is prepared and left paused at the
 * start. The play button stops the page's current player if it belongs to another element, makes
 * this player the current one, and starts it. The play button reappears whenever the player
 * pauses, stops or finishes. Fullscreen hands the position to a separate VideoView in the root's
 * wrapper, and closing it hands the position back. ccPage keeps a single current player that all
 * media elements share.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.alnelia.publi.Book;
import com.alnelia.publi.Publi;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccElement;
import com.alnelia.publi.pdf.ccPDF.ccElementFactory;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.io.File;
import java.io.IOException;

public class ccVideo extends FrameLayout implements ccElement {

    ccElement.Settings settings;
    private View playBtn;
    private View fullscreenBtn;
    private MediaPlayer mediaPlayer;
    private ScalableVideoHolder videoHolder;
    private File mediaFile;
    private Surface surface;

    /**
     * The file is resolved here, before init, so that init can hide the buttons when there is
     * nothing to play. The settings argument is used only for the file id; init stores the
     * settings.
     */
    public ccVideo(Context context, Book book, ccElement.Settings settings) {
        super(context);
        int id = settings.feed.optInt("dataFileId", 0);
        mediaFile = ccElementFactory.getFile("video", id, book);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the shared playback only when it belongs to this element, leaving any other
        // element's video running.
        if (ccPage.getCurrentMediaPlayer() == mediaPlayer) {
            ccPage.stopMediaPlayback();
        }
        // The page leaves for good (a page shown again gets new elements): the player and its
        // surface are released.
        mediaPlayer.release();
        if (surface != null) surface.release();
    }

    @Override
    public void init(ccElement.Settings settings) {
        this.settings = settings;

        // The border width becomes padding on every side, so the video is drawn inside the border.
        setPadding(settings.border, settings.border, settings.border, settings.border);

        videoHolder = new ScalableVideoHolder(getContext());
        videoHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(videoHolder);

        videoHolder.setSurfaceTextureListener(surfaceTextureListener);

        // With this element as root, inflate returns this element, so a tap anywhere on the video,
        // apart from the buttons, pauses playback.
        inflate(getContext(), R.layout.cc_video, this).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // tapping the video pauses it while it is playing
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }
        });

        playBtn = findViewById(R.id.cc_play_btn);
        fullscreenBtn = findViewById(R.id.cc_fullscreen_btn);

        // Without a file on disk, both buttons are hidden, so playback cannot be started.
        if (mediaFile == null || !mediaFile.exists()) {
            playBtn.setVisibility(View.GONE);
            fullscreenBtn.setVisibility(View.GONE);
        }

        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ccPage.getCurrentMediaPlayer() != null && ccPage.getCurrentMediaPlayer() != mediaPlayer) {
                    ccPage.stopMediaPlayback();
                }

                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    try {
                        view.setVisibility(View.GONE);
                        // A player that is already current was prepared by an earlier start and
                        // only paused, so it resumes where it stopped. Otherwise startVideo resets
                        // and prepares it again.
                        if (ccPage.getCurrentMediaPlayer() == mediaPlayer) {
                            mediaPlayer.start();
                        }
                        else {
                            ccPage.setCurrentMediaPlayer(mediaPlayer);
                            startVideo();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Overriding pause and stop brings the play button back on every pause, including those
        // from tapping the video, from stopMediaPlayback, or from entering fullscreen.
        mediaPlayer = new MediaPlayer() {
            @Override
            public void pause() throws IllegalStateException {
                super.pause();
                playBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void stop() throws IllegalStateException {
                super.stop();
                playBtn.setVisibility(View.VISIBLE);
            }
        };
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public ccElement.Settings getSettings() {
        return settings;
    }

    @Override
    public int validate() {
        return 0;
    }

    @Override
    public void save() {
    }

    @Override
    public void reset() {
    }

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // The Surface is kept in a field so onDetachedFromWindow can release it.
            // startVideo(true) then prepares the player without starting playback.
            mediaPlayer.setSurface(surface = new Surface(videoHolder.getSurfaceTexture()));
            startVideo(true);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.e("Surface texture", "destroyed");
            // Returning false keeps the TextureView from releasing the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            Log.e("Surface texture", "updated");
        }
    };

    private void startVideo() {
        startVideo(false);
    }

    /**
     * With initOnly true the player is prepared and parked at 1 ms; with false it plays, and the
     * play button is hidden.
     */
    private void startVideo(final boolean initOnly) {
        // no file to play
        if (mediaFile == null) return;

        try {
            // Stopping and resetting return the player to its idle state whatever it was doing
            // before, since setDataSource is accepted only in that state.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mediaFile.getAbsolutePath());
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    mediaPlayer.start();
                    if (initOnly) {
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(1);
                    }
                    else {
                        playBtn.setVisibility(View.GONE);
                    }
                }
            });
            // prepare() runs synchronously, and the fullscreen button gets its handler only after
            // a preparation succeeds, so it does nothing until then.
            mediaPlayer.prepare();

            fullscreenBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewGroup fullscreenWrap = getRootView().findViewById(R.id.fullscreen_video_wrapper);
                    playFullscreen(fullscreenWrap, mediaFile, mediaPlayer, playBtn);
                }
            });
        }
        catch (IOException ignored) {
            // The file cannot be played: the player is not kept as current, and the play button
            // comes back.
            if (ccPage.getCurrentMediaPlayer() == mediaPlayer) ccPage.setCurrentMediaPlayer(null);
            playBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds no behaviour to TextureView beyond its constructors.
     */
    private class ScalableVideoHolder extends TextureView {

        public ScalableVideoHolder(Context context) {
            super(context);
        }

        public ScalableVideoHolder(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ScalableVideoHolder(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    /**
     * The position and playing state are read before pausing, so fullscreen continues from the
     * same point in the same state. The wrapper's context must be a Publi, because the back
     * listener is registered on it.
     */
    public static void playFullscreen(final ViewGroup fullscreenWrap, File mediaFile, final MediaPlayer mediaPlayer, final View playBtn) {
        final int seekTo = mediaPlayer.getCurrentPosition();
        final boolean wasPlaying = mediaPlayer.isPlaying();
        if (wasPlaying) {
            mediaPlayer.pause();
        }
        fullscreenWrap.setVisibility(View.VISIBLE);
        fullscreenWrap.bringToFront();
        fullscreenWrap.setClickable(true);
        final ViewGroup videoViewWrap = fullscreenWrap.findViewById(R.id.fullscreen_video_view);
        videoViewWrap.setVisibility(View.VISIBLE);
        videoViewWrap.removeAllViews();
        RelativeLayout videoWrap = new RelativeLayout(fullscreenWrap.getContext());
        videoWrap.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoViewWrap.addView(videoWrap);
        final VideoView videoView = new VideoView(fullscreenWrap.getContext());
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        videoView.setLayoutParams(videoParams);
        videoView.setZOrderOnTop(true);
        videoWrap.addView(videoView);
        final MediaController mediaController = new MediaController(fullscreenWrap.getContext());
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(videoView);

        final Publi.OnBackListener backListener = new Publi.OnBackListener() {
            @Override
            public boolean onBack() {
                // Back and the close button both close fullscreen and remove this listener, so it
                // is not left registered after the view has gone.
                closeFullscreen(fullscreenWrap, videoViewWrap, videoView, mediaPlayer, playBtn);
                ((Publi) fullscreenWrap.getContext()).removeOnBackListener(this);
                return false;
            }
        };

        ((Publi) fullscreenWrap.getContext()).addOnBackListener(backListener);

        fullscreenWrap.findViewById(R.id.fullscreen_video_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFullscreen(fullscreenWrap, videoViewWrap, videoView, mediaPlayer, playBtn);
                ((Publi) fullscreenWrap.getContext()).removeOnBackListener(backListener);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaController.setEnabled(true);
                videoView.start();
                if (!wasPlaying) {
                    videoView.pause();
                }
                // Any position of 1 ms or less, or at or past the end, becomes 1. For example,
                // 5000 of 60000 stays 5000, while 60000 of 60000 becomes 1.
                videoView.seekTo(seekTo > 1 && seekTo < mediaPlayer.getDuration() ? seekTo : 1);
                mediaController.show();
            }
        });
        videoView.setVideoPath(mediaFile.getAbsolutePath());
        videoView.requestFocus();
    }

    /**
     * The position goes back to the inline player only while some player is current. For example,
     * a VideoView at 12000 of 60000 sets the inline player to 12000, and a VideoView at the end
     * sets it to 1. Playback resumes inline only if the fullscreen view was playing.
     */
    public static void closeFullscreen(ViewGroup fullscreenWrap, ViewGroup videoViewWrap, VideoView videoView, MediaPlayer mediaPlayer, View playBtn) {
        if (ccPage.getCurrentMediaPlayer() != null) {
            mediaPlayer.seekTo(videoView.getCurrentPosition() < videoView.getDuration() ?
                    videoView.getCurrentPosition() : 1);
            ccPage.setCurrentMediaPlayer(mediaPlayer);
            if (videoView.isPlaying()) {
                mediaPlayer.start();
                // the play button of this video, among others on the page
                playBtn.setVisibility(View.GONE);
            }
        }
        // The VideoView is stopped and removed before the wrappers are hidden, so none of its
        // playback outlives the fullscreen overlay.
        videoView.stopPlayback();
        videoViewWrap.removeAllViews();
        videoViewWrap.setVisibility(View.GONE);
        fullscreenWrap.setVisibility(View.GONE);
    }
}
