/*
 * A list of tasks whose contains compares the argument with each element through Task.equals.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;
import java.util.Iterator;

public class Tasks extends ArrayList<Task> {

	private static final long serialVersionUID = 3718178294280318401L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.ArrayList#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object object) {
		Iterator<Task> it = this.iterator();
		// The argument must be a Task or the cast throws; each element's equals is called with it
		// in turn, stopping at the first match.
		Task task = (Task) object;
		while (it.hasNext()) {
			Task next = it.next();
			if (next.equals(task))
				return true;
		}
		return false;
	}
}
