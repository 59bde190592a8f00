/*
 * Runs a three-image welcome slideshow, after deleting the stored "welcome" data and calling
 * ActivitiesHelper.redirect toward HomePageActivity with the "auth_token" key. slideshow_pos is a
 * 1-based position shared by the swipe listener and the timer handler: image_ids[slideshow_pos -
 * 1] is the image on screen and dots[slideshow_pos - 1] is the checked radio button. A Timer
 * advances one image every four seconds by messaging a main-thread Handler. A left or right swipe
 * on the gallery moves the slideshow and restarts that timer. Reaching the third image stops the
 * timer and shows button3, and login and subscribe open their activities.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ViewSwitcher;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own ImageSwitcher view factory and gallery selection listener; the selection
 * callbacks are empty, so only swipes on the gallery and the timer move the slideshow.
 */
public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

	/**
	 * Replaced by each timerInit call; callers cancel the old one first, and the swipe handlers
	 * rely on onCreate having already set it.
	 */
	private Timer timer;

	/**
	 * Two pairs are used: in_left with out_right for going back, and in_right with out_left for
	 * going forward; each move sets its pair on the switcher before changing the image.
	 */
	private Animation in_left;
	private Animation in_right;
	private Animation out_left;
	private Animation out_right;
	
	/**
	 * Value n means image n is shown, in the range 1 to 3, so image_ids[slideshow_pos] is the next
	 * image while the position is below 3.
	 */
	private Integer slideshow_pos;

    private ImageSwitcher switcher;

	/**
	 * Its length, 3, sets the gallery's item count.
	 */
	private Integer[] thumb_ids = {
			R.drawable.redesign_img1,
	        R.drawable.redesign_img2,
	        R.drawable.redesign_img3
	};
	
    private Integer[] image_ids = {
    		R.drawable.redesign_img1,
            R.drawable.redesign_img2,
            R.drawable.redesign_img3
    };
    
    /**
     * Radio buttons used as page dots, in image order.
     */
    private Integer[] dots = {
    		R.id.radioButton1,
            R.id.radioButton2,
            R.id.radioButton3
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	APIHelper.deleteData(this, "welcome");
    	ActivitiesHelper.redirect(this, HomePageActivity.class, "auth_token", true, null);
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
		
		// Matches the image set below, image_ids[0], which is image 1.
		slideshow_pos = 1;
        
        switcher = (ImageSwitcher) findViewById(R.id.switcher);
        // Must come before setImageResource, since the switcher shows images in the views the
        // factory makes.
        switcher.setFactory(this);
        
	    in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
	    out_left = AnimationUtils.loadAnimation(this, R.animator.slide_out_left);
	    in_right = AnimationUtils.loadAnimation(this, R.animator.slide_in_right);
	    out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
	    
	    // The forward pair is the default, matching the timer's direction.
	    switcher.setInAnimation(in_right);
	    switcher.setOutAnimation(out_left);
	    
	    switcher.setImageResource(image_ids[0]);
        
        Gallery g = (Gallery) findViewById(R.id.gallery);
        g.setAdapter(new ImageAdapter(this));
        g.setOnItemSelectedListener(this);
        // Only left and right swipes act; top and bottom are no-ops.
        g.setOnTouchListener(new OnSwipeTouchListener() {
        	public void onSwipeTop() { }
            
        	public void onSwipeLeft() {
        		if (MainActivity.this.slideshow_pos < 3)
        		{
        			switcher.setInAnimation(in_right);
            	    switcher.setOutAnimation(out_left);
        			
        			// Lifts a 0 to 1 so the dots index below never becomes -1.
        			if (MainActivity.this.slideshow_pos == 0)
        				MainActivity.this.slideshow_pos++;
        			
        			RadioButton old = (RadioButton)findViewById(dots[MainActivity.this.slideshow_pos - 1]);
					old.setChecked(false);

        			
	    			// Example: at 1 this shows image_ids[1], the position becomes 2 and dots[1] is
	    			// checked.
	    			switcher.setImageResource(image_ids[MainActivity.this.slideshow_pos]);
	    			MainActivity.this.slideshow_pos++;
	    			RadioButton current = (RadioButton)findViewById(dots[MainActivity.this.slideshow_pos - 1]);
					current.setChecked(true);
					if (MainActivity.this.slideshow_pos == 3)
					{
						// On the last image auto-advance stops and the button is revealed.
						MainActivity.this.timer.cancel();
						MainActivity.this.findViewById(R.id.button3).setVisibility(View.VISIBLE);
					}
					else
					{
						// Cancelling and re-creating restarts the four-second countdown, so the
						// next auto-advance comes a full period after the swipe.
						MainActivity.this.timer.cancel();
						timerInit();
					}
        		}
        	}
        	
        	public void onSwipeRight() {
        		
        		switcher.setInAnimation(in_left);
        	    switcher.setOutAnimation(out_right);
        		
        		if (MainActivity.this.slideshow_pos == 3)
        		{
        			// Leaving the last image hides the button again, and the timer restarted below
        			// resumes auto-advance.
        			MainActivity.this.findViewById(R.id.button3).setVisibility(View.GONE);
        		}
        			if (MainActivity.this.slideshow_pos > 0)
        			{
        				MainActivity.this.timer.cancel();
        				timerInit();
            			// At 1 nothing moves, though the timer is still restarted. Example: at 3,
            			// dots[2] is unchecked, the position becomes 2 and image_ids[1] is shown.
            			if (MainActivity.this.slideshow_pos > 1)
            			{
            				RadioButton old = (RadioButton)findViewById(dots[MainActivity.this.slideshow_pos - 1]);
            				old.setChecked(false);
                			MainActivity.this.slideshow_pos--;
            				
            				MainActivity.this.switcher.setImageResource(image_ids[MainActivity.this.slideshow_pos - 1]);
            				RadioButton current = (RadioButton)findViewById(dots[MainActivity.this.slideshow_pos - 1]);
            				current.setChecked(true);
            			}
        				
        			}
        	}
            
        	public void onSwipeBottom() { }
        });
        
        timerInit();
    }
    
    private void timerInit()
	{
		// Timer tasks run on a background thread, so the view changes are handed to this Handler
		// on the main looper.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
            /* Handler called on the main UI thread */
            public void handleMessage(Message inputMessage) {

            	switcher.setInAnimation(in_right);
        	    switcher.setOutAnimation(out_left);
        	    // The current dot is unchecked before moving and the dot at the new position
        	    // checked at the end; if the position is already 3, the same dot is unchecked and
        	    // checked again.
        	    RadioButton old = (RadioButton)findViewById(dots[MainActivity.this.slideshow_pos - 1]);
				old.setChecked(false);
        	    
            	if (MainActivity.this.slideshow_pos < 3)
            	{
            		switcher.setImageResource(image_ids[MainActivity.this.slideshow_pos]);
            		MainActivity.this.slideshow_pos++;
            	}
				// Also true when a tick arrives with the position already at 3, in which case the
				// timer is cancelled again and nothing else changes.
				if (MainActivity.this.slideshow_pos == 3)
				{
					MainActivity.this.timer.cancel();
					MainActivity.this.findViewById(R.id.button3).setVisibility(View.VISIBLE);
				}
				 
				RadioButton current = (RadioButton)findViewById(dots[MainActivity.this.slideshow_pos - 1]);
				current.setChecked(true);
            }
        };
        // The first tick comes after 4000 ms and then every 4000 ms; fixed-rate scheduling keeps
        // to the planned start times.
        int delay = 4000;
        int period = 4000;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask(){
            public void run() {
            	// handleMessage reads neither the 1 nor the null object; only the message's
            	// arrival matters.
            	Message completeMessage = handler.obtainMessage(1, null);
                completeMessage.sendToTarget();
            }
        }, delay, period);
    }

	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * ViewSwitcher asks the factory for each of its two children; both fill the switcher and scale
     * images to fit on a white background.
     */
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(Color.WHITE);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }

    
    /**
     * Gives the gallery one item per entry in thumb_ids.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context context;

        public ImageAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return thumb_ids.length;
        }

        /**
         * The position serves as both item and id.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new ImageView on every call, without reusing convertView, and sets no drawable
         * on it.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	ImageView i = new ImageView(context);
    		
    		i.setAdjustViewBounds(true);
    		i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    		
    		return i;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    /**
     * Takes a View so it has the signature that a layout onClick attribute requires.
     */
    public void login(View view)
    {
    	ActivitiesHelper.redirect(this, LoginActivity.class, null, false, null);
    }
    

    
    public void subscribe(View view)
    {
    	ActivitiesHelper.redirect(this, SubscribeActivity.class, null, false, null);
    }
    
    /**
     * Paired with activityStop in onStop so the tracker sees while the screen is visible.
     */
    public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
