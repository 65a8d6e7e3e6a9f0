/*
 * ArrayList of Client values. Its contains casts the argument to Client, so any other type throws
 * ClassCastException, and returns true at the first element whose equals matches.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;

public class Clients extends ArrayList<Client>{

	private static final long serialVersionUID = 2325899061594465118L;
	
    @Override
    public boolean contains(Object object) {
	Client myClient = (Client) object;

	for (Client client : this) {
	    if (client.equals(myClient)) {
		return true;
	    }
	}
	return false;
    }

}
