package com.peldazo.lel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;

/**
 * 
 * The MP3Player activity can play video from a provided url,
 * it handles unloading and cleaning once the activity is destroyed.
 */
public class MP3PlayerActivity extends Activity
implements MediaPlayer.OnPreparedListener,
MediaPlayer.OnErrorListener,
MediaPlayer.OnBufferingUpdateListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnVideoSizeChangedListener,
MediaController.MediaPlayerControl
{

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	/**
	 * The activity itself is the MediaPlayerControl given to mc, so each control method below
	 * checks mp for null, since mp is released and nulled in hide() and onDestroy().
	 */
	private MediaPlayer mp = null;
	private SurfaceView sview = null;
	private SurfaceHolder holder = null;
	private MediaController mc = null;
	private AudioManager audiomanager = null;
	Handler handler;
	private float volume;
	/**
	 * Set once prepareAsync has been called: a surface created again, when the user comes back,
	 * only gets the display.
	 */
	private boolean preparing = false;
	
	/**
	 * On Activity created,
	 * Checks if the user is not logged redirect him if necessary,
	 * creates a MediaPlayer from the intent's content,
	 * sets various options and parameters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mp3_player);
		
		if (!ActivitiesHelper.redirect_if_cookie_missing(this,MainActivity.class,"auth_token"))
		{		
			/*
			 * Retrieve the url from the activity that called it
			 * in order to play it from the right source
			 */
			String url = getIntent().getExtras().getString("url");
			
			// This is final because the surface callback dismisses it later.
			final ProgressDialog progress;
			getBaseContext();
			
			RelativeLayout.LayoutParams layoutParams;
			
			// Retrieve the surface view to display the video into.
			sview = (SurfaceView)findViewById(R.id.surface_view);
			
			// set the view size to maximum
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			sview.setLayoutParams(layoutParams);
			
			// The dialog closes when the surface is created, not when preparation ends. Each catch
			// below also closes it.
			progress = ProgressDialog.show(this, "", "Chargement de la ressource sonore...", true);
			audiomanager = (AudioManager)getSystemService(AUDIO_SERVICE);
			
			mp = new MediaPlayer();
			// The stream type is set before the data source and before preparation.
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        
			/*
			 * We are using the surface holder vision in order to display
			 * the video as soon as its loaded
			 */
			try
			{
				Log.d("DEBUG",url);
				
				handler = new Handler();
				// Create the media controller which is the native equivalent of play/pause/etc buttons
				mc = new MediaController(this) {
					// Any hide() releases the player and finishes the activity. show() is always
					// given 10 × 3,600,000 ms, which is 10 hours, so the timed hide does not end
					// playback.
					@Override
					public void hide() // intercept this, it is only going to be call when player finished
					{
						// release and prevent leaks, cleaning garbage collection
						if (mp != null) { mp.release(); mp = null; }
						if (mc != null) { mc = null; }
						finish(); // finish the activity (call to destroy)
					}
				};
				
				mp.setDataSource(this,Uri.parse(url));
				mp.setOnPreparedListener(this);
				mp.setOnErrorListener(this);
				mp.setOnBufferingUpdateListener(this);
				mp.setOnCompletionListener(this);
				mp.setOnVideoSizeChangedListener(this);
				
				Log.d("DEBUG","Preparing surface view");
				
				holder = sview.getHolder();
				holder.setKeepScreenOn(true);
				// Preparation waits for the surface: setDisplay must come before prepareAsync, and
				// both run once the surface exists.
				holder.addCallback(new SurfaceHolder.Callback()
				{
					@Override
					public void surfaceChanged(SurfaceHolder holder, int format,int width, int height)
					{
					}
					
					@Override
					public void surfaceCreated(SurfaceHolder sholder)
					{
						holder = sholder;
						if (mp == null) return; // released by hide() or onDestroy()
						mp.setDisplay(holder); // set the holder to which at least one is displayed, if not an illegal state exception is thrown 
						if (!preparing) { preparing = true; mp.prepareAsync(); } // call an asynchronous prepare (see stream is not brought before time)
						progress.dismiss();
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {}
				});
				
			}
			catch (IllegalArgumentException e) { e.printStackTrace(); progress.dismiss(); ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable)); }
			catch (SecurityException e) { e.printStackTrace(); progress.dismiss(); ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable)); }
			catch (IllegalStateException e) { e.printStackTrace();; progress.dismiss(); ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable)); }
			catch (IOException e) { e.printStackTrace(); progress.dismiss(); ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable)); }
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Popups are dismissed when the activity pauses.
		ActivitiesHelper.dismiss(); // dismiss any displayed popup
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    if (!ActivitiesHelper.redirect_if_cookie_missing(this,MainActivity.class,"auth_token"))
	    {		
	       EasyTracker.getInstance().activityStart(this);
	       tracked = true;
	    }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (ActivitiesHelper.redirect_if_cookie_missing(this,MainActivity.class,"auth_token")) { }
	}
	
	
	@Override
	public void onStop() 
	{
	    super.onStop();
	    if (tracked)
	    	EasyTracker.getInstance().activityStop(this);
	    tracked = false;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Destroy subscribed components and delete them
		if (mp != null) { 
			mp.release();
			mp = null;
		}
		// Release is guarded because hide() may already have released and nulled the player.
		if (mc != null) { mc = null; }
	}
	
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		Log.d("DEBUG","Media player prepared");
		
		// A late prepare after hide() or onDestroy() has nulled the player or controller does
		// nothing.
		if (mp == null || mc == null) return;
		
		//---- SET THE MEDIA CONTROLLER
		
		mc.setMediaPlayer(this); // this activity itself implements the MediaPlayerControl interface in order to work
		mc.setAnchorView(findViewById(R.id.controller_holder)); // Set the anchor to which the MediaController will be pinned
		mc.setEnabled(true);
		
		/*
		 * Post a runnable to the thread to action the MediaController.show() with
		 * a not so short value, we are talking 10 hours or so.
		 */
	    handler.post(new Runnable()
	    {
	        public void run()
	        {
	    		// The runnable runs later, so the null check is repeated here.
	    		if (mp != null && mc != null) mc.show(10 * 3600000); // keeps the mediacontroller shown
	        }
	    });
		
		//	@ SET THE MEDIA CONTROLLER
		
		int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        // An audio-only stream reports a 0 × 0 size. 0/0 is NaN, which takes the else branch and
        // gives a width of 0 and the full screen height. For a 1280 × 720 video (1.78) on a 720 ×
        // 1280 screen (0.56), the surface becomes 720 × 405.
        float videoProportion = (float) videoWidth / (float) videoHeight;
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        float screenProportion = (float) screenWidth / (float) screenHeight;
        android.view.ViewGroup.LayoutParams lp = sview.getLayoutParams();
        // Fit the surface to the screen while keeping the video's proportions
        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        sview.setLayoutParams(lp);
		
        // as soon as everything is ready, we start the media
		mediaPlayer.start();
	}

	
	@Override
	public boolean onError(MediaPlayer mediaPlayer,int what,int extra)
	{
		Log.d("DEBUG","Media player error " + what + " with extra " + extra);
		// Returning true marks the error as handled, so the player does not then call
		// onCompletion.
		return true; // we decided to treat the error
	}
	
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) { }

	@Override
	public void onCompletion(MediaPlayer mp) { }
	
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) { }
	
	
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// Returning false leaves the touch unconsumed.
		if (mc != null && mp != null) mc.show(10 * 3600000); // hack to never hide the mediacontroller unless media finished
		return false;
	}
	
	@Override
	public boolean canPause() { return true; }

	@Override
	public boolean canSeekBackward() { return true; }

	@Override
	public boolean canSeekForward() { return true; }

	@Override
	public int getAudioSessionId()
	{
		return (mp == null ? 0 : mp.getAudioSessionId());
	}

	@Override
	public int getBufferPercentage()
	{
		// This always reports 0 buffered.
		return 0;
	}

	@Override
	public int getCurrentPosition()
	{
		return (mp == null ? 0 : mp.getCurrentPosition());
	}
	
	@Override
	public int getDuration()
	{
		return (mp == null ? 0 : mp.getDuration());
	}

	@Override
	public boolean isPlaying()
	{
		return (mp == null ? false : mp.isPlaying());
	}

	@Override
	public void pause()
	{
		if (mp != null) mp.pause();
	}

	@Override
	public void seekTo(int pos)
	{
		if (mp != null) mp.seekTo(pos);
	}

	@Override
	public void start()
	{
		if (mp != null) mp.start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if (sview != null)
	    {
	        int videoWidth = mp.getVideoWidth();
	        int videoHeight = mp.getVideoHeight();
	        // This is the same fit as in onPrepared, run again with the new screen size.
	        float videoProportion = (float) videoWidth / (float) videoHeight;
	        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
	        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
	        float screenProportion = (float) screenWidth / (float) screenHeight;
	        android.view.ViewGroup.LayoutParams lp = sview.getLayoutParams();
	        // Fit the surface to the screen while keeping the video's proportions
	        if (videoProportion > screenProportion) {
	            lp.width = screenWidth;
	            lp.height = (int) ((float) screenWidth / videoProportion);
	        } else {
	            lp.width = (int) (videoProportion * (float) screenHeight);
	            lp.height = screenHeight;
	        }
	        sview.setLayoutParams(lp);
	    }
	}
}
