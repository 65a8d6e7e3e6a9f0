/*
 * Binds rows of a task cursor to swipeable list items: a front view with the task name,
 * effectiveness label and time spent, and a back view with edit, add and start buttons. A long
 * click on the front slides it left by its width to reveal the back, and the task is then recorded
 * in the static items list. bindView reads that list when laying out rows, and onScrolled, each
 * action button and a touch on the back clear it and rebind every row. The buttons and a click on
 * the front open task detail or the record dialog, with the task as an extra.
 */
package eu.galrezo.primaerp.time.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.activities.RecordDialogActivity;
import eu.galrezo.primaerp.time.android.activities.TaskDetailActivity;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.beans.TaskFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TasksAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	/**
	 * Static, so every instance shares it, and each constructor resets it to empty; a long click
	 * clears it before its animation adds the new entry.
	 */
	public static List<ItemVisible> items;
	
	public TasksAdapter(Context context, Cursor c) {
		super(context, c, 0);
		this.mInflater = LayoutInflater.from(context);
		items = new ArrayList<ItemVisible>();
	}

	@Override
	public void bindView(View v, final Context theContext, Cursor c) {
		// Column 4 holds the task JSON; column 5, when not null, holds a JSON of time spent that
		// is kept as desc1.
		TaskFactory tf = new TaskFactory(c.getString(4));
		final Task task = tf.getTaskFromJSON();
		
		if (!c.isNull(5)) {
			task.setDesc1(c.getString(5));
		}
		
		final View front = v.findViewById(R.id.front);
		final View back = v.findViewById(R.id.back);
		
		final TextView active = (TextView)v.findViewById(R.id.active);
		TextView spendTime = (TextView)v.findViewById(R.id.spendTime);
		final ImageView context_edit = (ImageView)v.findViewById(R.id.context_edit);
		final ImageView context_add = (ImageView)v.findViewById(R.id.context_add);
		final ImageView context_start = (ImageView)v.findViewById(R.id.context_start);
		
		// Recycled views keep their translation, so the row whose task id is recorded gets its
		// front placed at minus its own width before the next step.
		for(ItemVisible item : items) {
			if (item.getId().equalsIgnoreCase(task.getId())) {
				front.setTranslationX(-front.getWidth()+0);
			}
		}
		
		// A front that is offset to the left is slid back to 0 over 200 ms; any other front is set
		// to 0 directly.
		if(front.getTranslationX() < 0) {
			ViewPropertyAnimator.animate(front).translationX(0).setDuration(200).setListener(new Animator.AnimatorListener(){

				@Override
				public void onAnimationStart(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {}

				@Override
				public void onAnimationCancel(Animator animation) {}

				@Override
				public void onAnimationRepeat(Animator animation) {}
			
			});
		} else {
			front.setTranslationX(0);
		}
		
		TextView tvName = (TextView)v.findViewById(R.id.task);
		tvName.setText(task.getName());
		if (task.isDone()) {
			tvName.setTextColor(theContext.getResources().getColor(R.color.dashboard_list_item_font_task_done));
		} else {
			tvName.setTextColor(theContext.getResources().getColor(R.color.dashboard_list_item_font_task));
		}
		
		// Uses the adapter's own context (mContext), not theContext, for the label and its color.
		active.setText(task.isEffective()?mContext.getString(R.string.effective):mContext.getString(R.string.inefficient));
		active.setTextColor(task.isEffective()?mContext.getResources().getColor(R.color.dashboard_list_item_font_effective):mContext.getResources().getColor(R.color.dashboard_list_item_font_inefficient));
		
		front.setTag(task);
		
		// A touch on the back closes any open row; returning false leaves the touch unconsumed.
		back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				onScrolled();
				return false;
			}
		});
		
		context_edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onScrolled();
				Intent i = new Intent(theContext, TaskDetailActivity.class);
				
				i.putExtra("task", task);
				
				theContext.startActivity(i);
			}
		});
		
		context_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onScrolled();
				Intent i = new Intent(theContext, RecordDialogActivity.class);
				
				i.putExtra("TaskTemplate", task);
				// The state extra, 1 here and 2 for the start button, is the only difference
				// between the add and start actions; both pass the task as "TaskTemplate".
				i.putExtra("state", 1);
				
				theContext.startActivity(i);
			}
		});
		
		context_start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onScrolled();
				Intent i = new Intent(theContext, RecordDialogActivity.class);
				
				i.putExtra("TaskTemplate", task);
				i.putExtra("state", 2);
				
				theContext.startActivity(i);
			}
		});
		
		front.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While the front is slid open, a plain click on it does nothing.
				if(v.getTranslationX() < 0)
					return;
				
				Intent i = new Intent(theContext, TaskDetailActivity.class);
				
				i.putExtra("task", task);
				
				theContext.startActivity(i);
			}
		});
		
		if (task.getDesc1() != null) {
			try {
				// desc1 maps the task id to an object whose "time" value is passed to
				// getHoursAndMinutes as milliseconds.
				JSONObject jsonObj = new JSONObject(task.getDesc1());
				// The time JSON is keyed by task id; a missing key or "time" field throws
				// JSONException and clears the text.
				jsonObj = jsonObj.getJSONObject(task.getId());
				Long time = jsonObj.getLong("time");
				
				if (time != null) {
					spendTime.setText(getHoursAndMinutes(time));
				} else {
					spendTime.setText(getHoursAndMinutes(0));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				spendTime.setText("");
			}
		} else {
			spendTime.setText("");
		}
		
		final ItemVisible itemVisible = new ItemVisible();
		itemVisible.setId(task.getId());
		itemVisible.setIsVisible(true);
		// Captures the cursor position at bind time, because the cursor moves on as other rows are
		// bound.
		itemVisible.setPosition(c.getPosition());
		
		// a long click slides the front view aside to reveal the actions behind it
		front.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Clearing and rebinding first slides any other open row closed before this one
				// opens.
				items.clear();
				
				notifyDataSetChanged();
				// Sliding by the full negative width moves the front completely out to the left.
				int offsetX = -v.getWidth()+0;
				
				ViewPropertyAnimator.animate(v).translationX(offsetX).setDuration(200).setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// The task is recorded only when the slide ends, so a rebind during the
						// animation does not treat the row as open and slides it back.
						items.add(itemVisible);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});

				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		return mInflater.inflate(R.layout.activity_project_tasks_item, parent, false);
	}
	
    /**
     * Closes every open row: clearing items and notifying rebinds each visible row, and bindView
     * slides any offset front back to 0.
     */
    public void onScrolled() {
        items.clear();
        notifyDataSetChanged();
    }
    
    private String getHoursAndMinutes(long duration) {
		// Treats duration as milliseconds and returns "h:mm" with hours unbounded and seconds
		// dropped; for example 5,430,000 ms gives 5430 s, 1 hour, 1830 s left and 30 minutes, so
		// "1:30".
		long diff = duration/1000;
		long hours = diff / 3600;
		long leftSeconds = diff % 3600;
		long minutes = leftSeconds / 60;
		long seconds = leftSeconds % 60;
		
		DecimalFormat twoDForm = new DecimalFormat("00");
		
		return String.valueOf(hours)+":"+twoDForm.format(minutes);		
	}
}
