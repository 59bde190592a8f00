/*
 * Searches recipes on the server and shows them in a list that loads more pages as the user
 * scrolls. onCreate builds a form from the search bar and four course checkboxes, plus an adapter
 * that draws each result and loads its picture on a background thread. It then starts one of two
 * requests: all_of_a_kind when the intent carries "type", a form search otherwise. Both requests
 * send the adapter's current count as "start", and onTaskComplete adds each answer to the list, so
 * every page follows the last. The flags updating, no_more, first_search and no_search are shared
 * by these methods and decide when onScroll asks for the next page and which request it repeats.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipesSearchActivity extends FlyableActivity implements APIHelper.AsyncGetListener, AbsListView.OnScrollListener {

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

	/**
	 * Fields are registered under the keys "search", "starter", "main_course", "dessert" and
	 * "other", which search and onCreate later pass to getField.
	 */
	private WebForm form;
	private ArrayAdapter<HashMap<String,String>> adapter;
	/**
	 * Page size, sent as the "page" parameter by both request builders.
	 */
	private int ENDLESS_PAGINATION_COUNT = 8;
	/**
	 * True from the moment a request is sent until onTaskComplete runs. While it is set, search
	 * and all_of_a_kind send nothing, so a burst of onScroll events cannot request the same
	 * "start" offset twice.
	 */
	private boolean updating = false;
	/**
	 * Set once the server returns nothing or an unreadable answer. It stops onScroll from asking
	 * for further pages until a new search resets it.
	 */
	private boolean no_more = false;
	/**
	 * The first call to search or all_of_a_kind sets this to true. Only that first request shows
	 * the loading dialog, and onScroll loads further pages only after it is set.
	 */
	private boolean first_search = false;
	/**
	 * Holds the intent's "type" while the screen lists every recipe of one kind; while it is
	 * non-null, onScroll fetches the next page with all_of_a_kind instead of search. A search
	 * started with a view clears it.
	 */
	private String no_search = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fan.setViews(R.layout.activity_recipes_search, R.layout.fan);
		super.addFan();
		
		// The screen is set up only when this check returns false.
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token") == false) {
			// The user has already paid: We don't show the CTA button
			if (APIHelper.getData(this, "premium") != null) {
				findViewById(R.id.premium_btn).setVisibility(View.GONE);
			}
	        
			// Initialize the form
			form = new WebForm("", this);
			// These keys must match the getField lookups in search and onCreate.
			form.new FormField(form, "search", findViewById(R.id.searchbar), EditText.class);
	    	form.new FormField(form, "starter", findViewById(R.id.checkBox1), CheckBox.class);
	    	form.new FormField(form, "main_course", findViewById(R.id.checkBox2), CheckBox.class);
	    	form.new FormField(form, "dessert", findViewById(R.id.checkBox3), CheckBox.class);
	    	form.new FormField(form, "other", findViewById(R.id.checkBox4), CheckBox.class);
	    	// Bind form to listener
	    	form.registerSubmit((Button)findViewById(R.id.button1));
	    	final EditText constraint = ((EditText)findViewById(R.id.searchbar));
	    	// Pressing Done on the keyboard calls search with a non-null view, so it acts as a new
	    	// search: paging is reset and the list is cleared. Returning false lets the default
	    	// editor handling still run.
	    	constraint.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    		@Override
	    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    			if (actionId == EditorInfo.IME_ACTION_DONE) {
	    				search(constraint);
	    			}
	    			return false;
	    		}
	    	});
	    	
	    	// Create the search results view
	    	ListView array = (ListView)findViewById(R.id.listView1);
	    	// Loading indicator added as a non-selectable footer and hidden at first. onScroll
	    	// shows it, onTaskComplete hides it, and both find it by its "FOOTER" tag through the
	    	// root view.
	    	ProgressBar pb = new ProgressBar(this);
	    	pb.setTag("FOOTER");
	    	array.setDivider(null);
	    	array.addFooterView(pb,null,false);
	    	array.getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
    		
	    	ArrayList<HashMap<String, String>> recipes = new ArrayList<HashMap<String, String>>();
	    	final Activity activity = this;
	    	// Each item is a map with "picture", "title", "content" and "slug", filled in by
	    	// onTaskComplete.
	    	adapter = new ArrayAdapter<HashMap<String,String>>(this, R.layout.recipe_entry, recipes) {
	    		
	    		/* (non-Javadoc)
	    		 * Bind an array item to the template
	    		 */
	    		public View getView(int position, View convertView, ViewGroup parent) {
	    			final HashMap<String,String> recipe = getItem(position);
	    			// A recycled row is reused; a new row is inflated only when none is passed in.
	    			if (convertView == null) {
		    			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    			convertView = vi.inflate(R.layout.recipe_entry, null);
	    			}
	    			((TextView)convertView.findViewById(R.id.recipe_title)).setText(recipe.get("title"));
	    			((TextView)convertView.findViewById(R.id.content)).setText(recipe.get("content"));
	    			
	    			// Download recipe picture
	    			((ImageView)convertView.findViewById(R.id.picture)).setBackgroundDrawable(getResources().getDrawable(R.drawable.temporary_picture));
	    			// The picture is cleared and tagged with its recipe, so that a late download for a
	    			// recipe a recycled row showed before is dropped.
	    			((ImageView)convertView.findViewById(R.id.picture)).setImageDrawable(null);
	    			((ImageView)convertView.findViewById(R.id.picture)).setTag(recipe);
	    			final View v = convertView;
	    			// A new thread is started on every getView call, so scrolling back to a row
	    			// downloads its picture again. Download errors are only printed, and the row
	    			// keeps its placeholder background.
	    			Thread thread =  new Thread(new Runnable(){
	    			    public void run() {
	    			        try {
	    			            URL thumb_u = new URL("https://media.example/assets/images/recettes/" + recipe.get("picture"));
	    			            final Drawable pic;
	    			            try (InputStream thumb_in = thumb_u.openStream()) {
	    			            	pic = Drawable.createFromStream(thumb_in, "src");
	    			            }
	    			            
	    			            final ImageView imageview = (ImageView)v.findViewById(R.id.picture);
	    			            // The drawable is handed to the UI thread with post, because views
	    			            // are changed only from that thread.
	    			            imageview.post(new Runnable() {
									@Override
									public void run() {
										// Identity check: the picture is set only if the row still
										// shows the same recipe map it was tagged with.
										if (imageview.getTag() == recipe) {
											imageview.setImageDrawable(pic);
										}
									}
	    			            });
	    			        }
						    catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
	    			    }
	    			});
	    			thread.start();
	    			
	    			return convertView;
	    		}
	    	};
	    	
	    	array.setAdapter(adapter);
	    	// Opens RecipeActivity with the recipe's slug, which is the key of its entry in the
	    	// server answer.
	    	array.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					HashMap<String,String> map = (HashMap<String,String>)array.getItemAtPosition(position);
					
					Bundle b = new Bundle();
					b.putString("slug",map.get("slug"));
					
					ActivitiesHelper.redirect(activity, RecipeActivity.class, null, false, b);
				}
	    	});
	    	array.setOnScrollListener(this);
	    	
	    	// Now fill the data
	    	Bundle b = this.getIntent().getExtras();
	    	// With a "type" extra, the checkboxes are hidden, only the matching box is checked,
	    	// the title shows the type's label, and every recipe of that type is listed.
	    	if (b != null && b.containsKey("type")) {
	    		form.getField("starter").getView().setVisibility(View.GONE);
	    		form.getField("main_course").getView().setVisibility(View.GONE);
	    		form.getField("dessert").getView().setVisibility(View.GONE);
	    		form.getField("other").getView().setVisibility(View.GONE);
	    		findViewById(R.id.separator2).setVisibility(View.GONE);
	    		
	    		HashMap<String,String> types = new HashMap<String,String>();
	    		types.put("starter",getString(R.string.entree));
	    		types.put("main_course",getString(R.string.plat));
	    		types.put("dessert",getString(R.string.dessert));
	    		types.put("other",getString(R.string.autre));
	    		HashMap<String,String> mapping = new HashMap<String,String>();
	    		mapping.put("starter","starter");
	    		mapping.put("main_course","main_course");
	    		mapping.put("dessert","dessert");
	    		mapping.put("other","other");
	    		

	    		((CheckBox)form.getField("starter").getView()).setChecked(false);
	    		((CheckBox)form.getField("main_course").getView()).setChecked(false);
	    		((CheckBox)form.getField("dessert").getView()).setChecked(false);
	    		((CheckBox)form.getField("other").getView()).setChecked(false);
	    		
        		// Any exception from checking the box is ignored, so the listing still starts.
        		try {
           			((CheckBox)form.getField(mapping.get(b.getString("type"))).getView()).setChecked(true);
           		} catch (Exception e) {} // Just in case	    			

           		TextView title = (TextView)findViewById(R.id.activity_title);
    	        if (title != null) {
    	        	// A type outside the four keys gets no label from the map, so the title text
    	        	// is set to null.
    	        	title.setText(types.get(b.get("type")));
    	        }
    	        
    	        // Storing the type makes onScroll fetch later pages through all_of_a_kind.
    	        no_search = b.getString("type");
    	        all_of_a_kind(no_search);
	    	} else if (b != null) {
	    		if (b.containsKey("search")) {
	    			constraint.setText(b.getString("search"));
	    		}
	    		if (b.containsKey("starter_checked")){
	    			((CheckBox)form.getField("starter").getView()).setChecked(true);
	    		}
	    		if (b.containsKey("main_course_checked")) {
	    			((CheckBox)form.getField("main_course").getView()).setChecked(true);
	    		}
	    		if (b.containsKey("dessert_checked")) {
	    			((CheckBox)form.getField("dessert").getView()).setChecked(true);
	    		}
	    		if (b.containsKey("other_checked")) {
	    			((CheckBox)form.getField("other").getView()).setChecked(true);
	    		}
	    		
	    		// A null view keeps the current list and paging state, which are still empty here.
	    		search(null);
	    	}
		}
	}

	/**
	 * Go to premium page if not done already
	 */
	public void goto_premium(View v) {
		// Only users without "premium" data are sent to the offer screen.
		if (APIHelper.getData(this,"premium") == null) {
			Bundle extras = new Bundle();
	    	extras.putString("utm_medium", "CTA");
	    	extras.putString("utm_campaign", "browse_recipes");
			ActivitiesHelper.redirect(this, DiscoverChocolateMethodActivity.class,"auth_token", false, extras);
		}
	}
	
	/**
	 * Builds the query from the form and starts a NetworkGetTask that reports back to
	 * onTaskComplete. A non-null view marks a new search, which resets paging and clears the list
	 * so that "start" is 0. When a request is already running, the call still hides the keyboard
	 * and sets first_search, but sends nothing.
	 */
	public void search(View view) {
		// Dismiss keyboard
		this.findViewById(R.id.listView1).requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.listView1).getWindowToken(), 0);
		
		// The dialog is shown only for the first request this activity makes.
		boolean show_dialog = true;
		if  (first_search) {
			show_dialog = false;
		}
		first_search = true;

		// Start search
		if (updating == false) {
			updating = true;
	    	if (view != null) {
	    		no_more = false;
	    		no_search = null;
	    		adapter.clear();
	    	}
	    	String url = APIHelper.domain + "recettes-minceur.html.json?";
	    	String encodedSearch;
			try {
				// The text is URL-encoded so that spaces or "&" cannot break the query; for
				// example "tarte aux" becomes "tarte+aux".
				encodedSearch = URLEncoder.encode(((EditText)form.getField("search").getView()).getText().toString(),"UTF-8");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
				encodedSearch = ((EditText)form.getField("search").getView()).getText().toString(); 
			}
	    	url += "search="+encodedSearch+"&";
	    	
	    	// Only checked boxes add a parameter; an unchecked box sends nothing.
	    	if (((CheckBox)form.getField("starter").getView()).isChecked() == true) {
	    		url += "starter=true&";
	    	}
	    	if (((CheckBox)form.getField("main_course").getView()).isChecked() == true) {
	    		url += "main_course=true&";
	    	}
	    	if (((CheckBox)form.getField("dessert").getView()).isChecked() == true) {
	    		url += "dessert=true&";
	    	}
	    	if (((CheckBox)form.getField("other").getView()).isChecked() == true) {
	    		url += "other=true&";
	    	}
	    	
			// For example, with 16 recipes shown this adds "start=16&page=8", which asks for the
			// next 8.
			url += "start="+adapter.getCount()+"&page="+ENDLESS_PAGINATION_COUNT;			
			APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(this);		
			objAsyncTask.setShowDialog(show_dialog);
			objAsyncTask.execute(url);	
		}
	}
	
	/**
	 * Same request as search, but it sends only "<type>=true", with no search text. It never
	 * clears the list, so it always continues from the current count.
	 */
	public void all_of_a_kind(String type) {
		boolean show_dialog = true;
		if  (first_search) {
			show_dialog = false;
		}
		first_search = true;
		
		if (updating == false) {
			updating = true;
			
	    	String url = APIHelper.domain + "recettes-minceur.html.json?";
	    	url += type+"=true&";
			url += "start="+adapter.getCount()+"&page="+ENDLESS_PAGINATION_COUNT;			
			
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
	public void onTaskComplete(String result) {
		try {
			JSONObject remote;
			if (result.equals("")) {
				remote = new JSONObject();
				
				// No more results
				no_more = true;
				
				// Nothing found
				if (adapter.getCount() == 0) {
					// The popup appears only when the list is empty, so running out of pages after
					// some results is silent.
					ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.pas_de_recette));
				}
			} else {
				remote = new JSONObject(result);
			}
			
			Iterator<?> keys = remote.keys();
			// An empty JSON object also stops paging, but shows no popup.
			if (keys.hasNext() == false) {
				no_more = true;
			}
			while (keys.hasNext()) {
			    String key = (String)keys.next();
			    try {
			    	JSONObject json_recipe = remote.getJSONObject(key);
			    	HashMap<String,String> recipe = new HashMap<String,String>();
					recipe.put("picture",json_recipe.getString("image"));
					recipe.put("title",json_recipe.getString("title"));
					recipe.put("slug",key);

					// Make the recipe short
					String recipe_content = Html.fromHtml(Html.fromHtml(json_recipe.getString("instructions").replace("\\r\\n", "////n").replace("\\n","////n").replace("<p>", "////n").replace("</p>", "////n").replace("<br>", "////n")).toString()).toString().replace("////n", "\n");
					// A preview of 200 characters or more is cut to its first 200 plus "...", so
					// 250 characters become 203; anything shorter is kept whole.
					int max_char = 200;
					if (recipe_content.length() < max_char) {
						recipe.put("content", recipe_content);
					} else {
						recipe.put("content",recipe_content.substring(0, max_char)+"...");
					}
					adapter.add(recipe);
			    } catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Refresh list
			((ListView)findViewById(R.id.listView1)).invalidate();
		} catch (Exception e) {
			// An unreadable answer stops the paging, as the end of the results does.
			no_more = true;
			ActivitiesHelper.popup(this, getString(R.string.erreur), getString(R.string.serveur_injoignable));
	    }
		
		// This runs even after an error, so the footer is hidden and updating is cleared. Without
		// the reset, no further request could start.
		findViewById(R.id.listView1).getRootView().findViewWithTag("FOOTER").setVisibility(View.GONE);
		updating = false;
		return;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        boolean loadMore = false;
		// No page is loaded before the first request or after no_more is set.
		if (no_more == false && (first_search == true)) {
			// Loads when the list end is within one and a half screens. For example, with 10 as
			// the first visible row, 6 visible rows and 18 in total: 10 + 9 = 19, which is at
			// least 18, so more is loaded.
			loadMore = firstVisibleItem + visibleItemCount * 1.5 >= totalItemCount;
			
	        // This can fire on every scroll event; the updating check inside the builders drops
	        // repeats while a request is running.
	        if (loadMore) {
	        	view.getRootView().findViewWithTag("FOOTER").setVisibility(View.VISIBLE);
	        	if (no_search != null) {
	    	        all_of_a_kind(no_search);
	        	} else {
	        		search(null);
	        	}
	        }
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		return;
	}


	/* (non-Javadoc)
	 * Log into Google Analytics
	 */
	@Override
	public void onStart() {
		super.onStart();
	
		// Analytics start only when no redirect happened, and onStop stops only what was started.
		if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token") == false) {
			// Google Analytics
			EasyTracker.getInstance().activityStart(this);
			tracked = true;
		}
	}
    
    /* (non-Javadoc)
     * Check cookies et al
     */
    public void onResume() {
    	super.onResume();

    	// Only the redirect the check may cause matters here; its result is not acted on.
    	if (ActivitiesHelper.redirect_if_cookie_missing(this, MainActivity.class, "auth_token") == false) {
    	
    	}
    }
	
	/* (non-Javadoc)
	 * Log out of Google Analytics
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (tracked)
			EasyTracker.getInstance().activityStop(this);
		// Cleared so that a later stop without a matching start does not stop tracking again.
		tracked = false;
	}
}
