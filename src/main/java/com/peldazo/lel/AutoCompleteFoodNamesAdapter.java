/*
 * Supplies food-name suggestions to an autocomplete field and, when enableSections is set, a
 * first-letter index for fast scrolling. Two lists are kept. items is a private copy that searches
 * run over and that the index is built from. filtered is the list handed to ArrayAdapter, which
 * getView reads. FoodNameFilter searches only once three or more characters are typed, then clears
 * and refills the adapter's list with the matches. alphaIndexer and sections are built in the
 * constructor and rebuilt whenever notifyDataSetInvalidated runs.
 */
package com.peldazo.lel;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class AutoCompleteFoodNamesAdapter extends ArrayAdapter<String> implements SectionIndexer {
	/**
	 * filtered is the very list passed to super, so the filter's clear() and add() calls change
	 * what getView shows, while items stays the full search source.
	 */
	public ArrayList<String> items, filtered;
	private Context context;
	private Filter filter;
	/**
	 * Maps each section key to the lowest position in items whose name starts with it; it stays
	 * null when sections are disabled.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Starts empty, so getSections returns an empty array when sections are disabled.
	 */
	private String[] sections = new String[0];
    private View view;
    private FoodListAdapter.FoodEntry entry;
    private boolean enableSections;
    private boolean freezed = true;

	public AutoCompleteFoodNamesAdapter(Context context, int textViewResourceId, ArrayList<String> objects, boolean enableSections) {
		super(context, textViewResourceId, objects);
		this.filtered = this.items = objects;
		this.items = (ArrayList<String>) objects.clone();
		this.context = context;
		filter = new FoodNameFilter();
		this.enableSections = enableSections;
		if(enableSections)
		{

			// Initiate the alpha indexer
			alphaIndexer = new HashMap<String, Integer>();

			// Loop backwards and become the 'sectionName's element in the array
			for (int i = objects.size() - 1; i >= 0; i--) {
				// Each name needs at least one character, because substring(0, 1) is taken from
				// it.
				String element = objects.get(i);
	 
				// Get the first letter of the element
				String firstChar = element.substring(0, 1).toUpperCase(Locale.getDefault());
	 
				// Change the letter that will be "grouped"
				// (in this case the letters are between [A-Z])
				//
				// i.e. Andrei, Adrian, Bogdan and John will be groupd this way:
				// A => 0, B => 2, J => 3
				if(firstChar.charAt(0) > 'Z' || firstChar.charAt(0) < 'A')
					firstChar = "@";
	 
				// Put the current letter
				alphaIndexer.put(firstChar, i);
			}
			// Keys are sorted, so '@' (0x40) comes before 'A'. Names such as '7Up' or 'Éclair'
			// fall under '@' because their first character, once upper-cased, lies outside A–Z.
			Set<String> keys = alphaIndexer.keySet();
			Iterator<String> it = keys.iterator();
			ArrayList<String> keyList = new ArrayList<String>();
			while (it.hasNext()) {
				keyList.add(it.next());
			}
			Collections.sort(keyList);
			sections = new String[keyList.size()];
			keyList.toArray(sections);
		}
	}
	
	public String getByPosition(int pos)
	{
		return items.get(pos);
	}
	public int contentSize()
	{
		return items.size();
	}
	
    /**
     * Reads from filtered, the list the filter fills; a position at or past its end leaves the
     * view's text as it was.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	freezed = true;
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.autocomplete_item, null);
        }
        if(position < filtered.size())
        {
        	String o = filtered.get(position);
        	if (o != null) {
	        	TextView tt = (TextView) v.findViewById(R.id.textView1);
                if (tt != null) {
                    tt.setText(o);
                }
        	}
        }
        return v;
    }
   
    
    public void setView(View v)
    {
    	view = v;
    }
    
    public void setEntry(FoodListAdapter.FoodEntry foodEntry) {
		entry = foodEntry;
	}


	/**
	 * Rebuilds the index from items, the full copy, not from the filtered list, so section
	 * positions refer to items. publishResults calls this when a search finds nothing.
	 */
	public void notifyDataSetInvalidated()
    {

    	if(enableSections)
    	{
			alphaIndexer.clear();
			// Loop backwards and become the 'sectionName's element in the array
			for (int i = items.size() - 1; i >= 0; i--) {
				String element = items.get(i);
	 
				// Get the first letter of the element
				String firstChar = element.substring(0, 1).toUpperCase(Locale.getDefault());
	 
				// Change the letter that will be "grouped"
				// (in this case the letters are between [A-Z])
				//
				// i.e. Andrei, Adrian, Bogdan and John will be groupd this way:
				// A => 0, B => 2, J => 3
				if(firstChar.charAt(0) > 'Z' || firstChar.charAt(0) < 'A')
					firstChar = "@";
	 
				// Put the current letter
				alphaIndexer.put(firstChar, i);
			}
			Set<String> keys = alphaIndexer.keySet();
			Iterator<String> it = keys.iterator();
			ArrayList<String> keyList = new ArrayList<String>();
			while (it.hasNext()) {
				keyList.add(it.next());
			}
			Collections.sort(keyList);
			sections = new String[keyList.size()];
			keyList.toArray(sections);
    	}
		super.notifyDataSetInvalidated();

    }
    
    /**
     * Only the search source changes here. The shown list and the section index stay as they are
     * until the next filter run or notifyDataSetInvalidated.
     */
    public void updateList(ArrayList<String> currentNames) {
    	items = (ArrayList<String>) currentNames.clone();
	}

	/**
	 * Returns where a section starts in items. With Abricot, Avocat, Banane the keys are A and B,
	 * so section 1 gives 2. A section outside the range of sections throws.
	 */
	@Override
	public int getPositionForSection(int section) {
		if(!enableSections)
			return 0;
		String letter = sections[section];
		return alphaIndexer.get(letter);
	}

	/**
	 * Walks the sections in order and keeps the last one that starts at or before position. With
	 * starts 0 and 2, position 1 stops at section 1 (2 > 1) and returns 0; position 3 passes every
	 * section and returns 1.
	 */
	@Override
	public int getSectionForPosition(int position) {
		if(enableSections)
		{
			int prevIndex = 0;
			for (int i = 0; i < sections.length; i++)
			{
				if(getPositionForSection(i) > position)
				{
					return prevIndex;
				}
				prevIndex = i;
			}
			return prevIndex;
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	public Filter getFilter() {
		if(filter == null)
		{
			filter = new FoodNameFilter();
		}
		return filter;
	}
	
    /**
     * performFiltering runs on the Filter's worker thread and publishResults on the UI thread, so
     * the search works on a snapshot copied from items.
     */
    private class FoodNameFilter extends Filter {
    	
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	String constraintString = null;
        	if(constraint != null)
        	{
        		constraintString = constraint.toString().toLowerCase(Locale.getDefault());
        		Log.d("Foodlist DB", "constraint is " + constraint);
	        }

            FilterResults result = new FilterResults();
            // Under three characters nothing is searched, and an empty result is returned.
            if((constraintString == null) || (constraintString.length() < 3))
            {
            	Log.d("Foodlist DB", "ignore filtering");
                synchronized(this) {
                	result.values = new ArrayList<String>();
                	result.count = 0;
                }
            	return result; //don't filter
            }
            else if((constraintString != null) && (constraintString.length() > 2))
            {
            	Log.d("Foodlist DB", "performing filtering");
	            ArrayList<String> filt = new ArrayList<String>();
	            ArrayList<String> lItems = new ArrayList<String>();
	            synchronized(this) {
	                lItems.addAll(items);
	            }
	            for(int i = 0, l = lItems.size(); i < l; i++) {
	                String m = lItems.get(i);
	                // Case-insensitive substring match: 'pom' matches 'Pomme' and 'Pomme de terre'
	                // but not 'Compote'.
	                if(m.toLowerCase(Locale.getDefault()).contains(constraintString)) {
	                    filt.add(m);
	                }
	            }
	            // When nothing matches, the three 'Sport divers' entries are offered instead, but
	            // only those present in items.
	            if(filt.size() == 0)
	            {
		            for(int i = 0, l = lItems.size(); i < l; i++) {
		                String m = lItems.get(i);
		                if(m.contentEquals("Sport divers intense") || m.contentEquals("Sport divers normal") || m.contentEquals("Sport divers calme")) {
		                    filt.add(m);
		                }
		            }
	            }
	            if(constraintString.length() >=3)
	            {
	            	StringRelevanceSorter sort = new StringRelevanceSorter();
	            	sort.constraint = constraintString;
	            	Collections.sort(filt, sort);
	            }
	            result.count = filt.size();
	            result.values = filt;
	            return result;
            }
            synchronized(this) {
            	result.values = items;
            	result.count = items.size();
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.d("Foodlist DB", "Publishing results");

        	String constraintString = null;
        	if(constraint != null)
        	{
        		constraintString = constraint.toString().toLowerCase(Locale.getDefault());
        		Log.d("Foodlist DB", "constraint is " + constraintString);
	        }
            // Short or null constraints return before clear(), so the previous suggestions stay in
            // place.
            if((constraintString == null) || (constraintString.length() < 3))
            	return;
            Log.d("Foodlist DB", "More than 2 characters");
            clear();
            if (results != null && results.values != null) {
                ArrayList<String> items = (ArrayList<String>) results.values;
				
                for (String listItem : items)
                {
                    add(listItem);
                }
	            if (items.size() > 0) {
            			notifyDataSetChanged();
            		return;
	            }
            }
            // An empty result goes through this class's notifyDataSetInvalidated, which also
            // rebuilds the section index from items.
            notifyDataSetInvalidated();
        }

    }

}
