/*
 * Shows a paged list of videos fetched as JSON and opens the player for a tapped row. onCreate
 * builds the list with a hidden progress footer, an adapter over string maps, and a click handler
 * that fetches the row's url plus ".json" and hands a decoded video link to MP3PlayerActivity.
 * search asks for the next page starting at the adapter's current row count, onTaskComplete
 * appends the rows, and onScroll calls search again near the end of the list until no_more is set.
 * The updating, no_more and first_search flags are shared by these three methods so that only one
 * list request runs at a time.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultimediasSportsListActivity extends FlyableActivity implements APIHelper.AsyncGetListener, AbsListView.OnScrollListener {

    /** Set while the tracker counts this activity as started. */
    private boolean tracked = false;

    private ArrayAdapter<HashMap<String, String>> adapter;
    /**
     * Sent as the page parameter of every list request, next to start, which is the number of rows
     * already loaded.
     */
    private int ENDLESS_PAGINATION_COUNT = 9;
    /**
     * True while a list request is in flight: search does nothing while it is set, and only
     * onTaskComplete clears it.
     */
    private boolean updating = false;
    /**
     * Set once the server returns an empty page or an unreadable reply. onScroll then stops
     * asking for more until a search from the button resets it.
     */
    private boolean no_more = false;
    /**
     * False until search first runs. Only that first call shows a progress dialog, and onScroll
     * asks for nothing until this is set.
     */
    private boolean first_search = false;
    /**
     * Holds the url of the video request in flight. get_secured_url acts only while it is non-null
     * and clears it first. Because it is static, every instance of the activity shares it.
     */
    private static String dllink = null;
    private static String filename = null;
    private APIHelper.AsyncGetListener get_secured_url = null;
    final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialize everything
        super.onCreate(savedInstanceState);
        // Method de la classe mère
        fan.setViews(R.layout.activity_multimedia_sport_list, R.layout.fan);
        super.addFan();
        // When the helper returns true, nothing below runs, so the list, adapter and listeners are
        // never set up.
        if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {

        } else {
            TextView title = (TextView) findViewById(R.id.activity_title);
            if (title != null) {
                title.setText("Mes vidéos");
            }
            final Activity activity = this;
            final ListView array = (ListView) findViewById(R.id.listView1);
            // The spinner is added as a non-selectable footer tagged "FOOTER" and hidden at once.
            // onScroll shows it and onTaskComplete hides it, each finding it by tag from the root
            // view.
            ProgressBar pb = new ProgressBar(this);
            pb.setTag("FOOTER");
            array.setDivider(null);
            array.addFooterView(pb, null, false);
            array.getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
            get_secured_url = new APIHelper.AsyncGetListener() {
                public void onTaskComplete(String result) {
                    // Replies that arrive while dllink is null are ignored.
                    if (MultimediasSportsListActivity.dllink != null) {
                        MultimediasSportsListActivity.dllink = null;
                        JSONObject json_report;
                        try {
                            json_report = new JSONObject(result);
                            String link_mp4 = json_report.getString("mp4_url");
                            String link_ogv = json_report.getString("ogv_url");
                            String link_flv = json_report.getString("url");

                            // Need to replace some things in the url
                            link_mp4 = link_mp4.replace("%2F", "/");
                            link_mp4 = link_mp4.replace("%3A", ":");
                            link_mp4 = link_mp4.replace("%3F", "?");
                            link_mp4 = link_mp4.replace("%3D", "=");
                            link_mp4 = link_mp4.replace("%26", "&");
                            // "%25" is decoded last so that a double-encoded sequence comes out
                            // encoded once: "%252F" becomes "%2F", not "/".
                            link_mp4 = link_mp4.replace("%25", "%");

                            link_ogv = link_ogv.replace("%2F", "/");
                            link_ogv = link_ogv.replace("%3A", ":");
                            link_ogv = link_ogv.replace("%3F", "?");
                            link_ogv = link_ogv.replace("%3D", "=");
                            link_ogv = link_ogv.replace("%26", "&");
                            link_ogv = link_ogv.replace("%25", "%");

                            link_flv = link_flv.replace("%2F", "/");
                            link_flv = link_flv.replace("%3A", ":");
                            link_flv = link_flv.replace("%3F", "?");
                            link_flv = link_flv.replace("%3D", "=");
                            link_flv = link_flv.replace("%26", "&");
                            link_flv = link_flv.replace("%25", "%");

                            Bundle b = new Bundle();
                            // API levels 8 to 10 get the ogv link, and every other level gets the
                            // mp4 link.
                            if (Build.VERSION.SDK_INT == 8 || Build.VERSION.SDK_INT == 9 || Build.VERSION.SDK_INT == 10) {
                                b.putString("url", link_ogv);
                            } else {
                                b.putString("url", link_mp4);
                            }
                            ActivitiesHelper.redirect(activity, MP3PlayerActivity.class, null, false, b);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not a JSON object, or that lacks any of the three
                            // keys, ends up here. The player is not opened.
                            ActivitiesHelper.popup(activity, getString(R.string.erreur), getString(R.string.serveur_injoignable));
                        }
                    }
                }
            };
            ArrayList<HashMap<String, String>> reports = new ArrayList<HashMap<String, String>>();
            // Each row writes the entry's url into the report_content TextView and hides it. The
            // click handler reads the url back from that view.
            adapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.multimedia_entry, reports) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    HashMap<String, String> report = getItem(position);
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.multimedia_entry, null);
                    }
                    ((TextView) convertView.findViewById(R.id.report_index)).setText("Semaine " + report.get("week"));
                    ((TextView) convertView.findViewById(R.id.report_name)).setText(report.get("name"));
                    ((TextView) convertView.findViewById(R.id.report_content)).setText(report.get("url"));
                    ((TextView) convertView.findViewById(R.id.report_content)).setVisibility(View.GONE);
                    return convertView;
                }
            };
            array.setAdapter(adapter);
            array.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    HashMap hm = (HashMap) array.getItemAtPosition(position);
                    // The request url is the hidden row text plus ".json", so a row url "X" is
                    // fetched as "X.json".
                    String url = ((TextView) v.findViewById(R.id.report_content)).getText().toString() + ".json";
                    Log.d("DEBUG", url);
                    dllink = url;
                    // Setting dllink before execute is what lets get_secured_url accept the reply.
                    APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(activity, get_secured_url);
                    objAsyncTask.setShowDialog(true);
                    objAsyncTask.execute(new String[] {
                        dllink
                    });

                }
            });
            array.setOnScrollListener(this);
            getIntent().getExtras();
            // The first page loads with a null view: no_more is not reset, the adapter is not
            // cleared, and the dialog shows because first_search is still false.
            search(null);
        }
    }

    /**
     * A non-null view (the button) starts a new search from row zero. A null view, as from
     * onCreate and onScroll, asks for the next page.
     */
    public void search(View v) {
        boolean show_dialog = true;
        if (first_search) {
            show_dialog = false;
        }
        first_search = true;
        // While a request is pending the call is dropped, although first_search has already been
        // set above.
        if (!updating) {
            updating = true;
            if (v != null) {
                // beginning of a new search if pressed with a view (the button)
                no_more = false;
                adapter.clear();
            }
            String url = APIHelper.domain + "videos.json?category_id=1";
            // With 18 rows loaded, this builds "videos.json?category_id=1&start=18&page=9" after
            // the domain.
            url += "&start=" + adapter.getCount() + "&page=" + ENDLESS_PAGINATION_COUNT;
            // This activity is the listener, so the reply comes back to onTaskComplete.
            APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
            objAsyncTask.setShowDialog(show_dialog);
            objAsyncTask.execute(new String[] {
                url
            });
        }
    }

    public void onPause() {
        super.onPause();
        ActivitiesHelper.dismiss();
    }

    /**
     * An empty result counts as an empty page, and the error popup appears only if no row has ever
     * loaded. A malformed entry is skipped on its own. Any other failure ends the paging with the
     * server error popup.
     */
    public void onTaskComplete(String result) {
        try {
            JSONArray remote;
            // A null result throws on equals and reaches the outer catch, which shows the server
            // error.
            if (result.equals("")) {
                remote = new JSONArray();
                no_more = true;
                if (adapter.getCount() == 0) {
                    ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.pas_de_videos));
                }
            } else {
                remote = new JSONArray(result);
            }
            // A non-empty page leaves no_more false, even if it is shorter than the page size, so
            // paging stops only on an empty reply.
            if (remote.length() == 0) {
                no_more = true;
            }
            Log.d("DEBUG", result);
            for (int i = 0; i < remote.length(); i++) {
                try {
                    JSONObject json_report = remote.getJSONObject(i);
                    HashMap<String, String> report = new HashMap<String, String>();
                    // The week is read with getInt, so an entry whose week is not an integer
                    // throws and is skipped. The description is stored, but getView never shows
                    // it.
                    report.put("week", json_report.getInt("week") + "");
                    report.put("name", json_report.getString("name"));
                    report.put("description", json_report.getString("description"));
                    String url = json_report.getString("url");
                    report.put("url", url);
                    // ArrayAdapter.add notifies the list by default, so each new row appears
                    // without a separate refresh.
                    adapter.add(report);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ((ListView) findViewById(R.id.listView1)).invalidate();
        } catch (Exception e) {
            // An unreadable reply stops the paging, as the end of the list does.
            no_more = true;
            ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
        }
        // Runs after the try, so the footer is hidden and updating cleared even when parsing
        // fails.
        findViewById(R.id.listView1).getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
        // Clearing this flag last lets the next onScroll or button press start another request.
        updating = false;
    }

    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        // The total count includes the footer. For example, with 6 rows visible and 20 in all,
        // loading starts at first row 11 (11 + 9 = 20), but not at row 10 (10 + 9 = 19).
        boolean loadMore = ( firstVisible + visibleCount * 1.5 >= totalCount );
        if (!no_more && first_search) {
            if (loadMore) {
                view.getRootView().findViewWithTag("FOOTER").setVisibility(View.VISIBLE);
                // While a request is pending, search returns at once, so repeated scroll events
                // add no requests.
                search(null);
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    /**
     * Tracking starts only when the cookie check does not redirect. The tracked flag lets onStop
     * send a stop only after a matching start.
     */
    public void onStart() {
        super.onStart();
        if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {

        } else {
            EasyTracker.getInstance().activityStart(this);
            tracked = true;
        }
    }

    @Override
	public void onResume(){
		super.onResume();
		 // The check runs again on each resume, and its result is not used here.
		 if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token")) {

		 }
	}

    public void onStop() {
        super.onStop();
        // The flag is cleared in every case, so a second onStop sends no extra stop.
        if (tracked)
            EasyTracker.getInstance().activityStop(this);
        tracked = false;
    }
}
