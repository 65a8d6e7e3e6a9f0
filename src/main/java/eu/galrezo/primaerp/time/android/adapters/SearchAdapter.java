/*
 * Shows a list of strings that a case-insensitive substring search can narrow, and marks the entry
 * that equals a value saved in the default shared preferences. The picker id given at construction
 * chooses which preference key holds that value. search replaces the filtered list and notifies
 * the list; getCount, getItem and getView then read the filtered list, while the full list stays
 * fixed.
 */
package eu.galrezo.primaerp.time.android.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import eu.galrezo.primaerp.time.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for searchable picker lists (for example country or language selection).
 */
public class SearchAdapter extends ArrayAdapter<String> implements Filterable {

	private LayoutInflater inflater;
	/**
	 * Entries currently shown; every position passed to getCount, getItem and getView indexes this
	 * list, not the array given to the superclass.
	 */
	private List<String> filteredObjects;
	private List<String> allObjects;
	/**
	 * Picker id; values 1 to 8 select a preference key in getView, and other values select none.
	 */
	private int id;

	public SearchAdapter(Context context, int resource, String[] strings, int id) {
		super(context, resource, strings);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		filteredObjects = Arrays.asList(strings);
		allObjects = Arrays.asList(strings);
		this.id = id;
	}

	@Override
	public int getCount() {
		return filteredObjects.size();
	}
	
	@Override
	public String getItem(int position) {
		return filteredObjects.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View resultView = convertView;
		
		if (resultView == null) {
			resultView = inflater.inflate(R.layout.fragment_welcome_picker_item, parent, false);
		}
		
		TextView desc = (TextView)resultView.findViewById(R.id.welcomePickerItemDesc);
		// The tag is the entry's index in the full list, so a click on a filtered row still yields
		// its original position; for example, if only the fourth entry matches, row 0 is tagged 3.
		// With duplicate strings it is the first occurrence.
		desc.setTag(allObjects.indexOf(filteredObjects.get(position)));
		desc.setText(filteredObjects.get(position));
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		String cachedValue = "";
		
		// the picker id selects which stored value marks the selected row
		switch (id) {
		case 1:
			cachedValue = preferences.getString("language_new", "");
			break;
		case 2:
			cachedValue = preferences.getString("time_zone_new", "");
			break;
		case 3:
			cachedValue = preferences.getString("time_format_new", "");
			break;
		case 4:
			cachedValue = preferences.getString("date_format_new", "");
			break;
		case 5:
			String[] weekday = getContext().getResources().getStringArray(
					R.array.firstDayOfWeek);
			int week_start = preferences.getInt("week_start_new", 0);
			// Only a stored 1 selects the second name of the firstDayOfWeek array; 0, which is the
			// default when nothing is stored, and any other number select the first.
			if (week_start == 1) {
				cachedValue = weekday[1];
			} else {
				cachedValue = weekday[0];
			}
			break;
		case 6:
			cachedValue = preferences.getString("currency_new", "");
			break;
		case 7:
			cachedValue = preferences.getString("country_new", "");
			break;
		case 8:
			cachedValue = preferences.getString("user_timezone_new", "");
			break;
		}
		
		if (cachedValue.equals(filteredObjects.get(position))) {
			resultView.setBackgroundResource(R.drawable.selected);
		} else {
			// Cleared because a recycled row may still carry the mark from an earlier entry.
			resultView.setBackgroundDrawable(null);
		}
		
		return resultView;
	}
	
	public void search(String filter) {
		// An empty filter shows every entry again, as a new copy so that later filtering never
		// changes the full list.
		if (filter.length() == 0) {
			filteredObjects = new ArrayList<String>(allObjects);
			notifyDataSetChanged();
			return;
		}
		
		// Both the filter and each entry are lowercased, so "ge" and "GE" both match an entry such
		// as "Germany"; the order of the full list is kept.
		filter = filter.toLowerCase();
		filteredObjects = new ArrayList<String>();
		for (String s: allObjects) {
			if (s.toLowerCase().contains(filter)) {
				filteredObjects.add(s);
			}
		}
		notifyDataSetChanged();
	}
	
}
