/*
 * Shows work types from a cursor as rows of names, parsing each row's JSON into a WorkType and
 * highlighting the row whose id matches the selected id.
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
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.beans.WorkTypeFactory;

public class WorkTypeAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    private String id;

    public WorkTypeAdapter(Context context, Cursor c, String id) {
        super(context, c, 0);
        this.id = id;
        mInflater = LayoutInflater.from(context);

    }

    /**
     * Only stores the id; a row shows the new highlight the next time it is bound.
     */
    public void setSelectedId(String id) {
        this.id = id;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 4 holds the JSON for one work type, which the factory turns into the bean.
        WorkTypeFactory wtf = new WorkTypeFactory(cursor.getString(4));
        WorkType wt = wtf.getWorkTypeFromJSON();
        TextView t = (TextView) view.findViewById(R.id.name);
        t.setText(wt.getName());
        // The match ignores case, so "A1" and "a1" count as equal; the else branch clears a
        // highlight that a recycled row may still carry.
        if (wt.getId().equalsIgnoreCase(id))
            view.setBackgroundResource(R.drawable.selected);
        else
            view.setBackgroundDrawable(null);
        // The parsed WorkType is stored on the row, so code holding the view can get it back
        // without the cursor.
        view.setTag(wt);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.work_type_item, parent, false);
    }
}
