/*
 * Shows the premium offer and opens the premium page in the browser with campaign tracking
 * parameters and the stored auth token. The source names the app version, and medium and campaign
 * default to "redirect" and "premium_content" unless the launching intent carries utm_medium or
 * utm_campaign.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

public class DiscoverChocolateMethodActivity extends Activity {

	private String campaign;
	private String source;
	private String medium;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		setContentView(R.layout.activity_discover_chocolate_method);
		// Kept when the package lookup throws.
		String version_name = "unknown-version";
		try {
			  PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
			  version_name = pinfo.versionName;
		} catch (Exception e) {

		}
		this.source = "application-ligne-en-ligne-android-" + version_name;
		this.campaign = "premium_content";
		this.medium = "redirect";
		
		Bundle b = getIntent().getExtras();
		// Extras that are present replace the default medium and campaign.
		if( b != null )
		{
			// Each extra is read in its own try, so a failure on one keeps that default and still
			// reads the other.
			try
		    {
				this.medium = b.getString("utm_medium", this.medium);	// string 
		    } 
		    catch (Exception e) {}
			try
		    {
				this.campaign = b.getString("utm_campaign", this.campaign);	// string 
		    } 
		    catch (Exception e) {}
		}	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void open_browser(View v) {
		// Each parameter is URL-encoded before it is appended to the query string.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(APIHelper.domain + "coaching-expert/service-premium-public.php.html?slug=poids-mobile&utm_campaign="+Uri.encode(campaign)+"&utm_medium="+Uri.encode(medium)+"&utm_source="+Uri.encode(this.source)+"&token=" + Uri.encode(APIHelper.getData(this, "auth_token")) ));
		startActivity(browserIntent); 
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
