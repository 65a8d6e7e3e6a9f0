package eu.galrezo.primaerp.time.android.adapters;

import java.util.ArrayList;

/**
 * List of summaries whose contains() looks up an entry by its record id.
 */
public class SummaryList extends ArrayList<Summaries> {

	private static final long serialVersionUID = 778194337637923583L;
	
	/**
	 * Compares the argument as a record id string, ignoring case, against each element's trId;
	 * passing a Summaries instead of a String throws ClassCastException.
	 */
	@Override
	public boolean contains(Object object) {
		boolean isContained = false;
		
		for (Summaries element: this) {
			if (element.getTrId().equalsIgnoreCase((String) object)) {
				isContained = true;
				break;
			}
		}
		
		return isContained;
	}

}
