/*
 * An inline video element that plays a file on a TextureView and can hand playback to a fullscreen
 * VideoView and back. Each time the texture becomes available a new MediaPlayer is made, bound to
 * a new Surface and prepared from mediaFile; setMediaFile must run before that moment, or the play
 * and fullscreen buttons are hidden. The play button starts the player and registers it with
 * ccPage; a pause or the end of playback shows the button again. The static playFullscreen and
 * closeFullscreen carry the position and playing state across the two views. When the texture is
 * destroyed the player and surface are released.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.alnelia.publi.Publi;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.io.File;
import java.io.IOException;

public class Video extends Element {

	/**
	 * Null until the texture is available and again after it is destroyed, so every use checks it
	 * first.
	 */
	private MediaPlayer mediaPlayer;
	private ScalableVideoHolder videoHolder;
	private File mediaFile;
	private Surface surface;

	public Video(Context context) {
		super(context);
		init();
	}
	public Video(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public Video(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void init(){
		super.init();
		videoHolder = new ScalableVideoHolder(getContext());
		videoHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		addView(videoHolder);
		videoHolder.setSurfaceTextureListener(surfaceTextureListener);
		// View.inflate with this as root adds the layout's views to this element and returns this
		// element, so the listener below pauses on any tap on the element that no child handles.
		View videoView = View.inflate(getContext(), R.layout.cc_video, this);
		videoView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mediaPlayer != null && mediaPlayer.isPlaying())
					mediaPlayer.pause();
			}
		});
		findViewById(R.id.cc_play_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Ignored while no player exists yet or it is already playing.
				if (mediaPlayer == null || mediaPlayer.isPlaying())
					return;
				try {
					v.setVisibility(View.GONE);
					ccPage.setCurrentMediaPlayer(mediaPlayer);
					mediaPlayer.start();
				} catch (Exception e) {
					// not started: the button stays to try again
					v.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public void setMediaFile(File mFile) {
		this.mediaFile = mFile;
	}

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  public static void playFullscreen(final ViewGroup fsContainer, final File mediaFile, final MediaPlayer mediaPlayer, final View playBtn){
		// Position and playing state are read before pausing, since pause changes the latter;
		// pausing the inline player also shows its play button through its pause override.
		final int seekTo = mediaPlayer.getCurrentPosition();
		final boolean wasPlaying = mediaPlayer.isPlaying();
		if (wasPlaying)
			mediaPlayer.pause();
		
		fsContainer.setVisibility(View.VISIBLE);
		fsContainer.bringToFront();
		// A clickable container takes the taps, so they do not reach the page underneath.
		fsContainer.setClickable(true);
		
		final ViewGroup fvContainer = fsContainer.findViewById(R.id.fullscreen_video_view);
		fvContainer.setVisibility(View.VISIBLE);
		// Clears any video left over from a previous fullscreen run.
		fvContainer.removeAllViews();
		
		RelativeLayout vContainer = new RelativeLayout(fsContainer.getContext());
		vContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		fvContainer.addView(vContainer);
		
		final VideoView videoView = new VideoView(fsContainer.getContext());
		RelativeLayout.LayoutParams vLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		vLp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		videoView.setLayoutParams(vLp);
		// Puts the VideoView's surface above the window, so the inline video cannot draw over it.
		videoView.setZOrderOnTop(true);
		vContainer.addView(videoView);
		
		final MediaController fullscreenControls = new MediaController(fsContainer.getContext());
		videoView.setMediaController(fullscreenControls);
		fullscreenControls.setAnchorView(videoView);
		videoView.setVideoPath(mediaFile.getAbsolutePath());
		videoView.requestFocus();
		
		final Publi.OnBackListener backListener = new Publi.OnBackListener(){
			@Override
			public boolean onBack() {
				// Closing by back hands the position back and then unregisters this listener.
				closeFullscreen(fsContainer, fvContainer, videoView, mediaPlayer, playBtn);
				((Publi)fsContainer.getContext()).removeOnBackListener(this);
				return false;
			}
		};
		((Publi)fsContainer.getContext()).addOnBackListener(backListener);

		// Closing by the button also takes the back listener away.
		View closeButton = fsContainer.findViewById(R.id.fullscreen_video_close);
		closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				closeFullscreen(fsContainer, fvContainer, videoView, mediaPlayer, playBtn);
				((Publi)fsContainer.getContext()).removeOnBackListener(backListener);
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer vmp) {
				fullscreenControls.setEnabled(true);
				fullscreenControls.show();
				// Started and at once paused when the inline player was paused, so the fullscreen
				// view shows a frame but waits.
				videoView.start();
				if (!wasPlaying){
					videoView.pause();
				}
				// Example: seekTo 5000 with duration 60000 gives 5000; a position of 0 or 1, or
				// one at or past the inline player's duration, gives 1.
				videoView.seekTo((seekTo > 1 && seekTo < mediaPlayer.getDuration()) ? seekTo : 1);
            }
        });
	}

	public static void closeFullscreen(ViewGroup fsContainer, ViewGroup fvContainer, VideoView vView, MediaPlayer mPlayer, View playBtn){
		// Example: the fullscreen view at 30000 of 60000 makes the inline player seek to 30000; at
		// the end (60000 of 60000) it goes back to 1.
		mPlayer.seekTo((vView.getCurrentPosition() < vView.getDuration()) ? vView.getCurrentPosition() : 1);

		ccPage.setCurrentMediaPlayer(mPlayer);

		// The inline player resumes only if the fullscreen view was playing; otherwise the play
		// button stays as its pause left it.
		if (vView.isPlaying()){
			mPlayer.start();
			playBtn.setVisibility(View.GONE);
		}
		vView.stopPlayback();
		fvContainer.removeAllViews();
		fvContainer.setVisibility(View.GONE);
		fsContainer.setVisibility(View.GONE);
	}

	private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
			// A new player is made each time the surface becomes available; its pause() override
			// shows the play button again. The one before went with its surface.
			mediaPlayer = new MediaPlayer() {
				// Show the play button again whenever playback is paused
				@Override
				public void pause() throws IllegalStateException {
					super.pause();
					Video.this.findViewById(R.id.cc_play_btn).setVisibility(View.VISIBLE);
				}
			};
			// The Surface is kept in a field so onSurfaceTextureDestroyed can release it.
			mediaPlayer.setSurface(Video.this.surface = new Surface(videoHolder.getSurfaceTexture()));
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Video.this.findViewById(R.id.cc_play_btn).setVisibility(View.VISIBLE);
				}
			});
			if (mediaFile != null && mediaFile.exists()) {
				try {
					mediaPlayer.setDataSource(mediaFile.getAbsolutePath());
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// pause() here is the override, so once the file is loaded the play
							// button is visible and the position is back at the start.
							mediaPlayer.start();
							mediaPlayer.pause();
							mediaPlayer.seekTo(0);
						}
					});
					mediaPlayer.prepare();

					// The fullscreen button gets its handler only when setDataSource and prepare
					// did not throw an IOException.
					findViewById(R.id.cc_fullscreen_btn).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The fullscreen container is looked up by id from the root view,
							// outside this element.
							Video.playFullscreen((ViewGroup) getRootView().findViewById(R.id.fullscreen_video_wrapper), mediaFile, mediaPlayer, Video.this.findViewById(R.id.cc_play_btn));
						}
					});
				} catch (IOException e) {
					// A file that cannot be played gets no buttons, as a missing one.
					Video.this.findViewById(R.id.cc_play_btn).setVisibility(View.GONE);
					Video.this.findViewById(R.id.cc_fullscreen_btn).setVisibility(View.GONE);
				}
			}else {
				Video.this.findViewById(R.id.cc_play_btn).setVisibility(View.GONE);
				Video.this.findViewById(R.id.cc_fullscreen_btn).setVisibility(View.GONE);
			}
		}
		@Override
		public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {
		}
		@Override
		public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture texture) {
			// The player and the surface made for this texture are released with it.
			if (mediaPlayer != null) {
				// Page playback is stopped only when this player is the current one, so another
				// element's media is left running.
				if (ccPage.getCurrentMediaPlayer() == mediaPlayer) ccPage.stopMediaPlayback();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (surface != null) surface.release();
			return false;
		}
		@Override
		public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
		}
	};
	@Override
	public int evaluate() {
		return -1;
	}

	/**
	 * Adds nothing to TextureView beyond its constructors.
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

	private class MediaControl implements android.widget.MediaController.MediaPlayerControl{

		public void start() {
			mediaPlayer.start();
		}
		public void pause() {
			mediaPlayer.pause();
		}
		public int getDuration() {
			return mediaPlayer.getDuration();
		}
		public int getCurrentPosition() {
			return mediaPlayer.getCurrentPosition();
		}
		public void seekTo(int pos) {
			mediaPlayer.seekTo(pos);
		}
		public boolean isPlaying() {
			return mediaPlayer.isPlaying();
		}
		public int getBufferPercentage() {
			return 0;
		}
		public boolean canPause() {
			return true;
		}
		public boolean canSeekBackward() {
			return true;
		}
		public boolean canSeekForward() {
			return true;
		}
		public int getAudioSessionId() {
			return 0;
		}
	}
	

}
