/*
 * Binds time record rows for a selection list, showing each record's work type name, or a dash
 * when it has none, and tagging the row with its TimeRecord. It reads the same column indexes as
 * AttTimeRecordAdapter: 4 for the record JSON, 9 to 11 for the joined names, 12 for state and 5
 * for price.
 */
package eu.galrezo.primaerp.time.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory;

public class AttTimeRecordSelectionAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	private String id;

	public AttTimeRecordSelectionAdapter(Context context, Cursor c) {
		super(context, c, 0);
		mInflater = LayoutInflater.from(context);
	}

	public void setSelectedId(String id) {
		this.id = id;
	}

	public void bindView(View view, final Context context, Cursor cursor) {
		final TimeRecord t = new TimeRecordsFactory(cursor.getString(4),
				cursor.getString(9), cursor.getString(10),cursor.getString(11)).getTimeRecordFromJSON();
		t.setState(cursor.getString(12));
		t.setPrice(cursor.getFloat(5));

		TextView name = (TextView) view.findViewById(R.id.name);
		// The tag lets a click handler get the record back from the row.
		view.setTag(t);
		if (t.getWorkType() != null)
			name.setText(t.getWorkType().getName());
		else
			name.setText("—");
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.fragment_timerecord_selection_item,
				parent, false);
	}
}
