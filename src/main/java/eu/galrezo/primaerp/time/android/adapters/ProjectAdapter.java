/*
 * Binds rows of a project cursor to list items that show the project name, its client name and a
 * color bar per project, and highlights the row whose project id matches the selected id. newView
 * inflates each row and bindView fills it on every bind, reading the project as JSON from column
 * 4.
 */
package eu.galrezo.primaerp.time.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.ProjectFactory;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

public class ProjectAdapter extends CursorAdapter {

	/**
	 * Id of the selected project; each row's project id is compared with it case-insensitively,
	 * and a null id matches no row.
	 */
	private String id;
	protected LayoutInflater mInflater;
	
	public ProjectAdapter(Context context, Cursor cursor, String sId) {
		super(context, cursor, 0);
		this.id = sId;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Notifying a change rebinds every visible row, so the highlight moves to the new selection.
	 */
	public void setSelectedId(String sId) {
		this.id = sId;
		notifyDataSetChanged();
	}

	@Override
	public void bindView(View v, Context ctx, Cursor c) {
		ProjectFactory pf = new ProjectFactory(c.getString(4));
		Project p = pf.getProjectFromJSON();
		
		// The editable column is optional: getColumnIndex gives -1 when the cursor lacks it, and
		// the flag from the JSON is then left as it is; any nonzero value counts as editable.
		int editableColIndex = c.getColumnIndex(DatabaseHelper.COLUMN_EDITABLE);
		if(editableColIndex != -1 && p != null) {
			p.setEditable(c.getInt(editableColIndex) != 0);
		}
		
		TextView tvName = (TextView)v.findViewById(R.id.project);
		TextView tvClient = (TextView)v.findViewById(R.id.client);
		LinearLayout llColor = (LinearLayout)v.findViewById(R.id.projectColor);
		
		if(p != null) {
			tvName.setText(p.getName());
			if (p.getClient() != null) {
				tvClient.setText(p.getClient().getName());
			} else {
				tvClient.setText("");
			}

		}
		

		if(p != null) {
			llColor.setBackgroundColor(Helper.getColorByProject(ctx, p.getId()));
			if(p.getId().equalsIgnoreCase(id)) {
				v.setBackgroundResource(R.drawable.selected);
			} else {
				// Cleared explicitly because a recycled view may still carry the highlight from
				// another project.
				v.setBackgroundDrawable(null);
			}
		}
		// The tag lets click handlers get the project back from the row; it is null when
		// getProjectFromJSON returned null.
		v.setTag(p);
	}

	@Override
	public View newView(final Context context, final Cursor c, final ViewGroup parent) {
		return mInflater.inflate(R.layout.activity_projects_item, parent, false);
	}

}
