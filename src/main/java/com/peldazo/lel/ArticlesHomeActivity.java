/*
 * Lists the articles the server returns, in pages of ENDLESS_PAGINATION_COUNT rows. search builds
 * the articles.json URL from the number of rows already shown and starts a NetworkGetTask, and
 * onTaskComplete turns the answer into adapter rows. onScroll calls search again when the list
 * nears its end. Three flags are shared across these calls: updating blocks overlapping requests,
 * no_more stops paging after an empty or unreadable answer, and first_search lets only the first
 * load show a dialog and lets scrolling load more.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the articles, newest first as the server gives them, loading more pages as the list
 * scrolls near its end.
 */
public class ArticlesHomeActivity extends FlyableActivity implements APIHelper.AsyncGetListener, AbsListView.OnScrollListener {

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	final Activity activity = this;
	/**
	 * Sent as "page"; the offset "start" is the adapter's row count, so with 8 rows shown the next
	 * request asks for start=8&page=8.
	 */
	private int ENDLESS_PAGINATION_COUNT = 8;
	private ArrayAdapter<HashMap<String, String>> adapter;

	/**
	 * True from the start of a request until onTaskComplete; onScroll fires many times while a
	 * page loads, and this keeps those calls from sending duplicates.
	 */
	private boolean updating = false;
	private boolean no_more = false;
	/**
	 * Stays false until the first search runs; onScroll loads nothing before then.
	 */
	private boolean first_search = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fan.setViews(R.layout.activity_articles_home, R.layout.fan);
		super.addFan();

		if (ActivitiesHelper.redirect_if_cookie_missing(activity, MainActivity.class, "auth_token"))
			return;

		TextView title = (TextView)findViewById(R.id.activity_title);
		if(title != null)
			title.setText("Articles");

		final ListView array = (ListView)findViewById(R.id.listView1);
		ProgressBar pb = new ProgressBar(this);

		// A custom tag to indicate the footerview from the others
		pb.setTag("FOOTER");
		array.setDivider(null);
		array.addFooterView(pb, null, false);
		// The footer spinner stays hidden until onScroll shows it for a page load; onTaskComplete
		// hides it again.
		array.getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);

		ArrayList<HashMap<String, String>> articles = new ArrayList<HashMap<String, String>>();
		adapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.article_entry, articles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				HashMap<String, String> article = getItem(position);

				// Recycled rows are reused as they are; only their three texts are replaced.
				if (null == convertView) {
					LayoutInflater inflater = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.article_entry,
							null);
				}

				((TextView)convertView.findViewById(R.id.article_date)).setText(article.get("date"));
				((TextView)convertView.findViewById(R.id.article_title)).setText(article.get("title"));
				((TextView)convertView.findViewById(R.id.article_content)).setText(article.get("content"));
				return convertView;
			}
		};
		array.setAdapter(adapter);
		array.setOnScrollListener(this);

		// The null view keeps the adapter as it is, so this first call asks for start=0.
		search(null);
	}

	public void search(View v) {
		boolean show_dialog = true;

		// Only the first call shows the progress dialog; later loads from scrolling show the
		// footer spinner instead.
		if(first_search)
			show_dialog = false;
		first_search = true;

		if (!updating) {
			updating = true;

			// A call with a view starts the list over: rows are cleared and paging is allowed
			// again, so start goes back to 0.
			if(v != null) {
				no_more = false;
				adapter.clear();
			}

			String url = APIHelper.domain + "articles.json?";
			url += "start=" + adapter.getCount() + "&";
			url += "page=" + ENDLESS_PAGINATION_COUNT;

			APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);
			objAsyncTask.setShowDialog(show_dialog);
			objAsyncTask.execute(url);
		}
	}

	public void onPause() {
		super.onPause();
		ActivitiesHelper.dismiss();
	}

	@Override
	public void onTaskComplete(String remote_result) {
		JSONArray remote = null;

		try {
			// An empty answer is read as an empty page, which ends the paging below.
			if (remote_result.equals("")) {
				remote = new JSONArray();
			} else {
				remote = new JSONArray(remote_result);
			}
			// With no rows shown yet, an empty page means there are no articles at all, so the
			// user is told.
			if (remote.length() == 0) {
				no_more = true;
				if (adapter.getCount() == 0) {
					ActivitiesHelper.popup(this,
							getString(R.string.erreur),
							getString(R.string.pas_d_article));
				}
			}

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat dg = new SimpleDateFormat("dd/MM");
			for (int i = 0; i < remote.length(); i++) {
				try {
					JSONObject json_article = remote.getJSONObject(i);
					HashMap<String, String> article = new HashMap<String, String>();
					article.put("title", json_article.getString("title"));
					// A date that does not read as yyyy-MM-dd is shown as given.
					String date = json_article.getString("date");
					try {
						date = dg.format(df.parse(date));
					} catch (ParseException e) {
					}
					article.put("date", date);

					// The opening lines: the first 100 characters of the text
					String content = json_article.getString("content");
					content = Html.fromHtml(content).toString().replace("\n", " ").trim();
					// A 60-character text is kept whole; a 150-character one becomes its first 100
					// characters plus "...". A text of exactly 100 characters also gets "...".
					if (content.length() < 100) {
						article.put("content", content);
					} else {
						article.put("content", content.substring(0, 100) + "...");
					}
					adapter.add(article);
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

		// This runs after success and after failure, so the spinner never stays shown and updating
		// is always cleared for the next page.
		findViewById(R.id.listView1).getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
		updating = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads when the rows still below the screen are fewer than half a screen: with
		// firstVisibleItem 10 and 6 rows visible, 10 + 9 = 19, so it loads when totalItemCount is
		// 19 or less. A call made while updating only shows the footer.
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
		// tracked is set only when no redirect happens, so onStop stops just what onStart started.
		if (ActivitiesHelper.redirect_if_cookie_missing(activity, MainActivity.class, "auth_token"))
			return;
		EasyTracker.getInstance().activityStart(this);
		tracked = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivitiesHelper.redirect_if_cookie_missing(activity, MainActivity.class, "auth_token");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		tracked = false;
	}
}
