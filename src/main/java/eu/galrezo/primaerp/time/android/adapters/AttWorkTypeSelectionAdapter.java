/*
 * Binds work type rows, each built from the JSON in cursor column 4, with an optional icon glyph
 * and a highlight on the row whose id matches the one passed to setSelectedId. Each row view is
 * tagged with its WorkType, which WorkTypeSelectionFragment reads on click.
 */
package eu.galrezo.primaerp.time.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.beans.WorkTypeFactory;
import eu.galrezo.primaerp.time.android.common.Helper;

public class AttWorkTypeSelectionAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	private Typeface fontAwesome;
	private String id;

	public AttWorkTypeSelectionAdapter(Context context, Cursor c) {
		super(context, c, 0);
		mInflater = LayoutInflater.from(context);
	}

	public void setSelectedId(String id) {
		this.id = id;
	}

	public void bindView(View view, final Context context, Cursor cursor) {
		WorkType t = new WorkTypeFactory(cursor.getString(4)).getWorkTypeFromJSON();
		TextView name = (TextView) view.findViewById(R.id.worktype);
		name.setText(t.getName());

		view.setTag(t);

		// Ids are compared ignoring case; when no id was set, the comparison with null is false
		// and no row is highlighted.
		if (t.getId().equalsIgnoreCase(id))
			view.setBackgroundResource(R.drawable.selected);
		else
			view.setBackgroundDrawable(null);

		((TextView) view.findViewById(R.id.icon)).setVisibility(View.GONE);
		// The icon is hidden first because a reused view may still show one from an earlier row;
		// it is shown again only when Helper.getIconName finds an icon name for this id.
		String fontIcon = Helper.getIconName(context, t.getId());
		// Here the context is cast to FragmentActivity, so the adapter must be given one whenever
		// an icon is found.
		if(fontIcon!=null)
		{
			((TextView) view.findViewById(R.id.icon)).setTypeface(fontAwesome);
			((TextView) view.findViewById(R.id.icon)).setText(Helper.getStringResourceByName(fontIcon,(FragmentActivity) context));
			((TextView) view.findViewById(R.id.icon)).setVisibility(View.VISIBLE);
		}
		
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.fragment_worktype_selection_item,
				parent, false);
		// Loaded for each new row view; bindView relies on it, and newView always runs before a
		// view is first bound.
		fontAwesome = Typeface.createFromAsset(context.getAssets(),
				"fontawesome-webfont.ttf");
		return v;
	}
}
