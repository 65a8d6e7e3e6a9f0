/*
 * Binds client rows from the JSON in cursor column 4, showing name and email and highlighting the
 * row whose client id matches the selected id, ignoring case.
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
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.ClientFactory;

public class ClientAdapter extends CursorAdapter {

	protected LayoutInflater mInflater;
	private String id;

    /**
     * id is the initially selected client; null highlights no row.
     */
    public ClientAdapter(Context context, Cursor c, String id) {
        super(context, c, 0);
        this.id=id;
        mInflater = LayoutInflater.from(context);
    }

    public void setSelectedId(String id)
    {
    	this.id=id;
    	// Notifies a change so every visible row is rebound with the new highlight.
    	notifyDataSetChanged();
    }

    public void bindView(View view, final Context context, Cursor cursor) {
    	final Client c = new ClientFactory(cursor.getString(4)).getClientFromJSON();

    	// Bind the row data with the row view.
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView email = (TextView) view.findViewById(R.id.email);
        
		// A null client leaves the text and background as they were, but still becomes the row's
		// tag.
		if(c!=null) {
			name.setText(c.getName());
			email.setText(c.getEmail());
			if(c.getId().equalsIgnoreCase(id))
				view.setBackgroundResource(R.drawable.selected);
			else
				view.setBackgroundDrawable(null);
		}
		// Callers read the Client back from the row's tag, so they can receive null.
		view.setTag(c);

    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater
                .inflate(R.layout.activity_client_item, parent, false);
    }
}
