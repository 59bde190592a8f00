/*
 * Handles an alarm broadcast by showing its "alarm_message" extra both as a toast and as a
 * notification that vibrates, cancels itself when tapped, and opens CurvesActivity.
 */
package com.peldazo.lel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

/**
 * A fixed id, so each new alarm replaces the previous notification instead of adding another.
 */
public static final int NOTIFICATION_ID = 2;
private NotificationManager mNotificationManager;
NotificationCompat.Builder builder;
  
  @Override
  public void onReceive(Context context, Intent intent) {
	  // Any failure here, such as an intent with no extras, is only logged.
	  try {
		  Bundle bundle = intent.getExtras();
		  String message = bundle.getString("alarm_message");
		  Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		    mNotificationManager = (NotificationManager) context
		            .getSystemService(Context.NOTIFICATION_SERVICE);



		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		            new Intent(context, CurvesActivity.class), 0);
		    
		    // Vibration timings in milliseconds: wait 0, vibrate 200, pause 100, vibrate 200.
		    long[] pattern = {0, 200, 100, 200};
		    NotificationCompat.Builder mBuilder =
		            new NotificationCompat.Builder(context)
		            .setSmallIcon(R.drawable.ic_launcher)
		            .setContentTitle("Rappel")
		            .setVibrate(pattern)
		            .setAutoCancel(true)
		            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		            .setContentText(message);

		    mBuilder.setContentIntent(contentIntent);
		    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());  
		}
	  catch (Exception e){
		  e.printStackTrace();
	  }
    }
}
