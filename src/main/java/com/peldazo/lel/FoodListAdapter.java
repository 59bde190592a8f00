/*
 * Backs a calorie counter's list of food lines, where each row has an identifier, a food-name
 * autocomplete field, an amount picker and a calories display. Names map to calories per 100 units
 * in foodlist, which onTaskComplete fills from JSON read from stored data or fetched by
 * APIHelper.NetworkGetTask. Typing a line up to exactly three characters starts a lookup, and
 * onTaskComplete merges the names, may store the list with a timestamp and refreshes the
 * suggestions of the line edited last. Every change to a row adjusts the shared total TextView by
 * a delta parsed from its text, so that text must always hold an integer. setActivity must be
 * called before rows are bound or lookups run, since activity is dereferenced there.
 */
package com.peldazo.lel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodListAdapter extends BaseAdapter implements APIHelper.AsyncGetListener {

    // Private members
    private final Context context;
    /**
     * Food name to calories per 100 units of amount; filled only by onTaskComplete, which never
     * overwrites an existing key.
     */
    private LinkedHashMap<String, Integer> foodlist;
    /**
     * The user's lines in display order; getCount, getItem and getView index into it, and ids
     * shown in rows map back to it.
     */
    private ArrayList<FoodEntry> userfood;
    /**
     * Text of the line edited last, shared by the watchers of all rows; onTaskComplete searches
     * foodlist for it and filters suggestions with it.
     */
    private Editable editable = null;
    private CalOMeterActivity activity;
    /**
     * Field of the line edited last, set together with editable, whose suggestions onTaskComplete
     * replaces.
     */
    private AutoCompleteTextView lastLine;
    private boolean useInternal = false; // use the internal database?
    private boolean internalLoaded = false; // Finished loading the internal DB if applicable ?

    /**
     * One user line; id is drawn once and shown in the row's identifier view so removeView and
     * getFoodEntry can find the entry from a row.
     */
    public class FoodEntry {
        private int id;
        private String name;
        private int amount;
        /**
         * Text length the watcher last saw for this line; a call with the same length is ignored.
         */
        public int lastCharNum;
        private int calories;
        private boolean change;
        private boolean freeze;
        private boolean focus;
        private AutoCompleteTextView view;

        public FoodEntry() {
            this.name = "";
            this.amount = 0;
            this.lastCharNum = 0;
            this.calories = 0;
            this.change = false;
            this.freeze = false;
            this.focus = false;
            // The id is a random int from 0 to 99999.
            this.id = (int) (Math.random() * 100000);
        }

        public FoodEntry(String n, int a, int cal) {
            this.name = n;
            // Starting at the name's length means the first edit is compared against the text the
            // row is bound with.
            this.lastCharNum = n.length();
            this.amount = a;
            this.calories = cal;
            this.change = false;
            this.freeze = false;
            this.focus = false;
            this.id = (int) (Math.random() * 100000);
        }

        public long getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAmount(int a) {
            this.amount = a;
        }

        public int getAmount() {
            return this.amount;
        }

        public void setCalories(int cal) {
            this.calories = cal;
        }

        public int getCalories() {
            return this.calories;
        }
    }

    public FoodListAdapter(Context context, LinkedHashMap<String, Integer> values) {
        this.context = context;
        // foodlist starts empty and stays so until onTaskComplete merges a result.
        this.foodlist = new LinkedHashMap<String, Integer>();
        this.userfood = new ArrayList<FoodEntry>();
    }

    public void setActivity(CalOMeterActivity a) {
        this.activity = a;
    }

    public void addItem() {
        userfood.add(new FoodEntry());
    }

    public void addItem(FoodEntry entry) {
        userfood.add(entry);
    }

    @Override
    public int getCount() {
        return this.userfood.size();
    }

    @Override
    public Object getItem(int index) {
        // An index past the end gives null rather than throwing.
        return index < this.userfood.size() ? this.userfood.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        return index < this.userfood.size() ? this.userfood.get(index).getId() : 0;
    }

    /**
     * Calories are the per-100 value divided by 100 times the amount, truncated: 250 per 100 at
     * amount 50 gives 2.5 * 50 = 125. The name must be a key of foodlist, or unboxing the missing
     * value throws NullPointerException.
     */
    public void updateFoodEntry(FoodEntry e) {
        Float v = (float) foodlist.get(e.getName()) / 100;
        e.setCalories( (int) (v * e.getAmount()) );
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    @Override
    public View getView(final int position, View convert_view, ViewGroup parent) {
        // Reuses a recycled row when the list supplies one, otherwise inflates food_entry.
        View v = convert_view;
        FoodEntry entry = (FoodEntry) getItem(position);

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.food_entry, null);
        }

        TextView identifier = (TextView) v.findViewById(R.id.identifier);
        // The id as text is what removeView and getFoodEntry parse back.
        identifier.setText("" + entry.getId());

        AutoCompleteTextView food_names = (AutoCompleteTextView) v.findViewById(R.id.food_name);
        // A recycled row's field drops the watcher of the line it showed before.
        food_names.removeTextChangedListener((TextWatcher) food_names.getTag());
        // Suggestions open only after three characters, matching the length at which the watcher
        // starts a lookup.
        food_names.setThreshold(3);
        entry.freeze = true; // Avoid loading the whole database at once
        // Since the old watcher is gone and the new one is added only after setText, binding the
        // text fires no watcher of this row; lastCharNum is aligned so later edits compare against
        // the shown length.
        entry.lastCharNum = entry.getName().length();
        food_names.setText(entry.getName());
        food_names.setMovementMethod(new ScrollingMovementMethod());
        food_names.setTextColor(activity.getResources().getColor(android.R.color.black));

        // Each row gets its own suggestions adapter over a copy of the names known at bind time;
        // onTaskComplete later swaps the list of the line edited last.
        ArrayList<String> food_names_list = new ArrayList<String>(foodlist.keySet());
        final AutoCompleteFoodNamesAdapter food_names_adapter = new AutoCompleteFoodNamesAdapter(context, R.layout.simple_text_view, food_names_list, false);
        food_names.setAdapter(food_names_adapter);
        food_names.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        food_names.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // Copies used inside the listeners below
        final FoodEntry modifiable_entry = entry;
        final View modifiable_view = v;
        
        food_names_adapter.setView(food_names);
        food_names_adapter.setEntry(entry);

        final FoodListAdapter adapter = this;

        food_names.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
                modifiable_entry.setName((String) food_names_adapter.getItem(pos));

                // Calories before the pick, needed for the delta added to the total.
                int oldVal = modifiable_entry.getCalories();
                adapter.updateFoodEntry(modifiable_entry);

                // A line without calories yet defaults to an amount of 50
                if (oldVal == 0) {
                    // Example: a first pick of a food at 250 per 100 sets amount 50, calories 125,
                    // and adds 125 - 0 to the total; a line that already had calories keeps its
                    // amount and only its food changes.
                    modifiable_entry.setAmount(50);
                    adapter.updateFoodEntry(modifiable_entry);
                    ((NumberPickerView) modifiable_view.findViewById(R.id.amount)).setValue(50);
                }

                int newVal = modifiable_entry.getCalories();

                // Update the calorie display
                ((TextView) modifiable_view.findViewById(R.id.calories)).setText("" + newVal);

                // Compute & add the Delta
                int calories_delta = newVal - oldVal;

                TextView total = (TextView) food_names.getRootView().findViewById(R.id.total);
                // Parses the shown total, so a non-integer text there throws
                // NumberFormatException.
                int oldTotal = Integer.parseInt(total.getText().toString());
                int newTotal = oldTotal + calories_delta;
                total.setText("" + newTotal);

                InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard once a suggestion is chosen.
                in.hideSoftInputFromWindow(food_names.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                Handler handler = new Handler();
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        food_names.scrollTo(0, 0);
                    }
                };

                // After 400 ms the field scrolls back to its start so the beginning of the chosen
                // name is visible.
                handler.postDelayed(r, 400);
            }
        });

        // Kept so resetFocus can refocus this line's field.
        entry.view = food_names;
        final FoodEntry currentLine = entry;

        // Drives lookups: reacts only when the text length changes, and starts one only when the
        // new length is exactly 3.
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable view) {
                editable = view;
                lastLine = currentLine.view;

                // Has the line changed ? if so freeze again
                if (currentLine.lastCharNum != editable.toString().length()) {
                    // Any length change refreezes; only reaching exactly three characters
                    // unfreezes. Example: typing "pom" looks up, "pomm" does not, deleting back to
                    // "pom" looks up again.
                    currentLine.lastCharNum = editable.toString().length();
                    currentLine.freeze = true;

                    if (editable.toString().length() == 3)
                        currentLine.freeze = false;

                    // Wait until 3 chars are inserted
                    if (!currentLine.freeze) {
                        currentLine.freeze = true;
                        // Stays true unless a fresh stored list or a full download is used, in
                        // which case the fallback query below is skipped.
                        boolean failed_to_read_internal = true;

                        String try_foodlist = APIHelper.getData(activity, "foodlist");
                        String try_recent = APIHelper.getData(activity, "last_foodslist_update");

                        // we rely on both, not wanting to check for internal consistency
                        if (editable.toString().length() == 3 && try_recent != null
                                && try_foodlist != null && Calendar.getInstance(Locale.getDefault()).getTimeInMillis() - Long.parseLong(try_recent) <= 259200000) {
                            // if the internal DB is newer than 3 days, we use it
                            Log.d("Foodlist DB", "trying to use the internal DB");
                            currentLine.freeze = true;
                            currentLine.focus = true;
                            currentLine.setName(editable.toString());
                            failed_to_read_internal = false;
                            useInternal = true;
                            // Parses the stored JSON at once on this thread; useInternal lets
                            // onTaskComplete mark the internal DB as loaded.
                            onTaskComplete(try_foodlist);
                        } else if (editable.toString().length() == 3) {
                            // check network connectivity
                            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                            // Only the Wi-Fi state decides; when connected, the whole list is
                            // downloaded with an empty search.
                            if (wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                                APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(activity, adapter);
                                objAsyncTask.setShowDialog(true);
                                Log.d("Foodlist DB", "Updating the internal DB");
                                currentLine.freeze = true;
                                currentLine.focus = true;
                                currentLine.setName(editable.toString());
                                failed_to_read_internal = false;
                                useInternal = true;
                                objAsyncTask.execute(APIHelper.domain + "table-des-calories-aliments.html.json?search=");
                            }
                        }

                        // Reached when no fresh stored list was used and no full download began.
                        if (editable.toString().length() == 3 && failed_to_read_internal) {
                            // Issue a query to the API to update the names list
                            currentLine.freeze = true;
                            currentLine.focus = true;
                            currentLine.setName(editable.toString());

                            /* check the Wifi state */
                            try {
                                ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                                // A second Wi-Fi check: connected with a fresh stored list does
                                // nothing, connected without one downloads the whole list,
                                // otherwise the typed text is sent as the search.
                                if (wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                                    // sync the in-file db
                                    String flist = APIHelper.getData(activity, "foodlist");
                                    String recent = APIHelper.getData(activity, "last_foodslist_update");

                                    if (recent != null && flist != null && Calendar.getInstance(Locale.getDefault()).getTimeInMillis() - Long.parseLong(recent) <= 259200000) {
                                        Log.d("Foodlist DB", "not updating anything from network on purpose");
                                    } else {
                                        APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(activity, adapter);
                                        objAsyncTask.setShowDialog(true);
                                        Log.d("Foodlist DB", "Updating the internal DB");
                                        objAsyncTask.execute(APIHelper.domain + "table-des-calories-aliments.html.json?search=");
                                    }
                                } else {
                                    // useInternal is not set here, so onTaskComplete does not
                                    // store this partial answer as the internal DB.
                                    APIHelper.NetworkGetTask objAsyncTask = new APIHelper.NetworkGetTask(activity, adapter);
                                    objAsyncTask.setShowDialog(true);
                                    Log.d("Foodlist DB", "sending constraint to API");
                                    // The constraint is the three typed characters, titleized and
                                    // URL-encoded.
                                    objAsyncTask.execute(APIHelper.domain + "table-des-calories-aliments.html.json?search=" + URLEncoder.encode(titleize(editable.toString()), "UTF-8"));
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            // Upper-cases the first non-whitespace character of each run after whitespace or the
            // start: "pom de" becomes "Pom De".
            String titleize(String source) {
                int len = source.length();
                char[] out = source.toCharArray();
                boolean cap = true;

                for (int i = 0; i < len; i++)
                    if (Character.isWhitespace(out[i]))
                        cap = true;
                    else if (cap) {
                        out[i] = Character.toUpperCase(out[i]);
                        cap = false;
                    }

                return new String(out);
            }
        };
        // The tag holds the watcher so the next bind of this recycled view can remove it first.
        food_names.setTag(watcher);
        food_names.addTextChangedListener(watcher);

        NumberPickerView amount = (NumberPickerView) v.findViewById(R.id.amount);
        // Amounts range from 0 to 2000.
        amount.setBounds(0, 2000);
        amount.setValue(entry.getAmount());

        amount.setOnValueChangeListener(new NumberPickerViewListener() {

            @Override
            public void onValueChange(NumberPickerView picker, int oldVal,
                                      int newVal) {

                // The row is the picker's grandparent in the food_entry layout; the entry is
                // looked up through the row's identifier.
                View row = (View) picker.getParent().getParent();
                FoodEntry entry = getFoodEntry(row);
                String foodname = entry.getName();

                // Without a known food name no calories can be computed, so the picker goes back
                // to its old value and an error is shown.
                if (!foodlist.keySet().contains(foodname)) {
                    // set the picker back to its oldVal
                    picker.setValue(oldVal);
                    picker.invalidate();
                    picker.requestLayout();
                    ActivitiesHelper.popup((CalOMeterActivity) context,
                            ((CalOMeterActivity) context).getString(R.string.erreur),
                            ((CalOMeterActivity) context).getString(R.string.selectionner_aliment_valide));
                } else {
                    int calories = foodlist.get(foodname);
                    float calories_per_a_hundred_grams = (float) calories / 100;
                    Float o = oldVal * calories_per_a_hundred_grams;
                    // Example: 250 per 100 changed from 50 to 60 gives o = 125 and n = 150, so the
                    // line shows 150 and 25 is added to the total; each side is truncated on its
                    // own.
                    Float n = newVal * calories_per_a_hundred_grams;

                    ((TextView) row.findViewById(R.id.calories)).setText("" + n.intValue());
                    entry.setAmount(newVal);
                    entry.setCalories(n.intValue());

                    int calories_delta = n.intValue() - o.intValue();

                    TextView total = (TextView) row.getRootView().findViewById(R.id.total);
                    int oldTotal = Integer.parseInt(total.getText().toString());
                    int newTotal = oldTotal + calories_delta;
                    total.setText("" + newTotal);
                }
            }
        });

        ((TextView) v.findViewById(R.id.calories)).setText("" + entry.getCalories());

        return v;
    }

    public void removeView(View v) {
        // v is a child of the row, so its parent holds the identifier view.
        long identifier = Integer.parseInt(((TextView) ((View) v.getParent()).findViewById(R.id.identifier)).getText().toString());

        // Find the entry
        for (Iterator<FoodEntry> iterator = userfood.iterator(); iterator.hasNext(); ) {
            FoodEntry food = iterator.next();

            if (food.getId() == identifier) {

                // Remove the calories from the total
                TextView total = (TextView) v.getRootView().findViewById(R.id.total);
                int oldTotal = Integer.parseInt(total.getText().toString());
                // The line's calories leave the total before the entry is removed; when no id
                // matches, nothing changes.
                int newTotal = oldTotal - food.getCalories();
                total.setText("" + newTotal);

                // Remove the element from the list
                iterator.remove();
                // Removing through the iterator avoids ConcurrentModificationException; the list
                // then rebinds its rows.
                this.notifyDataSetChanged();
                break;
            }
        }
    }

    public void resetFocus() {
        for (Iterator<FoodEntry> iterator = userfood.iterator(); iterator.hasNext(); ) {
            FoodEntry e = iterator.next();

            // Only the first entry flagged by a lookup regains focus and the keyboard. Its flag is
            // cleared so this happens once.
            if (e.focus) {
                e.focus = false;
                // e.view is the food_name field itself, and findViewById matches the view it is
                // called on.
                AutoCompleteTextView v = (AutoCompleteTextView) e.view.findViewById(R.id.food_name);
                v.setFocusableInTouchMode(true);
                v.requestFocus();

                InputMethodManager inputMethodManager = (InputMethodManager) this.context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
        }
    }

    /**
     * Maps a row back to its entry through the identifier text; gives null when no entry has that
     * id.
     */
    public FoodEntry getFoodEntry(View row) {
        // Get the full entry
        long identifier = Integer.parseInt(((TextView) row.findViewById(R.id.identifier)).getText().toString());

        for (Iterator<FoodEntry> iterator = userfood.iterator(); iterator.hasNext(); ) {
            FoodEntry food = iterator.next();

            if (food.getId() == identifier) {
                return food;
            }
        }

        return null;
    }

    public ArrayList<FoodEntry> getList() {
        // The live list is returned, so changes by the caller affect the adapter.
        return this.userfood;
    }

    public ArrayList<CharSequence> getNameList() {
        // Names come in foodlist's insertion order.
        ArrayList<CharSequence> list = new ArrayList<CharSequence>();

        for (Iterator<String> iterator = this.foodlist.keySet().iterator(); iterator.hasNext(); ) {
            list.add(iterator.next());
        }

        return list;
    }

    public void reset(View v) {
        ((TextView) v.getRootView().findViewById(R.id.total)).setText("0");
        this.userfood.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public void onTaskComplete(String result) {
        try {
            JSONObject remote;

            boolean error = false;

            // After the internal DB is marked loaded, later results are not merged; only the
            // suggestion refresh below runs.
            if (!this.internalLoaded) {
                // An empty result disables the total view, shows an error and blocks any storing.
                if (result.equals("")) {
                    remote = new JSONObject();
                    this.activity.findViewById(R.id.total).setEnabled(false);
                    ActivitiesHelper.popup(this.activity,
                            this.activity.getString(R.string.erreur),
                            this.activity.getString(R.string.pas_d_aliment));
                    error = true;
                } else {
                    remote = new JSONObject(result);
                }

                for (@SuppressWarnings("unchecked")
                     Iterator<String> i = remote.keys(); i.hasNext(); ) {
                    String key = i.next();

                    try {
                        // Existing keys are kept, so the first value seen for a name wins.
                        if (!this.foodlist.containsKey(key)) {
                            foodlist.put(key, remote.getInt(key));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A value that isn't an int marks an error but the other keys still merge.
                        error = true;
                    }
                }
            }

            // If we were using the internal db, then store the new value
            if (!error) {
                String recent = APIHelper.getData(this.activity, "last_foodslist_update");

                Log.d("Foodlist DB", "checking internal DB presence and last_updated_time");

                if (this.useInternal) {
                    // The raw result and the current time are stored only when no stored list
                    // exists or it is older than three days; reading a fresh stored list therefore
                    // doesn't rewrite its timestamp.
                    if ((recent == null || Calendar.getInstance(Locale.getDefault()).getTimeInMillis() - Long.parseLong(recent) > 259200000)) {
                        APIHelper.saveData(activity, "foodlist", result);
                        APIHelper.saveData(activity, "last_foodslist_update", Calendar.getInstance(Locale.getDefault()).getTimeInMillis() + "");
                        Log.d("Foodlist DB", "storing result in internal DB");
                    }
                }

                if (this.useInternal && !this.internalLoaded) {
                    // Set once, this stops all further merging.
                    this.internalLoaded = true;
                    Log.d("Foodlist DB", "internal DB loaded");
                }
            }

        } catch (JSONException e1) {
            // A result that fails to parse as JSON shows a server-unreachable error, yet the
            // suggestion refresh below still runs.
            e1.printStackTrace();
            ActivitiesHelper.popup(this.activity,
                    this.activity.getString(R.string.erreur),
                    this.activity.getString(R.string.serveur_injoignable));
        }


        // Set the line after the focus on the result
        if (this.editable != null) {
            boolean found = false;
            // Matching is a case-insensitive substring search: "pom" matches "Pomme".
            CharSequence charseq = editable.toString().toLowerCase(Locale.getDefault());

            // Parse the complete foodlist to search for the char sequence
            for (Iterator<String> iterator = foodlist.keySet().iterator(); iterator.hasNext(); ) {
                String str = iterator.next();
                String modifiable_str = str.toLowerCase(Locale.getDefault());

                if (modifiable_str.contains(charseq)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                ActivitiesHelper.popup(this.activity, "Erreur", "Aucun aliment ne correspond à votre recherche");
            } else {

                String try_foodlist = APIHelper.getData(this.activity, "foodlist");
                String try_recent = APIHelper.getData(this.activity, "last_foodslist_update");

                // Simply change the content of the last line_ adapter
                AutoCompleteFoodNamesAdapter a = (AutoCompleteFoodNamesAdapter) this.lastLine.getAdapter();

                // The line's suggestions are replaced only when its adapter is empty or the stored
                // list is missing or older than three days.
                if (a.contentSize() == 0 || try_recent == null || try_foodlist == null || Calendar.getInstance(Locale.getDefault()).getTimeInMillis() - Long.parseLong(try_recent) > 259200000) {
                    a.clear();
                    a.updateList(new ArrayList<String>(foodlist.keySet()));
                    a.notifyDataSetInvalidated();
                    // Filters the new suggestions with the typed text so the drop-down reflects
                    // it.
                    a.getFilter().filter(editable.toString());
                    Log.d("Foodlist DB", "invalidate this line's foodlist");
                }
            }
        }
    }

    /**
     * Loads any stored list whatever its age, unlike the watcher, which accepts only a list from
     * the last 3 days. Only a list from the last 3 days is taken as the internal DB, so an older one
     * is neither stored again as new nor kept from the server's answers.
     */
    public void forceReadInternalDB() {
        String try_foodlist = APIHelper.getData(this.activity, "foodlist");
        String try_recent = APIHelper.getData(this.activity, "last_foodslist_update");

        if (try_recent != null && try_foodlist != null) {
            // 259200000 ms is the three-day limit used throughout.
            if (Calendar.getInstance(Locale.getDefault()).getTimeInMillis() - Long.parseLong(try_recent) <= 259200000)
                this.useInternal = true;
            // The stored list is parsed even when old; useInternal stays false then, so it isn't
            // stored again with a new timestamp.
            onTaskComplete(try_foodlist);
        }
    }
}
