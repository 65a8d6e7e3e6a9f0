/*
 * Lists work types with a contains that finds an entry whose id matches the argument's ignoring
 * case, through WorkType.equals.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lists work types.
 * 
 *
 */
public class WorkTypes extends ArrayList<WorkType> {

	private static final long serialVersionUID = -1630690360600428384L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.ArrayList#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object object) {
		Iterator<WorkType> it = this.iterator();
		// The argument must be a WorkType, otherwise the cast throws ClassCastException.
		WorkType workType = (WorkType) object;
		while (it.hasNext()) {
			WorkType next = it.next();
			if (next.equals(workType))
				return true;
		}
		return false;
	}

}
