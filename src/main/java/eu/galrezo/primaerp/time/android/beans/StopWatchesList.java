/*
 * Holds stopwatches in order, finds one by matching ids through StopWatches.equals, and builds a
 * sublist of those whose source is attendance.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;
import java.util.Iterator;

public class StopWatchesList extends ArrayList<StopWatches> {

	private static final long serialVersionUID = -2500432610634745819L;

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * @see java.util.ArrayList#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object object) {
		Iterator<StopWatches> it = this.iterator();
		// The argument must be a StopWatches or the cast throws ClassCastException; null gives
		// false, and a match is an element whose id equals the argument's id ignoring case.
		StopWatches stopWatch = (StopWatches) object;
		while (it.hasNext()) {
			StopWatches next = it.next();
			if (next.equals(stopWatch))
				return true;
		}
		return false;
	}
	
	/**
	 * Gets a list of the stopwatches of this list whose source is attendance.
	 */
	public StopWatchesList relatedStopWatches(){
		StopWatchesList list = new StopWatchesList();
		Iterator<StopWatches> it = this.iterator();
		while(it.hasNext()){
			StopWatches next = it.next();
			// A null source fails this check and is skipped; the returned list holds the same
			// stopwatch objects as this one.
			if(!"attendance".equalsIgnoreCase(next.getSource()))
				continue;
			list.add(next);
		}
		return list;
	}

}
