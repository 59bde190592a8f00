/*
 * Shows the user's menus as a paged list fetched from APIHelper.domain and opens a tapped menu as
 * a PDF. search sends a NetworkGetTask whose answer reaches onTaskComplete, which appends the
 * entries whose name starts with "Menus - ". onScroll calls search again near the end of the list
 * until an empty or unreadable answer sets no_more. A tap first asks the API for a download link
 * through get_secured_url; a background thread then saves the file under the external storage
 * "mydownload" folder and posts displayPDF or alertDownloadFailed back through mHandler. The
 * static dllink and filename carry the link and the file name across these steps.
 */
package com.peldazo.lel;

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

public class MenuListActivity extends FlyableActivity implements APIHelper.AsyncGetListener, AbsListView.OnScrollListener
{

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	/**
	 * Sent as the page parameter, while start is adapter.getCount() * 3, so with 9 entries listed
	 * the query is start=27&page=27.
	 */
	private int ENDLESS_PAGINATION_COUNT = 27;
	private ArrayAdapter<HashMap<String, String>> adapter;
	/**
	 * True while a list request is in flight; search ignores calls until onTaskComplete clears it.
	 */
	private boolean updating = false;
	/**
	 * Set when an answer brings no entries or cannot be read; it stops onScroll from requesting
	 * more until search is called with a View.
	 */
	private boolean no_more = false;
	/**
	 * False until the first search, so only that first request shows a progress dialog and
	 * onScroll does nothing before it.
	 */
	private boolean first_search = false;
	
	/**
	 * Listener for the link request made when an entry is tapped.
	 */
	private APIHelper.AsyncGetListener get_secured_url = null; 
	/**
	 * Holds the tapped entry's URL, then the URL read from the link answer; it is static so the
	 * static downloadPdfContent can read it.
	 */
	private static String dllink = null;
	private static String filename = null;

	/**
	 * Created while the activity is built on the main thread, so posted runnables run on the UI
	 * thread, where dialogs and startActivity are called.
	 */
	final Handler mHandler = new Handler();
	
	// Create runnable for posting
    final Runnable pdf_downloaded = new Runnable() {
        public void run() {
        	displayPDF();
        }
    };
    
 // Create runnable for posting
    final Runnable download_failed = new Runnable() {
        public void run() {
        	alertDownloadFailed();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
	    // The fan layout is set up before the cookie check, so it exists even when the activity
	    // redirects and returns early.
	    this.fan.setViews(R.layout.activity_menus_list, R.layout.fan);
	    super.addFan();
	    
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token"))
		{
			return;
		}

		TextView title = (TextView)findViewById(R.id.activity_title);
	    if (title != null)
	    {
	    	title.setText("Mes menus");
	    }

		final ListView array = (ListView)findViewById(R.id.listView1);
		ProgressBar pb = new ProgressBar(this);
		// The tag lets onScroll and onTaskComplete find this spinner; it is added as not
		// selectable and stays hidden until more rows are loading.
		pb.setTag("FOOTER");
		array.setDivider(null);
		array.addFooterView(pb, null, false);
	    array.getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
	    
	    this.get_secured_url = new APIHelper.AsyncGetListener() {
			public void onTaskComplete(String result) {
				// Does nothing unless a tap has stored a link.
				if (dllink != null)
				{
					try {
						JSONObject obj = new JSONObject(result);
						
						// The answer must be a JSON object with a url field; otherwise the catch
						// shows the server-unreachable popup.
						dllink = obj.getString("url");
						
						// Create thread
				        Thread t = new Thread() {
				        	public void run()
				        	{
				        			// Get PDF content from server
						 			if(downloadPdfContent() > -1)
						 			{
						 				// The download runs on its own thread because Android
						 				// forbids network I/O on the main thread, and only the
						 				// result is posted back.
						 				mHandler.post(pdf_downloaded);   //Post Action to the UI Thread
						 			}
						 			else
						 			{
						 				mHandler.post(download_failed);   //Post Action to the UI Thread
						 			}
				        	}   
				        };      
				        t.start();      // Start Thread
				        
					} catch (JSONException e) {
						e.printStackTrace();
						ActivitiesHelper.popup(MenuListActivity.this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
					}
					
				}
			}        				        		
	    };
		
		
		
		ArrayList<HashMap<String, String>> reports = new ArrayList<HashMap<String, String>>();
			adapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.menus_entry, reports)
			{
			    @Override
			    public View getView(int position, View convertView, ViewGroup parent)
			    {
			        // Get the report for the position
			        HashMap<String, String> report = getItem(position);            
			        
			        // Check if an existing view is being reused, otherwise inflate the view
			        if (convertView == null) {
			           LayoutInflater inflater = (LayoutInflater) MenuListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			           // Rows are inflated only when there is no recycled view to reuse; each
			           // row's fields are overwritten either way.
			           convertView = inflater.inflate(R.layout.menus_entry, null);
			        }
			        
			        // Lookup view for data population
			        TextView idx = (TextView) convertView.findViewById(R.id.report_index);
			        idx.setText(report.get("name"));
			        
			        TextView txt = (TextView) convertView.findViewById(R.id.report_content);
			        // The url is kept in a hidden TextView, and the click handler reads it back
			        // from there.
			        txt.setText(report.get("url"));
			        txt.setVisibility(View.GONE);
			        
			        // Return the completed view to render on screen
			        return convertView;
			    }
			};
			
			array.setAdapter(adapter);
			array.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			    @Override
			    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
	
			        HashMap<String, String> o = (HashMap<String, String>)array.getItemAtPosition(position);
			        
			        String url = ((TextView) v.findViewById(R.id.report_content)).getText().toString();
			        
			        Log.d("DEBUG", url);
			        
			        // Stored before the request so get_secured_url finds a non-null link when the
			        // answer arrives.
			        dllink = url;
					APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(MenuListActivity.this, MenuListActivity.this.get_secured_url);
					objAsyncTask.setShowDialog(true);
					objAsyncTask.execute(new String[] {url});
			    }
			});
			
		array.setOnScrollListener(this);
		
		Bundle bundle = getIntent().getExtras();
		
		// A null View makes the first load append rather than clear the list.
		search(null);
	}
	
	public void displayPDF()
	{
		String PATH = Environment.getExternalStorageDirectory() + "/mydownload/";
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(PATH+this.filename)), "application/*");
		startActivity(intent);
	}
	
	public void alertDownloadFailed()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("Le téléchargement a échoué");
		alert.setNegativeButton(R.string.fermer, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.show();
	}
	
	/**
	 * Returns 0 when the file is saved and -1 on any exception, including a link that does not
	 * match the pattern or is not HTTPS.
	 */
	public static int downloadPdfContent() {
        try {
            int status = 0;
            
            Pattern pattern = Pattern.compile("^http.*/(.*\\.pdf)\\?.*$");
            
            Matcher m = pattern.matcher(dllink); 
                   
            boolean b = m.matches();
            filename = m.group(1);
            
            URL url = new URL(dllink);
            // The cast fails for a plain http link, which also ends in -1.
            HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            String PATH = Environment.getExternalStorageDirectory() + "/mydownload/";
            File file = new File(PATH);
            // Creates the folder when needed; a file of the same name is overwritten.
            file.mkdirs();
            File outputFile = new File(file, filename);
            // Both streams close when the copy ends or fails, and the finally then disconnects;
            // the data is copied in 1024-byte chunks.
            try (FileOutputStream fos = new FileOutputStream(outputFile);
                    InputStream is = c.getInputStream()) {
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                while ((bufferLength = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bufferLength);
                }
            } finally {
                c.disconnect();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
	}
	
	public void search(View v)
	{
		boolean show_dialog = true;
		if (first_search)
			show_dialog = false;
		first_search = true;
		if (!updating)
		{
			updating = true;
			
			// A View means a button press, so paging restarts from an empty list.
			if (v != null)
			{
				no_more = false;
				adapter.clear();
			}
			String url = APIHelper.domain + "menus.json?";
			// On the first call the count is 0, so start=0.
			url += "start=" + (adapter.getCount() * 3) + "&page=" + ENDLESS_PAGINATION_COUNT;
			APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
			objAsyncTask.setShowDialog(show_dialog);
			objAsyncTask.execute(new String[] {url});
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		ActivitiesHelper.dismiss();
	}

	@Override
	public void onTaskComplete(String result) {
		
		JSONArray remote;
		try {
			// An empty answer counts as the end of the list, and the no-menus popup shows only
			// when nothing is listed yet.
			if (result.equals(""))
			{
				remote = new JSONArray();
				no_more = true;
				if (adapter.getCount() == 0)
					ActivitiesHelper.popup(this, this.getString(R.string.erreur), this.getString(R.string.pas_de_menus));
			}
			else
				remote = new JSONArray(result);
				
			if (remote.length() == 0)
				no_more = true;
			for (int i = 0; i < remote.length(); i++)
			{
				try {
					JSONObject jObject = remote.getJSONObject(i);
					HashMap<String, String> report = new HashMap<String, String>();
					
					// Entries without the prefix are skipped and kept names lose it, so "Menus -
					// A" shows as "A"; a malformed entry is skipped without stopping the loop.
					if (jObject.getString("name").startsWith("Menus - "))
					{
						report.put("week", "" + jObject.getInt("week"));
						report.put("name", jObject.getString("name").replace("Menus - ", ""));
						report.put("url", jObject.getString("url"));
						adapter.add(report);
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	    	ListView lv = (ListView)findViewById(R.id.listView1);
	    	lv.invalidate();
		} catch (Exception e) {
			// An unreadable answer stops the paging, as the end of the list does.
			no_more = true;
			ActivitiesHelper.popup(this, this.getString(R.string.erreur), this.getString(R.string.serveur_injoignable));
		}
		// Runs after both success and failure, so the spinner hides and the next scroll can
		// request again.
		findViewById(R.id.listView1).getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
		updating = false;
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Loads when half a screen or less remains below the last visible row: first 10, 8 visible
		// and total 22 give 10 + 12 = 22, so it loads. search drops the call while a request is
		// running, though the footer is still shown.
		if (!no_more && first_search && firstVisibleItem + visibleItemCount * 1.5 >= totalItemCount)
		{
			view.getRootView().findViewWithTag("FOOTER").setVisibility(View.VISIBLE);
			search(null);
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Tracking starts only when no redirect happens, and tracked makes onStop stop only what
		// was started.
		if (!ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {
			EasyTracker.getInstance().activityStart(this);
			tracked = true;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Repeats the cookie check each time the screen comes back.
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token"))
		{
			return;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
	}
}
