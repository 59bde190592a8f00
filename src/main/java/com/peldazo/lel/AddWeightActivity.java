/*
 * Lets the user enter a weight with its date, time and an optional photo, then posts it to the web
 * service. onCreate builds the hour, minute and day wheels, shows the cached weight, and starts a
 * GET for either the user's data or, when an "id" extra is given, one existing record.
 * onTaskComplete then fills in the shown weight unless the user has already moved the graduation
 * view. validate posts weight and date on a worker thread, and a Handler finishes on the UI thread
 * by caching the returned weight and, if a photo was taken, calling sendPicture. The photo goes
 * from camera capture to crop to Base64 text in encodedImage, which sendPicture uploads once
 * weight_record_id is known.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.peldazo.lel.graduation_view.GraduationView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the listener to the NetworkGetTask started in onCreate; onTaskComplete parses the text
 * that task hands back.
 */
public class AddWeightActivity extends FlyableActivity implements APIHelper.AsyncGetListener, View.OnClickListener {

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	/**
	 * Weight read from the server in onTaskComplete; stays 0 until a reply arrives.
	 */
	private Float last_weight = 0f;
    private long last_weight_date = 0;
    private APIHelper.NetworkGetTask objAsyncTask = null;
    /**
     * Request codes told apart in onActivityResult: a camera result leads to doCrop, a crop result
     * to handleSmallCameraPhoto.
     */
    static final int CAMERA_PIC_REQUEST = 1111;
    static final int PIC_CROP = 1112;
    /**
     * Set once a cropped photo has been encoded; together with a known weight_record_id it decides
     * whether sendPicture uploads anything.
     */
    private boolean changedPicture = false;
    /**
     * Base64 text of the cropped photo as a JPEG, filled by handleSmallCameraPhoto and read by
     * sendPicture.
     */
    private String encodedImage;
    /**
     * Created along with the photo; the upload thread in sendPicture messages it so the loading
     * indicator is closed on the UI thread.
     */
    private Handler waitForPicturePosted = null;
    private String[] array_spinner;  
    private static int counter = 0;
    /**
     * -1 means a new entry; it holds a record id taken from the "id" extra, from the server reply
     * in validate, or set by AddWeightRecordTask.
     */
    public int weight_record_id = -1;
    private Dialog timeDialog = null;
    /**
     * Kept in step with the wheels by the time listener; 12:00 only until onCreate reads the
     * clock.
     */
    private int hour = 12;
    private int minute = 0;
    private Dialog dialog=null;
    private boolean timeChanged = false;
    private boolean timeScrolled=false;
    /**
     * MediaStore entry made before the camera starts; doCrop falls back to it when the camera
     * result carries no URI.
     */
    private static Uri mCapturedImageURI;
    /**
     * Date sent by validate; month is 1-based, and for an existing record these come from its
     * "date" extra instead of the day wheel.
     */
    private int day,month,year;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		fan.setViews(R.layout.activity_add_weight, R.layout.fan);
		
		super.addFan();

		// The screen is only set up when redirect_if_cookie_missing returns false for
		// "auth_token"; MainActivity is the redirect target otherwise.
		if (!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
			
			TextView title = (TextView)findViewById(R.id.activity_title);
			if (title!=null) title.setText("Entrez votre poids");

			final WheelView hours = (WheelView) findViewById(R.id.hour);
			// Wheel index equals the value, so getCurrentItem is the hour itself; e.g. index 7 is
			// shown as "07h".
			NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02dh");
			hourAdapter.setItemResource(R.layout.wheel_text_item);
			hourAdapter.setItemTextResource(R.id.text);
			hours.setViewAdapter(hourAdapter);
			// Cyclic so scrolling past 23 wraps round to 0.
			hours.setCyclic(true);
			
			final WheelView mins = (WheelView) findViewById(R.id.mins);
			NumericWheelAdapter minAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
			minAdapter.setItemResource(R.layout.wheel_text_item);
			minAdapter.setItemTextResource(R.id.text);
			mins.setViewAdapter(minAdapter);
			mins.setCyclic(true);
			final Activity activity = this;
						
			// Setting time wheel
			OnWheelChangedListener timeWheelListener = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					// While timeScrolled is set, wheel changes are ignored and hour and minute
					// keep their last values.
					if (timeScrolled) return;
					timeChanged = true;
					TextView time = (TextView)activity.findViewById(R.id.time);
					// E.g. hours at 7 and minutes at 5 show "07h05".
					time.setText(String.format("%02dh%02d",
							hours.getCurrentItem(),
							mins.getCurrentItem()
						));
					
					hour=hours.getCurrentItem();
					minute=mins.getCurrentItem();
					timeChanged = false;	
				}
			};
			
			hours.addChangingListener(timeWheelListener);
			mins.addChangingListener(timeWheelListener);
			
			// Both wheels start at the current clock time.
			Calendar calendar = Calendar.getInstance(Locale.FRANCE);
			hours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
			mins.setCurrentItem(calendar.get(Calendar.MINUTE));
			
			hour=hours.getCurrentItem();
			minute=mins.getCurrentItem();
			
			final WheelView dayweel = (WheelView) findViewById(R.id.day);
			// Index 0 of the day wheel is the day held by this calendar, today.
			dayweel.setViewAdapter(new DayArrayAdapter(this, calendar));
			
			OnWheelChangedListener dateWheelListener = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					updateDate(dayweel);	
				}
			};
			
			dayweel.addChangingListener(dateWheelListener);
			// Called once directly so day, month and year hold today's date before any scroll.
			updateDate(dayweel);
		
			TextView time = (TextView)findViewById(R.id.time);
			time.setText(String.format("%02dh%02d",hours.getCurrentItem(),mins.getCurrentItem()));
	
			RelativeLayout take_picture = (RelativeLayout)findViewById(R.id.take_picture);
			take_picture.setOnClickListener(new View.OnClickListener(){ //permet de demander une photo 
				public void onClick(View v){
					dispatchTakePictureIntent(CAMERA_PIC_REQUEST);
				}
			});
			
		    // Cached with a dot decimal and shown with a comma: a stored "72.5" displays as "72,5
		    // kg".
		    String weight = APIHelper.getData(this, "last_known_weight");
		    if (weight!=null) {
	    		TextView weight_view = (TextView)findViewById(R.id.current_weight);
	    		float current_weight = Float.parseFloat(weight);
	    		weight_view.setText(String.format("%.1f kg", current_weight).replace(".", ","));
		    }
		    // The default request fetches the user's data; it is replaced below when an existing
		    // record is edited.
		    String url = APIHelper.domain+"utilisateur/"+APIHelper.getData(this, "userid")+"/editer.json?";
		    

			LinearLayout layer_date_reader=(LinearLayout)findViewById(R.id.date_reader);
			
			Bundle extras = getIntent().getExtras();
			if (extras!=null) {
				// Stays -1 when the extras hold no "id", which keeps the new-entry path.
				weight_record_id = extras.getInt("id",-1);
			}
				
			if (weight_record_id>-1) {
				url = APIHelper.domain+"mes-courbes/"+weight_record_id+"/editer.json?system=ios";
				
			    // The "date" extra must be year, month and day joined by "-"; a missing extra or a
			    // part that is not a number throws here.
			    String date = extras.getString("date");
			    Log.d("TEST", date);
			    String[] items = date.split("-");			    
			    year=Integer.parseInt(items[0]);
			    month=Integer.parseInt(items[1]);
			    day=Integer.parseInt(items[2]);
			    
				// Editing keeps the record's own date, so the time and day pickers are hidden.
				hours.setVisibility(View.GONE);
				mins.setVisibility(View.GONE);
				dayweel.setVisibility(View.GONE);
				layer_date_reader.setVisibility(View.GONE);
			}
		    objAsyncTask = new APIHelper.NetworkGetTask(this);

		    // The progress dialog is shown only when no cached weight is on screen during the
		    // wait.
		    if (weight != null) {
		    	objAsyncTask.setShowDialog(false);
		    }
		    else {
		    	objAsyncTask.setShowDialog(true);
		    }
		    
		    objAsyncTask.execute(url);

		}
	}
	
	/**
	 * Stores the chosen day in day, month and year and shows it as DD-MM-YYYY. E.g. at index 3 the
	 * calendar moves back three days; Calendar.MONTH is 0-based, so 1 is added both for display
	 * and for storage.
	 */
	void updateDate(WheelView date) {						
		int current = date.getCurrentItem();
		// item n of the wheel is n days before today
		int shift = -current;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, shift);
		int cyear = cal.get(Calendar.YEAR);
		int cmonth = cal.get(Calendar.MONTH);
		int cday = cal.get(Calendar.DAY_OF_MONTH);
		TextView time = (TextView)findViewById(R.id.date);
		time.setText(String.format("%02d-%02d-%4d",cday,cmonth+1,cyear));
		day=cday;
		month=cmonth+1;
		year=cyear;
	}

	/**
	 * Click handler that posts the weight and date to mes-courbes.json. The network call runs on a
	 * worker thread; the Handler, built here on the UI thread, takes the reply there and updates
	 * the screen.
	 */
	public void validate(View v) {
		
		final String full_url = APIHelper.domain+"mes-courbes.json?";
     	
		// Building POST parameters
		GraduationView grd = (GraduationView)findViewById(R.id.graduation_current_weight);
		grd.setBoundView((TextView)findViewById(R.id.current_weight));
		
		String p = "system=ios";
		// Weight goes out with one decimal, taken from the graduation view once bound to the
		// weight shown.
		p += "&weight_record[weight]="+String.format(Locale.US, "%.1f", grd.getValue());
		// Year-month-day with zero padding, the same form the "date" extra is parsed from.
		p += "&weight_record[date]="+String.format("%4d-%02d-%02d",year,month,day);
        
		final String p_ = p;

		final Activity activity = this;		

		final Handler handler = new Handler() {			
			@Override
			public void handleMessage(Message m) {
				// A failed request comes back with its "error" message and is not taken.
				if (m.getData().getString("error") != null) {
					APIHelper.loadingDone();
					ActivitiesHelper.popup(activity, getString(R.string.erreur), m.getData().getString("error"));
					return;
				}
				// -1 when the reply had no "id", the default the worker thread starts from.
				int nid = m.getData().getInt("id");
				
					boolean new_entry = (nid!=-1);
					if (new_entry) {
						Toast toast = Toast.makeText(activity, "L'entrée a correctement été prise en compte", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					}
					else {
						Toast toast = Toast.makeText(activity, "L'entrée a correctement été prise en compte", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					}
				    
					// The worker sends the literal text "null" when the reply had no "weight", so
					// that string means nothing to cache.
					String current_weight = m.getData().getString("weight");
				    if (!current_weight.contentEquals("null")) {
						double weight = Double.parseDouble(current_weight.replace(",", "."));
						// Cached with a dot decimal whatever the locale: 72.46 is stored as
						// "72.5".
						APIHelper.saveData(activity, "last_known_weight", String.format("%.1f", weight).replace(",", "."));			    	
				    }
				    // A new id replaces weight_record_id so sendPicture targets the record just
				    // created.
				    if (new_entry) weight_record_id=nid;

					//pour envoyer la photo sur l'api, il faut faire un appel au sendPicture()
					if (weight_record_id!=-1 && changedPicture) {
						// On this path loadingDone is left to waitForPicturePosted, after the
						// upload ends.
						sendPicture();
					}
					else {
						APIHelper.loadingDone();
					}
			}
		};

		Thread thread = new Thread() {
			public void run() {
				// Blocking network call kept off the UI thread; its results reach the UI only
				// through the message Bundle.
				JSONObject res = APIHelper.sendToWebService(activity, full_url, p_);
				int new_id = -1;
				String current_weight = "null";
				try {
					// Each key is read in its own try block, so a missing "weight" still lets "id"
					// be read.
					current_weight = res.getString("weight");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					new_id = res.getInt("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Message msgObj = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("id",new_id);
				b.putString("weight", current_weight);
				// With a null fallback, "error" is set only when the reply carries one, which the
				// handler checks first.
				b.putString("error", res.optString("error", null));
				msgObj.setData(b);
				handler.sendMessage(msgObj);				
			}
		};		
		
		// Closed by loadingDone in the handler, or after the photo upload when a picture is sent.
		APIHelper.loadingStart(this);
		thread.start();
        
        EasyTracker.getTracker().sendEvent("Action", "Ajout poids", "", 0L);

	}
		
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Toggles the kilogram graduation picker bound to the weight text: opens it when hidden,
	 * closes it when visible.
	 */
	public void edit_current_weight(View v) {
    	GraduationView grd = (GraduationView)findViewById(R.id.graduation_current_weight);
    	grd.setBoundView((TextView)findViewById(R.id.current_weight));
    	grd.setUnit("kg");

    	if (grd.getVisibility()==View.VISIBLE) grd.close(); else grd.open();
	}
     
    /**
     * Handles the reply to the GET started in onCreate. An empty reply leaves the screen as it is,
     * and an "error" key is passed to alertJSONErrors.
     */
    @Override
    public void onTaskComplete(String result) {
    	JSONObject remote = new JSONObject();
        if (result.equals("")) {
        }
        else {
			try {
				remote = new JSONObject(result);
				if (remote.has("error")) {
					APIHelper.alertJSONErrors(remote, this);
				}
				else {
					final Iterator keys = remote.keys();
					double weight = 60;
					
					// A new entry reads each top-level value as a user object; an edit reads the
					// single object stored under the record id.
					if (weight_record_id==-1) {
						while (keys.hasNext()) {
							try {
								JSONObject user = remote.getJSONObject((String)keys.next());
								// Reset for each key, so a user without current_weight shows 60
								// rather than the previous key's value.
								weight = 60;
								try {
									weight = user.getJSONObject("current_weight").getDouble("weight");
								}
								catch (JSONException e) {
									e.printStackTrace();
								}
								last_weight = (float)weight;
	
								GraduationView grd = (GraduationView)findViewById(R.id.graduation_current_weight);
								// A weight the user has already set on the graduation view is not
								// overwritten by a late server reply.
								if (!grd.hasChanged()) {
									TextView weight_view = (TextView)findViewById(R.id.current_weight);
									weight_view.setText(String.format("%.1f kg", weight).replace(".", ","));
								}
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					else {
						try {
							// The record is looked up under its id as a string key, e.g. id 42
							// reads remote["42"].weight; if that fails, weight stays 60.
							weight = remote.getJSONObject(weight_record_id+"").getDouble("weight");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						last_weight = (float)weight;
	
						GraduationView grd = (GraduationView)findViewById(R.id.graduation_current_weight);
						if (!grd.hasChanged()) {
							TextView weight_view = (TextView)findViewById(R.id.current_weight);
							weight_view.setText(String.format("%.1f kg", weight).replace(".", ","));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }
    
	@Override    
    public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
	}
	
    @Override
	public void onStart() {
    	super.onStart();
    	
		// Tracking starts only for a logged-in session; tracked lets onStop stop only a start that
		// happened.
		if (!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
			EasyTracker.getInstance().activityStart(this);	    	    
			tracked = true;
		}
    }
	
    @Override
	public void onResume() {
		super.onResume();
    	
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
			
		}
	}
    
    public void open_time_dialog(View v) {
    	// No time dialog is built here: the time is chosen on the hour and minute wheels.
    	if (timeDialog != null && !timeDialog.isShowing()) timeDialog.show();
    }
    
    @Override
	public void onStop() {
    	super.onStop();

		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;

    }
    
	/**
	 * True only for MEDIA_MOUNTED, storage mounted with read and write access; read-only storage
	 * reports a different state.
	 */
	public static final boolean externalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);	    
	}
    
    /**
     * Finds the picture just taken and sends it to the system crop activity for a square 256 by
     * 256 bitmap. The URI from the camera result is used only when storage is mounted and the
     * result holds one.
     */
    protected void doCrop(Intent data) {

		Uri mImageCaptureUri = null;
		if (externalStorageWritable() && data!=null) mImageCaptureUri = data.getData();			
	    if (!externalStorageWritable() || mImageCaptureUri == null) {
	        Cursor cursor = null;
	        try
	        {
	            String[] projection = { MediaStore.Images.Media.DATA };
	            // The file path comes from the capture URI created before taking the picture
	            cursor = getContentResolver().query(mCapturedImageURI, projection, null, null, null);
	            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            // Only the first row is read; a null cursor or an empty result throws into the
	            // catch and leaves the URI null.
	            cursor.moveToFirst();	            
	            String capturedImageFilePath = cursor.getString(column_index_data);
	            mImageCaptureUri = Uri.fromFile(new File(capturedImageFilePath));
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        finally
	        {
	        	if (cursor != null) cursor.close();
	        }
	    }

        try
        {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");

            cropIntent.setDataAndType(mImageCaptureUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            // Asks for the cropped bitmap in the result's "data" extra, which
            // handleSmallCameraPhoto reads.
            cropIntent.putExtra("return-data", true);

            // A device with no activity for the crop action throws here, and the error is only
            // logged.
            startActivityForResult(cropIntent, PIC_CROP);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }    
    
    /**
     * Canceled results and other request codes fall through with no action.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try {
	        if(resultCode == RESULT_OK && requestCode == CAMERA_PIC_REQUEST) {
	        	doCrop(data);
	        }
	        else {
	            if(resultCode == RESULT_OK && requestCode == PIC_CROP){
	                //get the returned data
	                //get the cropped bitmap
	                handleSmallCameraPhoto(data);
	            }
	        }
    	} catch (IOException e) {
			e.printStackTrace();
		}
    	 

    }

    /**
     * Shows the cropped bitmap, encodes it as a quality-100 JPEG and then as Base64, and sets
     * changedPicture. Nothing changes if the result lacks a "data" extra or the image view is
     * absent.
     */
    private void handleSmallCameraPhoto(Intent intent) throws IOException {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("data")) return;
        
        Bitmap bmp = (Bitmap) extras.get("data");
        if (bmp!=null) {
	         ImageView picholder = (ImageView) findViewById(R.id.pic_holder);
	         if (picholder!=null) {
		         picholder.setImageBitmap(bmp);
		         
		     	 ByteArrayOutputStream stream = new ByteArrayOutputStream();
		         bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		         encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
		         
		         changedPicture = true;				         
								              	
		         // Built on the UI thread, so the empty message sent from the upload thread closes
		         // loading there.
		         waitForPicturePosted = new Handler() {			
		 			public void handleMessage(Message m) {
						APIHelper.loadingDone();
		 			}
		 		};
	        }
        }
    }
	
    /**
     * Uploads encodedImage as "bytes_array" to the record's JSON URL on a worker thread, and only
     * once both a record id and a new photo exist. Id and image are read into locals first, so the
     * thread uses the values from this call.
     */
    public void sendPicture() {
	    final int id = weight_record_id;
	    final String img = encodedImage;
    	if (id!=-1 && changedPicture==true) {
	    	
        	final Activity activity = this;

        	Thread thread = new Thread() {
				public void run() {
					
					APIHelper.putImageToWebService(activity, APIHelper.domain+"mes-courbes/"+id+".json", "bytes_array", img);

					if (waitForPicturePosted!=null) waitForPicturePosted.sendEmptyMessage(0);
				}
        	};
        	
        	thread.start();
		}
    }
    
	/**
	 * Creates an empty MediaStore image entry titled with a timestamp and asks the camera to write
	 * into it; doCrop uses this URI when the camera result has none.
	 */
	private void dispatchTakePictureIntent(int actionCode) {		
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String fileName = "LigneEnLigne_"+timeStamp+".jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		
		String imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		new File(imageFilePath);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
					
		startActivityForResult(takePictureIntent, actionCode);
	}
	
    /**
     * Rows for the day wheel: index n shows the date n days before the stored calendar, for today
     * and the 92 days before it.
     */
    private class DayArrayAdapter extends AbstractWheelTextAdapter {
        // Count of days before today to be shown
        public final int daysCount = 92;
       
         Calendar calendar;
       
        protected DayArrayAdapter(Context context, Calendar calendar) {
            super(context, R.layout.time2_day, NO_RESOURCE);       
           
            this.calendar = calendar;
                       
            setItemTextResource(R.id.time2_monthday);
        }	
       
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
           
            int shift = -index;
           
            // Cloned so the shared calendar stays on today for the other rows.
            Calendar newCalendar = (Calendar) calendar.clone();
            newCalendar.add(Calendar.DAY_OF_YEAR, shift);
           
            TextView weekday = (TextView) view.findViewById(R.id.time2_weekday);
            if (shift==0) {
                // For index 0, the weekday and month-day views together read "Aujourd'hui".
                weekday.setText("  Auj");
                weekday.setTextSize(20);
            }
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE");
                weekday.setText(sdf.format(newCalendar.getTime()));
            }
           
            TextView monthday = (TextView) view.findViewById(R.id.time2_monthday);
            if (shift==0) {
                monthday.setText("ourd'hui");
            }
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
                monthday.setText(sdf.format(newCalendar.getTime()));
            }

            return view;
        }
       
        @Override
        protected CharSequence getItemText(int index) {
            // Empty because getItem fills in the text views itself.
            return "";
        }
       
        @Override
        public int getItemsCount() {
            // One more than daysCount for today, so indices run from 0 to 92.
            return daysCount + 1;
        }
    }

	
}
