/*
 * Plays a slideshow of the user's weight-record pictures. onCreate fetches the curves JSON, and
 * onTaskComplete collects each record's date, weight and picture URL, sorts by date string and
 * drops placeholder pictures. get_next_picture downloads the pictures one at a time, each on its
 * own thread, then start_movie runs a Timer that shows one picture and its weight per tick on the
 * main thread. pictures_urls, pictures_weights and drawables share indexes, and slideshow_pos
 * walks them.
 */
package com.peldazo.lel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DietMovieActivity extends Activity implements APIHelper.AsyncGetListener {
	
	private ArrayList<String> pictures_urls;
	private ArrayList<Double> pictures_weights;
	HashMap<String, Double> datesWeights;
	private Timer timer;
	private Integer slideshow_pos;
	private int pictures_amount;
	/**
	 * Handoff slot: the download thread writes the decoded picture here and the handler moves it
	 * into drawables; the timer handler later reuses it for the picture on screen.
	 */
	private Drawable display_me = null;
	private ArrayList<Drawable> drawables = new ArrayList<Drawable>();
	
	public DietMovieActivity() {
		super();
		this.pictures_urls = new ArrayList<String>();
		this.pictures_weights = new ArrayList<Double>();
		this.datesWeights = new HashMap<String, Double>();
}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if( ActivitiesHelper.redirect_if_cookie_missing( this, MainActivity.class, "auth_token" ) )
			return;
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		setContentView(R.layout.activity_diet_movie);
		slideshow_pos = 0;
		pictures_amount = 0;

		{
			String url = APIHelper.domain + "mes-courbes.json?system=ios";
			APIHelper.NetworkGetTask objAsyncTask =  new APIHelper.NetworkGetTask(this); 
			objAsyncTask.setShowDialog(true);
			objAsyncTask.execute(url);
		}
	}
	
	// Downloads the pictures one after the other, then starts the slideshow
	public void get_next_picture( final int index ) {
		// Past the last URL every download has finished, so the slideshow starts; with no URLs it
		// starts at once.
		if( index >= pictures_urls.size() )
		{
			start_movie();
			return;
		}
		// Created on the calling thread's looper, so handleMessage and the next recursive call run
		// there and downloads stay strictly one after another.
		final Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message message) {
				// A failed download leaves display_me null, and that null is still added so
				// indexes stay aligned with pictures_urls and pictures_weights.
				drawables.add(display_me);
				display_me = null;
				TextView tv = (TextView)findViewById(R.id.counter);
				// The counter shows pictures still to load, e.g. 10 pictures with 3 loaded shows
				// 7.
				tv.setText("" + (pictures_amount-drawables.size()));
				get_next_picture(index + 1);
		    }
		  };
		final String stringified_url = pictures_urls.get(index);
		Thread thread = new Thread() {
		    public void run() {
		        try {
				Log.d("debug", "going to display " + stringified_url);
		            URL thumb_u = new URL(stringified_url);
			    InputStream thumb_s = thumb_u.openStream();
			    try {
				    display_me = Drawable.createFromStream(thumb_s, "src");
			    } finally {
				    thumb_s.close();
			    }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			// Sent even after an exception so the chain moves on to the next index.
			handler.sendEmptyMessage(0);
		    }
		};
		thread.start();
	}

	@Override
	public void onTaskComplete(String result) {
		JSONObject remote;
		if( result.equals("") )
			remote = new JSONObject();
		else 
		{
			Log.d("debug", result);
			try {
				remote = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		
		DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Any JSON or view error in this block is caught and ignored below, leaving the screen
		// without a slideshow.
		try {
			HashMap<String, String> datesPictures = new HashMap<String, String>();
			
			Iterator<String> keyIterator = remote.keys();
			ArrayList<String> keys = new ArrayList<String>();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				// Only the weight_records key is read; each record is an array whose entries 1, 2
				// and 3 hold the date, the weight and the picture URL.
				if(!(key.contentEquals("objective")
						|| key.contentEquals("low_imc")
						|| key.contentEquals("big_imc")
						|| key.contentEquals("fat_imc") ) )
					if(key.contentEquals("weight_records"))
					{
						JSONArray keyval = remote.getJSONArray(key);
						for (int j = 0; j < keyval.length(); j++) {
							JSONArray record = keyval.getJSONArray(j);
							// A repeated date is listed once, but its later record overwrites the
							// stored picture and weight.
							if(!keys.contains(record.getString(1)))
								keys.add(record.getString(1));
							datesPictures.put(record.getString(1),record.getString(3));
							datesWeights.put(record.getString(1), record.getDouble(2));
						}
					}

			}
			Collections.sort(keys);
			for(String key: keys) {
				String stringified_url = datesPictures.get(key);
				Log.d("debug", stringified_url);
				// Records pointing at the placeholder image are left out, so they get neither a
				// download nor a slide.
				if(stringified_url.equals("/pictures/original/missing.png"))
					continue;
				pictures_urls.add(stringified_url);
				pictures_weights.add(datesWeights.get(key));
				
			}
			pictures_amount = pictures_urls.size();
			((TextView)findViewById(R.id.counter)).setText("" + (pictures_amount));
			((TextView)findViewById(R.id.counter)).setVisibility(View.VISIBLE);
			((ProgressBar)findViewById(R.id.loading)).setVisibility(View.VISIBLE);
			get_next_picture(0);
		} catch (Exception e) {
		}
		
	}

	public void start_movie() {
		((TextView)findViewById(R.id.helper)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.counter)).setVisibility(View.GONE);
		((ProgressBar)findViewById(R.id.loading)).setVisibility(View.GONE);
		timerInit();
	}
	
	private void timerInit() {
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@SuppressLint("NewApi")
			@Override
			public void handleMessage(Message inputMessage) {
				// A null picture from a failed download is skipped, but the position still
				// advances, so its weight is not shown either.
				if( slideshow_pos < pictures_amount ){
					display_me = drawables.get(slideshow_pos);
					if(display_me != null)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							((ImageView) findViewById(R.id.gallery)).setBackground(display_me);
		                } else {
							((ImageView) findViewById(R.id.gallery)).setBackgroundDrawable(display_me);
		                }
						((TextView)findViewById(R.id.textView1)).setText(Double.toString(pictures_weights.get(slideshow_pos)) + "kg");;
					}
					slideshow_pos ++;
				}
				// After the last picture the timer stops and imageView1 appears; replay_movie
				// hides it again.
				if( slideshow_pos >= pictures_amount ){
					timer.cancel();
					findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				}
			}
		};

		int delay = 0; // start of iteration delay, in milliseconds
		// Each full 12 pictures adds a divisor step: 30 pictures give 1000 / (2 + 1) = 333 ms, 0
		// to 11 give 1000 ms, and 48 give 200, raised to 250.
		int period = 1000 / (this.pictures_amount / 12 + 1) ; // period of iteration, in milliseconds
		if(period < 250)
			period = 250;
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// The TimerTask runs on the Timer's own thread, so it only posts a message and the
				// handler changes views on the main looper.
				Message completeMessage = handler.obtainMessage(1, null);

				completeMessage.sendToTarget();
			}
		}, delay, period);
	}
	
	public void replay_movie( View v ) {
		// Replaying reuses the downloaded drawables; timerInit builds a new Timer because a
		// cancelled Timer cannot schedule again.
		slideshow_pos = 0;
		findViewById(R.id.imageView1).setVisibility(View.GONE);
		timerInit();
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop()
	{
	    super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
