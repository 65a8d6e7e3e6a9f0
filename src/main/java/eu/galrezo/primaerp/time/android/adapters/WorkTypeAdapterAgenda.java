/*
 * Binds work types from a cursor to agenda rows, highlighting the selected id as the plain work
 * type adapter does. It differs in three ways: it skips rows whose JSON yields no WorkType, it
 * uses its own item layout, and it refreshes the list when the selection changes.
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

public class WorkTypeAdapterAgenda extends CursorAdapter {

    private LayoutInflater mInflater;
    private String id;

    /**
     * The id may be null, in which case no row matches, since equalsIgnoreCase(null) is false.
     */
    public WorkTypeAdapterAgenda(Context context, Cursor c, String id) {
        super(context, c, 0);
        this.id = id;
        mInflater = LayoutInflater.from(context);

    }

    public void setSelectedId(String id) {
        this.id = id;
        // Rebinds all visible rows so the highlight follows the new id at once.
        notifyDataSetChanged();
    }

    public void bindView(View view, Context context, Cursor cursor) {
        // Column 4 holds the JSON for one work type.
        WorkTypeFactory wtf = new WorkTypeFactory(cursor.getString(4));
        WorkType wt = wtf.getWorkTypeFromJSON();
        TextView t = (TextView) view.findViewById(R.id.name);
        // When wt is null the row keeps whatever name and background it had when it was last used.
        if (wt != null) {
            t.setText(wt.getName());
            // The match ignores case; clearing the background for rows that do not match undoes
            // the highlight left on a recycled row.
            if (wt.getId().equalsIgnoreCase(id))
                view.setBackgroundResource(R.drawable.selected);
            else
                view.setBackgroundDrawable(null);
        }
        // This also runs when wt is null, so a skipped row's tag becomes null rather than keeping
        // a stale WorkType.
        view.setTag(wt);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false leaves attaching to the adapter view, while parent still supplies layout
        // params for the item XML.
        return mInflater.inflate(R.layout.activity_worktype_item, parent,
                false);
    }

}
