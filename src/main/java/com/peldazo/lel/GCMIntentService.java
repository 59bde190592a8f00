/*
 * Implements the GCM helper library's callbacks. onMessage turns each push into a system
 * notification, while onRegistered and onError only write to the log and onUnregistered does
 * nothing. The registration id is logged but not stored or sent anywhere in this class.
 */
package com.peldazo.lel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives push messages. Each one shows a notification with its title and text, which opens
 * HomePageActivity.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e("Registration", "Got an error!");
        Log.e("Registration", context.toString()+errorId.toString());
    }

    @Override
    protected void onMessage(Context context, Intent intent) {	
    	Log.i("Registration", "Got a message!");
    		
    	int icon = R.drawable.ic_launcher;
    	
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		
    	Intent notificationIntent = new Intent(context, com.peldazo.lel.HomePageActivity.class);
	    // If HomePageActivity is already in the task, the activities above it are closed and the
	    // existing instance receives the intent instead of a new one being created.
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
	    // Request code 0 and no flags, so each message reuses the same pending intent for the home
	    // page.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	    
		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		// Title and text come from the message extras of those names.
		Notification notification = new NotificationCompat.Builder(context).
				setContentTitle(intent.getStringExtra("title")).
				setContentText(intent.getStringExtra("message")).
				setContentIntent(contentIntent).
				setSmallIcon(icon).
				setLights(0xFFFFFF00, 1, 2).
				setAutoCancel(true).
				setSound(notificationSound).
				build();	
		// Every notification uses id 0, so a new message replaces the one still showing rather
		// than adding another.
		mNotificationManager.notify(0, notification);
	}

    @Override
    protected void onRegistered(Context context, String registrationId) {   	           
        Log.i("Registration", "Just registered!");
    	// The id goes only to the log.
    	Log.i("Registration", context.toString()+ registrationId.toString());
    }
    
    

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

}
