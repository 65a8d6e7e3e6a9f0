package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;
import java.util.Iterator;

public class TimeRecords extends ArrayList<TimeRecord> {

	private static final long serialVersionUID = -1080640316971797100L;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.ArrayList#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object object) {
		Iterator<TimeRecord> it = this.iterator();
		// A non-time-record argument throws ClassCastException here.
		TimeRecord timeRecord = (TimeRecord) object;
		while (it.hasNext()) {
			TimeRecord next = it.next();
			if (next.equals(timeRecord))
				return true;
		}
		return false;
	}
	
	/**
	 * Checks to see if an item has been added to the list and return it if so
	 */
	public TimeRecord containsObject(Object object) {
		Iterator<TimeRecord> it = this.iterator();
		TimeRecord timeRecord = (TimeRecord) object;
		while (it.hasNext()) {
			TimeRecord next = it.next();
			if (next.equals(timeRecord))
				return next;
		}
		return null;
	}

}
