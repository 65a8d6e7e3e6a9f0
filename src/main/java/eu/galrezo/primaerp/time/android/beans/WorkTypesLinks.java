/*
 * Lists work type links, finds a link through each element's equals, and can collect the work type
 * of every link into a WorkTypes list.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;
import java.util.Iterator;

public class WorkTypesLinks extends ArrayList<WorkTypeLink> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.ArrayList#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object object) {
		Iterator<WorkTypeLink> it = this.iterator();
		WorkTypeLink link = (WorkTypeLink) object;
		while (it.hasNext()) {
			WorkTypeLink next = it.next();
			if (next.equals(link))
				return true;
		}
		return false;
	}
	
	public WorkTypes getWorkTypes() {
		WorkTypes workTypes = new WorkTypes();
		// Keeps the links' order and adds each work type as returned, duplicates and nulls
		// included.
		for (WorkTypeLink link : this) {
			workTypes.add(link.getWorkType());
		}
		return workTypes;
	}
	
	
}
