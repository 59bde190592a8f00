/*
 * Checks weigh-in reminders set from the curves screen. Ticking days in the reminders dialog
 * schedules one repeating alarm per day, the time dialog moves them all, and reopening the curves
 * shows the saved choice. alarms() and at() read the alarms held by Robolectric's shadow
 * AlarmManager and turn a trigger time into a Calendar. Firing an alarm's PendingIntent shows a
 * toast and a notification, while a broadcast without a message shows neither.
 */
package com.peldazo.lel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Weigh-in reminders: the days and time chosen on the curves set weekly alarms, kept; a fired alarm reminds. */
public class RemindersTest extends WeighingTest {

	static List<ScheduledAlarm> alarms() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Calendar.getInstance uses the default time zone and locale, so the day and hour read here
	 * are local ones.
	 */
	static Calendar at(ScheduledAlarm alarm) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(alarm.getTriggerAtMs());
		return c;
	}

	static CheckBox box(Dialog reminders, int id) {
		return (CheckBox) reminders.findViewById(id);
	}

	@Test
	public void chosenDaysAndTimeSetWeeklyAlarmsThatAreKept() {
		signIn("marie");
		CurvesActivity curves = curves();
		tapText(curves, "Rappels");
		Dialog reminders = ShadowDialog.getLatestDialog();
		box(reminders, R.id.lundi).performClick();
		// A single tick schedules a single alarm, on that weekday.
		assertEquals(1, alarms().size());
		assertEquals(Calendar.MONDAY, at(alarms().get(0)).get(Calendar.DAY_OF_WEEK));
		// The interval is one week: 7 days of 86,400,000 ms each make 604,800,000 ms, so each
		// ticked day repeats weekly.
		assertEquals(7 * 86400000L, alarms().get(0).getIntervalMs());
		assertTrue(alarms().get(0).getTriggerAtMs() > System.currentTimeMillis());

		box(reminders, R.id.tous_les_jours).performClick();
		// Ticking every day sets all seven days, one alarm each; unticking Tuesday then clears the
		// every-day box and leaves six alarms.
		assertEquals(7, alarms().size());
		box(reminders, R.id.mardi).performClick();
		assertFalse(box(reminders, R.id.tous_les_jours).isChecked());
		assertEquals(6, alarms().size());
		for (ScheduledAlarm alarm : alarms())
			assertTrue(at(alarm).get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY);

		reminders.findViewById(R.id.timeChanger).performClick();
		Dialog time = ShadowDialog.getLatestDialog();
		((NumberPicker) time.findViewById(R.id.numberPickerView1).findViewById(R.id.number_displayer)).setValue(7);
		((NumberPicker) time.findViewById(R.id.numberPickerView2).findViewById(R.id.number_displayer)).setValue(30);
		time.findViewById(R.id.validate).performClick();
		assertEquals("07:30", ((TextView) reminders.findViewById(R.id.time)).getText().toString());
		assertEquals(6, alarms().size());
		for (ScheduledAlarm alarm : alarms())
			assertEquals(7 * 60 + 30, at(alarm).get(Calendar.HOUR_OF_DAY) * 60 + at(alarm).get(Calendar.MINUTE));

		// Opened again, the curves tick the days kept, at the time kept.
		curves = curves();
		tapText(curves, "Rappels");
		reminders = ShadowDialog.getLatestDialog();
		// The ticked days are stored, since a new curves screen ticks them again: Monday through
		// Sunday, except Tuesday.
		assertTrue(box(reminders, R.id.lundi).isChecked() && box(reminders, R.id.dimanche).isChecked());
		assertFalse(box(reminders, R.id.mardi).isChecked() || box(reminders, R.id.tous_les_jours).isChecked());
		assertEquals("07:30", ((TextView) reminders.findViewById(R.id.time)).getText().toString());
	}

	@Test
	public void aFiredAlarmShowsItsToastAndANotificationOpeningTheCurves() throws Exception {
		signIn("marie");
		tapText(curves(), "Rappels");
		box(ShadowDialog.getLatestDialog(), R.id.jeudi).performClick();
		// Sending the Thursday alarm's PendingIntent makes it fire without waiting for its time.
		alarms().get(0).operation.send();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Pensez à vous peser", ShadowToast.getTextOfLatestToast());

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification reminder = shadowOf(notifications).getNotification(AlarmBroadcastReceiver.NOTIFICATION_ID);
		assertEquals("Rappel", shadowOf(reminder).getContentTitle().toString());
		assertEquals("Pensez à vous peser", shadowOf(reminder).getContentText().toString());
		Intent opens = shadowOf(reminder.contentIntent).getSavedIntent();
		assertEquals(CurvesActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void anAlarmWithoutItsMessageShowsNothing() {
		// An Intent without extras is passed to the receiver directly, and it must neither show a
		// toast nor notify.
		new AlarmBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		assertNull(ShadowToast.getTextOfLatestToast());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
	}
}
