/*
 * Builds navigation drawer rows from an array of labels, pairing each of the first five positions
 * with a fixed icon.
 */
package eu.galrezo.primaerp.time.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.galrezo.primaerp.time.android.R;

public class DrawerAdapter extends ArrayAdapter<String> {
	private LayoutInflater inflater;
	private int resource;
	private String[] objects;

	public DrawerAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource = resource;
		this.objects = objects;
	}

	/**
	 * Inflates a fresh row on every call rather than reusing convertView, and without a parent, so
	 * the layout params on the row layout's root are not applied.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String str = objects[position];
		// A null label skips inflation, and convertView is returned as it was passed in.
		if (str != null) {
			convertView = inflater.inflate(resource, null);
			TextView txtName = (TextView) convertView.findViewById(R.id.item);
			txtName.setText(str);

			ImageView img = (ImageView) convertView
					.findViewById(R.id.item_image);

			// Positions 0 to 4 map to the dashboard, client, project, activity and report icons;
			// any later position keeps the image set in the layout.
			switch (position) {
			case 0:
				img.setImageDrawable(getContext().getResources().getDrawable(
						R.drawable.ic_drawer_dashboard));
				break;
			case 1:
				img.setImageDrawable(getContext().getResources().getDrawable(
						R.drawable.ic_drawer_client));
				break;
			case 2:
				img.setImageDrawable(getContext().getResources().getDrawable(
						R.drawable.ic_drawer_project));
				break;
			case 3:
				img.setImageDrawable(getContext().getResources().getDrawable(
						R.drawable.ic_drawer_activity));
				break;
			case 4:
				img.setImageDrawable(getContext().getResources().getDrawable(
						R.drawable.ic_drawer_report));
				break;
			default:
				break;
			}
		}
		return convertView;
	}
}
