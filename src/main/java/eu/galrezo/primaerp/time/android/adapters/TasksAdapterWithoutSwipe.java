/*
 * Binds rows of a task cursor to plain list items that show the task name. The row whose task id
 * matches the selected id (compared case-insensitively) is highlighted, and each row stores its
 * task as its tag. A tap on the row's next view colors the row and triggers the row's long click,
 * so any long-click handling the list has runs from that button.
 */
package eu.galrezo.primaerp.time.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.beans.TaskFactory;

public class TasksAdapterWithoutSwipe extends CursorAdapter {

	private String id;
	private LayoutInflater mInflater;
	
	public TasksAdapterWithoutSwipe(Context context, Cursor c, String sId) {
		super(context, c, 0);
		this.id = sId;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Does not call notifyDataSetChanged, so the highlight moves only when rows are next bound.
	 */
	public void setSelectedId(String id) {
		this.id = id;
	}

	@Override
	public void bindView(View v, final Context theContext, Cursor c) {
		TaskFactory tf = new TaskFactory(c.getString(4));
		Task task = tf.getTaskFromJSON();
		TextView tvName = (TextView)v.findViewById(R.id.task);

		tvName.setText(task.getName());
		if(task.getId().equalsIgnoreCase(id)) {
			v.findViewById(R.id.taskBg).setBackgroundResource(R.drawable.selected);
		} else {
			// Cleared because a recycled view may still show another task's highlight.
			v.findViewById(R.id.taskBg).setBackgroundDrawable(null);
		}
		v.setTag(task);
		// Turned off so that the long click triggered from the next view gives no haptic feedback.
		v.setHapticFeedbackEnabled(false);
		View next = v.findViewById(R.id.next);
		// Inside the listener, its own parameter v is the next view, so the row is kept here to be
		// colored and long-clicked.
		final View view = v;
		
		next.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Resources res = theContext.getResources();
				int bgColor = res.getColor(R.color.selector);
				
				view.setBackgroundColor(bgColor);
				
				view.performLongClick();
			}
			
		});
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		return mInflater.inflate(R.layout.fragment_record_dialog_task_item, parent, false);
	}
}
