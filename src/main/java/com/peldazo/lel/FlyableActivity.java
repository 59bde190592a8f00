/*
 * Base screen that fixes portrait orientation, loads the main layout with its fan menu, and
 * manages this device's messaging registration id. addFan wires the menu model from
 * ExpandListHelper into the expandable list, and click handlers toggle the fan or open quick-entry
 * screens. registerBackground obtains an id from GoogleCloudMessaging, sends it to the user's
 * server record and stores it with the app version and an expiry time. getRegistrationId returns
 * that stored id only while the version still matches and the expiry has not passed, and pushRegid
 * resends a given id. The id, preferences and messaging client are instance fields shared between
 * these methods and their background tasks.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FlyableActivity extends Activity {
	protected FanView fan;
	protected TextView mDisplay;
	protected ArrayList<ExpandListGroup> expListItems;
	protected ExpandListAdapter expAdapter;
	protected ExpandableListView expandList;
	
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Added to the current time in setRegistrationId to give the stored expiry, which
	 * isRegistrationExpired compares in milliseconds.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1384828928L;
    protected static final String PROPERTY_APP_VERSION = "appVersion";
    protected static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	static final String TAG = "GCM_LEL_DEBUG";
	
	protected Context context;
	
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	protected GoogleCloudMessaging gcm;
	protected AtomicInteger msgId = new AtomicInteger();
	protected SharedPreferences prefs;
	protected String regid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getIntent().getExtras();
		
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main);
		
		fan = (FanView) findViewById(R.id.fan_view);
	}
	
	protected void addFan() {
		// Must run after onCreate has set R.layout.main, since the list is looked up in that
		// layout; each call builds a new menu model and adapter.
		expandList = (ExpandableListView) findViewById(R.id.fan_exp_list);
        expListItems = ExpandListHelper.SetStandardGroups(this);
        expAdapter = new ExpandListAdapter(this, expListItems);
        expandList.setAdapter(expAdapter);
        expandList.setOnGroupClickListener(ExpandListHelper.parentClickListener(expAdapter));
        expandList.setOnChildClickListener(ExpandListHelper.childClickListener(expAdapter));
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * unclick calls showMenu only while the fan is open, while click calls it whatever the state.
	 */
	public void unclick(View e) { if (fan.isOpen()) { fan.showMenu(); } }
	public void click(View e) { fan.showMenu(); }

	/* Shortcuts */
	public void shortcut_add_weight_record(View e) {
		Bundle b = new Bundle();
		b.putBoolean("force_popup", true);
		ActivitiesHelper.redirect(this, AddWeightActivity.class, "", false, b);
	}
	
	public void shortcut_add_notebook_entry(View e) {
		ActivitiesHelper.redirect(this, AddFoodNotebookEntry.class, "", false, null);
	}

	
    protected void pushRegid(final String regid) {
		final FlyableActivity activity = this;

		new AsyncTask<Void, Integer, Long>() {
			@Override
			protected Long doInBackground(Void... params) {
				Long result;
				
    			// Without a stored auth token nothing is sent and -1 is returned, which
    			// onPostExecute logs as not logged in.
    			if (APIHelper.getData(activity, "auth_token") == null) {
    				result = -1L;
    			} else {
					// The id goes to the user's record as a query parameter through
					// putToWebService, on a path built from the stored userid.
					APIHelper.putToWebService(activity, APIHelper.domain + "utilisateur/" + APIHelper.getData(activity, "userid") + "?user[android_regid]=" + regid);
					result = 0L;
    			}
    			
				return result;
			}
			
			@Override
			protected void onPostExecute(Long result) {
				if (result == -1)
				    Log.d("GCM_LEL_DEBUG", "not logged in");
				else
				    Log.d("GCM_LEL_DEBUG", "regid sent to server");
		    }
		}.execute(null, null, null);
    }
    
	protected void registerBackground() {
		new AsyncTask<Void, Integer, Long>() {
			private String message;
			// Captures the enclosing activity; gcm and regid below are the enclosing instance's
			// fields, written here on the background thread.
			private final FlyableActivity activity = FlyableActivity.this;
			
			@Override
			protected Long doInBackground(Void... params) {
				Long result;
				
    			if (APIHelper.getData(activity, "auth_token") == null) {
    				message = "Not logged in";
    				result = -1L;
    			} else {
					try {
						if (gcm == null)
							gcm = GoogleCloudMessaging.getInstance(activity);
						
						// gcm.register blocks on the network, which is why it runs in
						// doInBackground; an IOException skips the server update and local save.
						regid = gcm.register(SENDER_ID);
						message = "Device registered";
						APIHelper.putToWebService(activity, APIHelper.domain + "utilisateur/" + APIHelper.getData(activity, "userid") + "?user[android_regid]=" + regid);
	
						setRegistrationId(context, regid);
					} catch (IOException e) {
						message = "Error :" + e.getMessage();
						
						// fall back to the legacy C2DM registration
						Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
						// On failure a register intent carrying the sender and a broadcast
						// PendingIntent as app identity is started instead; the result is still 0,
						// so only the logged message tells the outcomes apart.
						PendingIntent app = PendingIntent.getBroadcast(activity, 0, new Intent(), 0);
						intent.putExtra("app", app);
						intent.putExtra("sender", SENDER_ID);
						startService(intent);
					}
    				result = 0L;
    			}
    			
				return result;
			}
			
			@Override
			protected void onPostExecute(Long result) {
			    Log.d("GCM_LEL_DEBUG", message);
		    }
		}.execute(null, null, null);
	}

    protected void setRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.v("GCM_LEL_DEBUG", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // Sets the expiration time of the registration.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        // With the expiry set to save time plus REGISTRATION_EXPIRY_TIME_MS, isRegistrationExpired
        // turns true once that many milliseconds have passed.
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }
    
    /**
     * Every subclass shares one preferences file named after FlyableActivity, not after its own
     * class, so an id saved from one screen is read back on another.
     */
    protected SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is kept in private shared preferences.
        return getSharedPreferences(FlyableActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    protected static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    protected boolean isRegistrationExpired() {
        // checks if the information is not stale
        long expirationTime = getGCMPreferences(context).getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // With no stored expiry the default of -1 is earlier than any current time, so a missing
        // value counts as expired.
        return System.currentTimeMillis() > expirationTime;
    }
    
	/**
	 * Gets the current registration id for application on GCM service.
	 *
	 * @return registration id, or empty string if none is stored, the app
	 *         version changed or the registration expired.
	 */
	protected String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.length() == 0) {
	        Log.v("GCM_LEL_DEBUG", "Registration not found.");
	        return "";
	    }
	    // a stored registration is invalid once the app version changed
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    // A missing version reads as Integer.MIN_VALUE and so differs from the installed version
	    // code; e.g. an id stored under version 3 and read after an update to version 4 yields the
	    // empty string.
	    if (registeredVersion != currentVersion || isRegistrationExpired()) {
	        Log.v("GCM_LEL_DEBUG", "App version changed or registration expired.");
	        return "";
	    }
	    return registrationId;
	}	
}
