package eu.galrezo.primaerp.time.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.galrezo.primaerp.time.android.R;

/**
 * Adapter for the navigation drop down.
 */
public class NavigationAdapter extends ArrayAdapter<String> {
	
	/**
	 * Kept alongside the superclass state because getView and getDropDownView read the array and
	 * layout directly instead of through getItem.
	 */
	private LayoutInflater li;
	private int resource;
	private String[] objects;
	private Context context;

	public NavigationAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource = resource;
		this.objects = objects;
		this.context = context;
	}
	
	/**
	 * Returns convertView unchanged when the item is null, so a recycled row keeps its old text
	 * and a null convertView yields null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// assign the view we are converting to a local variable
        View v = convertView;
 
        // get the string item from the position "position" from array list to put it on the TextView
        String s = objects[position];
        if (s != null) {
            // a fresh view is inflated for every non-null item
            v = li.inflate(resource, null);
            // get the TextView and set the name of the item
            TextView desc = (TextView) v.findViewById(R.id.desc);
            desc.setText(s);
        }
 
        // this method must return the view corresponding to the data at the specified position.
        return v;
    }
	
	/**
	 * Same as getView, but each row also gets the drop down selector background and explicit
	 * padding on the text.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// assign the view we are converting to a local variable
        View v = convertView;
 
        // get the string item from the position "position" from array list to put it on the TextView
        String s = objects[position];
        if (s != null) {
            // a fresh view is inflated for every non-null item
            v = li.inflate(resource, null);
            v.setBackgroundResource(R.drawable.dropdown_selector);
            // get the TextView and set the name of the item
            TextView desc = (TextView) v.findViewById(R.id.desc);
            desc.setText(s);
            // Offsets are read from resources on every call so the padding follows the device
            // density.
            int padding15 = context.getResources().getDimensionPixelOffset(R.dimen.padding15);
            int padding13 = context.getResources().getDimensionPixelOffset(R.dimen.padding13);
            // Left padding uses padding15 while top, right and bottom use padding13.
            desc.setPadding(padding15, padding13, padding13, padding13);
        }
 
        // this method must return the view corresponding to the data at the specified position.
        return v;
    }

}
