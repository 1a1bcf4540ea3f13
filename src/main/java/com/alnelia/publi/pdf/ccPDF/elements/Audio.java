/*
 * Plays a local audio file when its note icon is tapped, using one MediaPlayer shared by every
 * Audio view, and animates the icon while it plays. Static state holds that player, the view now
 * playing, and a frame and direction pair that a Handler ticks once a second. A tap stops the
 * player if it is playing; otherwise it registers the player with ccPage, loads and starts the
 * file, and starts the animation. Completion, detaching the playing view, or the player no longer
 * playing ends the animation.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.io.File;

public class Audio extends RelativeLayout{
	private static MediaPlayer mediaPlayer;
	private static Audio currentlyPlayingAudioView;
	private static int animationFrame=1;
	private static int animationDirection=1;
	private static Handler animationHandler=new Handler();
	
	/**
	 * Each tick moves the frame and bounces it between 0 and 2: starting at frame 1 with direction
	 * 1 it goes 2, 1, 0, 1, 2, showing the right, middle and left note icons. It then posts itself
	 * again one second later.
	 */
	private static Runnable animationRunnable=new Runnable() {
		@Override
		public void run() {
			if(currentlyPlayingAudioView==null || currentlyPlayingAudioView.getParent()==null || !mediaPlayer.isPlaying()){
				stopAnimation();
				return;
			}
			
			animationFrame+=animationDirection;
			if(animationFrame>=2){
				animationDirection=-1;
			}
			else if(animationFrame<=0)
				animationDirection=1;
			
			int id=0;
			switch (animationFrame) {
				case 0:
					id=R.drawable.cc_note_left_ico;
					break;
				case 1:
					id=R.drawable.cc_note_ico;
					break;

				case 2:
					id=R.drawable.cc_note_right_ico;
					break;
			}
			((ImageView)currentlyPlayingAudioView.findViewById(R.id.cc_audio_ico)).setImageResource(id);
			startAnimation();
		}
	};
	/**
	 * Puts the animation back on the middle frame. Pending ticks are cancelled only when a view
	 * was playing.
	 */
	public static void stopAnimation(){
		animationFrame=1;
		animationDirection=1;
		
		if(currentlyPlayingAudioView!=null){
			((ImageView)currentlyPlayingAudioView.findViewById(R.id.cc_audio_ico)).setImageResource(R.drawable.cc_note_ico);
			currentlyPlayingAudioView=null;
			animationHandler.removeCallbacks(animationRunnable);
		}
	}
	public static void startAnimation(){
		animationHandler.postDelayed(animationRunnable, 1000);
	}
	
	private File audioFile;

	public Audio(Context context,File file) {
		super(context);
		audioFile=file;
		init();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Only the view that started playback stops it on detach, and only while the player is
		// still playing.
		if(this == currentlyPlayingAudioView && mediaPlayer!=null){
			if(mediaPlayer.isPlaying()){
				stopAnimation();
				ccPage.stopMediaPlayback();
			}
		}
	}
	
	private void init(){
		// The first Audio built creates the player and every later one reuses it; its completion
		// listener resets the icon.
		if(mediaPlayer==null){
			mediaPlayer=new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopAnimation();
				}
			});
		}
		
		setSoundEffectsEnabled(false);
		inflate(getContext(), R.layout.cc_audio, this);
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(audioFile==null || !audioFile.exists() )
					return;
				
				stopAnimation();
				// Stopping goes through ccPage, which stops the player and clears its reference,
				// so the next tap sees a stopped player and plays again.
				if(!(mediaPlayer!=null && mediaPlayer.isPlaying())){
					ccPage.stopMediaPlayback();
					
					ccPage.setCurrentMediaPlayer(mediaPlayer);
					try {
						// reset returns the player to its idle state, which setDataSource needs
						// after an earlier play or stop; prepare loads the file synchronously on
						// this thread.
						mediaPlayer.reset();
						mediaPlayer.setDataSource(audioFile.getAbsolutePath());
						mediaPlayer.prepare();
						mediaPlayer.start();
						
						currentlyPlayingAudioView=Audio.this;
						startAnimation();
					} catch (Exception e) {
						// On failure no view is marked as playing and no animation starts.
						Log.e("Media error", e.getMessage());
					}
				}
				else ccPage.stopMediaPlayback();
			}
		});
	}
	

}
