/*
 * Portrait-only screen that sends the entered email to the password recovery endpoint and reports
 * its start and stop to the analytics tracker.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;

public class PasswordRecoveryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_password_recovery);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without adding items leaves the menu empty.
		return true;
	}

	/**
	 * Button handler. It binds the editText1 field to the form key "email" for the recovery url
	 * and hands the form to RecoverPasswordTask.
	 */
	public void recover(View v) {
		WebForm form = new WebForm(APIHelper.domain + "mot-de-passe-oublie.json", this);
		form.new FormField(form, "email", findViewById(R.id.editText1), EditText.class);
		new RecoverPasswordTask(this).execute(form);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
