/*
 * Lists the user's shopping lists from the server's menus.json endpoint, with the same endless
 * paging as the report list: search sends the request, onTaskComplete appends rows and onScroll
 * asks for more. Tapping a row requests the row's link through get_secured_url, whose JSON reply
 * supplies the real download link. A worker thread then runs downloadPdfContent to save the PDF to
 * external storage and posts pdf_downloaded or download_failed to the main-thread handler. The
 * static dllink and filename carry the link and saved name between these steps, and the runnables
 * clear dllink when a download ends.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoplistListActivity extends FlyableActivity implements APIHelper.AsyncGetListener, AbsListView.OnScrollListener{

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	final Activity activity = this;
	/**
	 * Sent as the page parameter of each menus.json request.
	 */
	private int ENDLESS_PAGINATION_COUNT = 27;
	private ArrayAdapter<HashMap<String, String>> adapter;

	private boolean updating = false;
	private boolean no_more = false;
	private boolean first_search = false;
	/**
	 * Handles the reply to a tapped row's link and starts the PDF download.
	 */
	private APIHelper.AsyncGetListener get_secured_url = null;

	/**
	 * Created on the main thread, so runnables posted from the download thread run on the UI
	 * thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Holds the tapped link and then the link from the reply; it is non-null while a download is
	 * pending and is cleared by the two runnables.
	 */
	private static String dllink = null;
	/**
	 * Written by downloadPdfContent and read by displayPDF to open the same file.
	 */
	private static String filename = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fan.setViews(R.layout.activity_shoplist_list, R.layout.fan);
		super.addFan();

		if (ActivitiesHelper.redirect_if_cookie_missing(activity, MainActivity.class, "auth_token"))
			return;

		TextView title = (TextView)findViewById(R.id.activity_title);
		if(title != null)
			title.setText("Liste de courses");

		final ListView array = (ListView)findViewById(R.id.listView1);
		ProgressBar pb = new ProgressBar(this);

		// A custom tag to indicate the footerview from the others
		pb.setTag("FOOTER");
		array.setDivider(null);
		array.addFooterView(pb, null, false);
		array.getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);

		this.get_secured_url = new APIHelper.AsyncGetListener() {

			@Override
			public void onTaskComplete(String result) {
				// Acts only while a download is pending; the reply's "url" replaces dllink before
				// the worker thread reads it.
				if (dllink != null) {
					try {
					JSONObject object = new JSONObject(result);
					dllink = object.getString("url");
					// The download runs off the main thread, and its result is handed back through
					// mHandler.
					Thread t = new Thread() {
						public void run() {
							if (downloadPdfContent() > -1)
								mHandler.post(pdf_downloaded);
							else
								mHandler.post(download_failed);
						}};
					t.start();
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply without valid JSON or a "url" key shows the error popup and
						// leaves dllink set.
						ActivitiesHelper.popup(activity, getString(R.string.erreur), getString(R.string.serveur_injoignable));
					}
				}}};

		ArrayList<HashMap<String, String>> reports = new ArrayList<HashMap<String, String>>();
		adapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.shoplist_entry, reports) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				// The name is shown, and the link is written into report_content but hidden, so
				// the click handler can read it back from the row view.
				HashMap<String, String> report = getItem(position);

				if (null == convertView) {
					LayoutInflater inflater = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.shoplist_entry,
							null);
				}

		    	((TextView)convertView.findViewById(R.id.report_index)).setText(report.get("name"));
		    	((TextView)convertView.findViewById(R.id.report_content)).setText(report.get("url"));
		    	((TextView)convertView.findViewById(R.id.report_content)).setVisibility(View.GONE);
		    	return convertView;
			}
		};
		array.setAdapter(adapter);

		array.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				HashMap<String, String> map = (HashMap<String, String>)array.getItemAtPosition(position);
				// The link is taken from the row's hidden view; the request's JSON reply goes to
				// get_secured_url instead of onTaskComplete.
				String url = ((TextView) view.findViewById(R.id.report_content)).getText().toString();
				dllink = url;
				APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(activity, get_secured_url);
				objAsyncTask.setShowDialog(true);
				objAsyncTask.execute(url);
			}
		});

		array.setOnScrollListener(this);

		getIntent().getExtras();

		// Initial load with a null view: the list is not cleared and the dialog is shown.
		search(null);
	}

	public void displayPDF() {
		String PATH = Environment.getExternalStorageDirectory() + "/mydownload/";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(PATH + filename)), "application/*");
		startActivity(intent);
	}

	public void alertDownloadFailed() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("Le téléchargement a échoué");
		alert.setNegativeButton(R.string.fermer,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * Saves the file at dllink under mydownload on external storage; returns 0 on success and -1
	 * if any step throws.
	 */
	public static int downloadPdfContent() {
		try {
			// The name is the last path segment before a required query string, e.g. a link ending
			// in /files/list.pdf?token=1 gives list.pdf.
			Pattern pattern = Pattern.compile("^http.*/(.*\\.pdf)\\?.*$");
			Matcher m = pattern.matcher(dllink);
			// If the link does not match, group throws, and the catch below returns -1.
			m.matches();
			filename = m.group(1);

			URL url = new URL(dllink);
			// Only an https link yields an HttpsURLConnection; any other scheme throws here and
			// the method returns -1.
			HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();
			String PATH = Environment.getExternalStorageDirectory() + "/mydownload/";
			File file = new File(PATH);
			// Creates the folder if it is absent; FileOutputStream replaces an existing file of
			// the same name.
			file.mkdirs();
			File outputFile = new File(file, filename);
			// The streams are closed by try-with-resources and the connection is disconnected in
			// finally, even if the copy fails.
			try (FileOutputStream fos = new FileOutputStream(outputFile);
					InputStream inputStream = connection.getInputStream()) {
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				while ((bufferLength = inputStream.read(buffer)) != -1) {
					fos.write(buffer, 0, bufferLength);
				}
			} finally {
				connection.disconnect();
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Requests the next page unless one is already loading; the first call shows the dialog and
	 * later ones do not.
	 */
	public void search(View v) {
		boolean show_dialog = true;

		if(first_search)
			show_dialog = false;
		first_search = true;

		if (!updating) {
			updating = true;

			if(v != null) {
				no_more = false;
				adapter.clear();
			}

			String url = APIHelper.domain + "menus.json?";
			// start is three times the rows shown, e.g. 9 rows give start=27&page=27; only rows
			// kept by onTaskComplete's filter are counted.
			url += "start=" + (adapter.getCount() * 3) + "&";
			url += "page=" + ENDLESS_PAGINATION_COUNT;
			Log.d("DEBUG", "start: " + adapter.getCount());

			APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
			objAsyncTask.setShowDialog(show_dialog);
			objAsyncTask.execute(url);
		}
	}


	public void onPause() {
		super.onPause();
		ActivitiesHelper.dismiss();
	}

	final Runnable pdf_downloaded = new Runnable() {
		public void run() {
			// Clearing dllink makes get_secured_url ignore replies until the next tap.
			dllink = null;
			displayPDF();
		}
	};

	final Runnable download_failed = new Runnable() {
		public void run() {
			dllink = null;
			alertDownloadFailed();
		}
	};

	@Override
	public void onTaskComplete(String remote_result) {
		JSONArray remote = null;

		try {
			// An empty reply ends the paging; the popup appears only when no list has been shown.
			if (remote_result.equals("")) {
				remote = new JSONArray();
				no_more = true;
				if (adapter.getCount() == 0) {
					ActivitiesHelper.popup(this,
							getString(R.string.erreur),
							getString(R.string.pas_de_listes_de_courses));
				}
			} else {
				remote = new JSONArray(remote_result);
			}
			if (remote.length() == 0) {
				no_more = true;
			}
			Log.d("DEBUG", "" + remote_result);

			for (int i = 0; i < remote.length(); i++) {
				try {
					JSONObject json_report = remote.getJSONObject(i);
					HashMap<String, String> report = new HashMap<String, String>();
					report.put("week", String.valueOf(json_report.getInt("week")));
					// The prefix "Courses - " is removed for display, and entries whose name lacks
					// it are parsed but not added.
					report.put("name", json_report.getString("name").replace("Courses - ", ""));
					report.put("url", json_report.getString("url"));
					if(json_report.getString("name").startsWith("Courses - ")) {
						adapter.add(report);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			ListView lv = (ListView)findViewById(R.id.listView1);
			lv.invalidate();
		} catch (Exception e) {
			// An invalid response stops the paging, as the end of the list does
			no_more = true;
			ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
		}

		findViewById(R.id.listView1).getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
		updating = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With 9 rows plus the footer, total is 10; first 0 with 7 visible gives 0 + 10.5 >= 10,
		// which loads more.
		if( !no_more && first_search && (firstVisibleItem + visibleItemCount*1.5 >= totalItemCount)) {
			view.getRootView().findViewWithTag("FOOTER").setVisibility(View.VISIBLE);
			this.search(null);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		return;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Returning before the tracker starts leaves tracked false, so onStop skips activityStop.
		if (ActivitiesHelper.redirect_if_cookie_missing(activity, MainActivity.class, "auth_token"))
			return;
		EasyTracker.getInstance().activityStart(this);
		tracked = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ActivitiesHelper.redirect_if_cookie_missing(activity, MainActivity.class, "auth_token"))
			return;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
	}
}
