/*
 * A page element that plays an audio file from the book when tapped, with a note icon that rocks
 * left and right while it plays. The MediaPlayer, the animation Handler and the owning view are
 * static and shared by every ccAudio, so starting one audio takes the player from any other.
 * Tapping the owner while it plays pauses; tapping again resumes without reloading; tapping
 * another view stops page playback and reloads the player with that view's file. The animation
 * reposts itself every second until playback stops or the owner leaves the window, and detaching
 * the playing owner stops playback.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnelia.publi.Book;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccElement;
import com.alnelia.publi.pdf.ccPDF.ccElementFactory;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.io.File;

public class ccAudio extends FrameLayout implements ccElement{

  private File audioFile;
  private static MediaPlayer mediaPlayer;
  private static Handler animationHandler;
  private static ccAudio currentlyPlayingAudioView;
  /**
   * Frame 0, 1 and 2 pick the left, center and right icon; the direction is +1 or -1.
   */
  private static int animationFrame = 1;
  private static int animationDirection = 1;
  public ImageView noteIco;
  private ccElement.Settings settings;

  public static Handler getAnimationHandler() {
    if (animationHandler == null) {
      animationHandler = new Handler();
    }
    return animationHandler;
  }

  public static void stopAnimation(){
    animationFrame = 1;
    animationDirection = 1;
    if (currentlyPlayingAudioView != null){
      currentlyPlayingAudioView.noteIco.setImageResource(R.drawable.cc_note_ico);
      // Callbacks are removed only when some view owns the player; frame and direction are reset
      // either way.
      getAnimationHandler().removeCallbacks(animationRunnable);
    }
  }

  private static Runnable animationRunnable = new Runnable() {
    @Override
    public void run() {
      // Checked on each tick, so the animation ends by itself once the owner is detached or the
      // player is paused or finished.
      if (currentlyPlayingAudioView == null || currentlyPlayingAudioView.getParent() == null || !mediaPlayer.isPlaying()){
        stopAnimation();
        return;
      }
      // Trace from frame 1, direction 1: 2 (right, direction -1), 1 (center), 0 (left, direction
      // 1), 1, 2, one step per second.
      animationFrame += animationDirection;
      if (animationFrame >= 2) {
        animationDirection = -1;
      }else if (animationFrame <= 0) {
        animationDirection = 1;
      }
      int resource = 0;
      switch (animationFrame) {
      case 0:
        resource = R.drawable.cc_note_left_ico;
        break;
      case 1:
        resource = R.drawable.cc_note_ico;
        break;
      case 2:
        resource = R.drawable.cc_note_right_ico;
        break;
      }
      currentlyPlayingAudioView.noteIco.setImageResource(resource);
      startAnimation();
    }
  };

  public static void startAnimation(){
    // Each call posts one more run 1000 ms later; the first icon change comes after that delay.
    getAnimationHandler().postDelayed(animationRunnable, 1000);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Only the owner that is actually playing stops playback when removed; a paused owner keeps
    // its state.
    if (this != currentlyPlayingAudioView || mediaPlayer == null || !mediaPlayer.isPlaying())
      return;
    stopAnimation();
    ccPage.stopMediaPlayback();
  }

  public ccAudio(Context context, Book book, ccElement.Settings settings){
    super(context);
    // The file is always looked up as "audio", whatever the feed's dataType says.
    audioFile = ccElementFactory.getFile("audio",settings.feed.optInt("dataFileId", 0), book);
  }

  @Override
  public void init(final Settings settings) {
    this.settings = settings;
    // The first ccAudio to init creates the shared player; its completion listener resets the icon
    // and stops the animation.
    if (mediaPlayer == null){
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          stopAnimation();
        }
      });
    }
    noteIco = new ImageView(getContext());
    noteIco.setImageDrawable(getResources().getDrawable(R.drawable.cc_note_ico));
    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, 30);
    lp.gravity = Gravity.CENTER;
    noteIco.setLayoutParams(lp);
    noteIco.setAdjustViewBounds(true);
    addView(noteIco);
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (audioFile != null && audioFile.exists()){
          if (mediaPlayer != null && mediaPlayer.isPlaying() && currentlyPlayingAudioView == ccAudio.this) {
            ccPage.pauseMediaPlayback();
            stopAnimation();
          } else {
            // Resumes only if ccPage still holds this player; if another player became current
            // since, the file is loaded again below.
            if (currentlyPlayingAudioView == ccAudio.this && mediaPlayer != null && ccPage.getCurrentMediaPlayer() == mediaPlayer){
              mediaPlayer.start();
              startAnimation();
            } else {
              ccPage.stopMediaPlayback();
              ccPage.setCurrentMediaPlayer(mediaPlayer);
              try {
                // reset() clears the file the player held before, so setDataSource can load a new
                // one; prepare() runs synchronously.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Ownership moves only after start succeeds.
                currentlyPlayingAudioView = ccAudio.this;
                startAnimation();
              } catch (Exception e) {
                // Nobody owns the unprepared player: the previous owner loads its file again.
                currentlyPlayingAudioView = null;
                Log.e("Media error", e.getMessage());
              }
            }
          }
        }
      }
    });
  }

  @Override
  public ccElement.Settings getSettings() {
    return settings;
  }

  @Override public int validate() {
    return 0;
  }
  @Override public void save() {}
  @Override public void reset() {}
}
