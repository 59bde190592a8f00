/*
 * Runs the calorie counter screen: a list of food rows backed by FoodListAdapter, an add button
 * and a total. onCreate builds the views. onStart reloads the saved rows and total, and onPause
 * writes them back, so the list lives on through the 'calometer' and 'calometer_total' entries
 * kept by APIHelper. onCreate, onStart and onResume check for the 'auth_token' cookie and send the
 * user to MainActivity when it is missing.
 */
package com.peldazo.lel;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalOMeterActivity extends FlyableActivity {

	/** Set while the tracker counts this activity as started. */
	private boolean tracked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fan.setViews(R.layout.activity_cal_o_meter, R.layout.fan);
        super.addFan();

        if (ActivitiesHelper.redirect_if_cookie_missing(CalOMeterActivity.this, MainActivity.class, "auth_token")) {
            return;
        }
    	TextView title = (TextView) findViewById(R.id.activity_title);
    	if(title != null)
    	{
    		title.setText("Compteur de calories");
    	}
    	final ListView array = (ListView)findViewById(R.id.food_array);
        LinkedHashMap<String, Integer> foodlist = new LinkedHashMap<String, Integer>();
    	adapter = new FoodListAdapter(CalOMeterActivity.this, foodlist);
    	adapter.setActivity(this);
    	RelativeLayout button = (RelativeLayout)findViewById(R.id.add_entry);
    	
    	// A row is added on ACTION_DOWN, and the list then scrolls to the new last row. Returning
    	// true consumes the whole touch, so no click also fires.
    	button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					adapter.addItem();
	    			array.invalidate();
	    			array.requestLayout();
	    			array.setSelection(array.getCount() - 1);
				}

				return true;
			}
    		
    	});

		array.setAdapter(adapter);
    }
    
    public void discover_chocolate_method(View view) {
		ActivitiesHelper.redirect(this, DiscoverChocolateMethodActivity.class, null, false, null);
    }

    /**
     * These overrides do not call super, so the default saving and restoring of view state is
     * skipped; rows come back through the stored data instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outstate) {
    }
    
    public void delete_entry(View v)
    {
    	adapter.removeView(v);
    }
    
    public void delete_all(View v)
    {
    	// Only the 'calometer' entry is removed here; onPause rewrites both entries from the
    	// emptied adapter.
    	adapter.reset(v);

        APIHelper.deleteData(this, "calometer");
    }
    
    public FoodListAdapter adapter = null;
    
	@Override
	public void onStart() {
		super.onStart();

        if (ActivitiesHelper.redirect_if_cookie_missing(CalOMeterActivity.this, MainActivity.class, "auth_token")) {
            return;
        }

        EasyTracker.getInstance().activityStart(this);
        tracked = true;
		String store = APIHelper.getData(this, "calometer");
		// onCreate(null) builds the views and adapter when they are missing. If it stops early
		// again, the restore below is skipped.
		if(adapter == null)
		{
			onCreate(null);
		}
		
		if(store != null)
		{
			if(adapter == null) //something bad happened
				return;
			final ListView array = (ListView)findViewById(R.id.food_array);
			adapter.reset(array);
			adapter.forceReadInternalDB();
			try {
				// The store is a JSON array of [name, amount, calories] triples, as onPause writes
				// it. [["Pain",2,160],["Pomme",1,52]] gives two rows and a sum of 212. A parse
				// error stops the loop and keeps the rows added so far.
				JSONArray a = new JSONArray(store);
				int sum = 0;
				for(int i=0; i < a.length(); i++)
				{
					JSONArray entry = a.getJSONArray(i);
					FoodListAdapter.FoodEntry f = adapter.new FoodEntry(entry.getString(0), entry.getInt(1), entry.getInt(2));
					sum+=entry.getInt(2);
					adapter.addItem(f);
				}
				array.invalidate();
				array.setSelection(array.getCount() - 1);

				TextView total = (TextView)findViewById(R.id.total);
				if(total != null)
				{
					// A stored total text wins; the summed calories are shown only when none was
					// saved.
					String t = APIHelper.getData(this, "calometer_total");
					if (t != null)
						total.setText(t);
					else
						total.setText(""+sum);
					total.invalidate();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
        if (ActivitiesHelper.redirect_if_cookie_missing(CalOMeterActivity.this, MainActivity.class, "auth_token")) {
        }
	}
    
    @Override
    public void onPause() {
		super.onPause();
        String store = "[";
    	//put adapter in store somewhere
		if(adapter != null)
		{
            // Both entries are deleted before new ones are saved, so an empty adapter stores '[]'
            // plus a total.
            APIHelper.deleteData(this, "calometer");
            APIHelper.deleteData(this, "calometer_total");
            int total = 0;

			for(int i=0; i < adapter.getCount(); i++)
			{
				FoodListAdapter.FoodEntry fe = (FoodListAdapter.FoodEntry)adapter.getItem(i);

				String name = fe.getName();
				int amount = fe.getAmount();
				int calories = fe.getCalories();

                if(i > 0)
                    store+=", ";
				// the name is escaped so the stored list stays valid JSON
				store += "[" + JSONObject.quote(name) + ", " + amount + ", " + calories + "]";
				
				total+=calories;
			}
			store += "]";

            APIHelper.saveData(this, "calometer", store);
    		// The shown total text is stored as it is; the summed calories are used only when that
    		// view is missing.
    		TextView t = (TextView)findViewById(R.id.total);
    		if(t != null)
            {
                APIHelper.saveData(this, "calometer_total", t.getText().toString());
            }
            else
            {
                APIHelper.saveData(this, "calometer_total", total + "");
            }
		}
        ActivitiesHelper.dismiss();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	// activityStop is sent only when onStart reached activityStart, since onStart can return
    	// early on a missing cookie.
    	if (tracked)
    		EasyTracker.getInstance().activityStop(this);
    	tracked = false;
    }
}
