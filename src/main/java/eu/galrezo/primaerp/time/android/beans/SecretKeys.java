/*
 * ArrayList of SecretKey values. Its contains casts the argument to SecretKey, so another type
 * throws ClassCastException, and returns true at the first element whose equals matches.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;

public class SecretKeys extends ArrayList<SecretKey> {
	
	private static final long serialVersionUID = -4794343451828684657L;
	
    @Override
    public boolean contains(Object object) {
    	SecretKey secretKey = (SecretKey) object;

	for (SecretKey key : this) {
	    if (key.equals(secretKey)) {
		return true;
	    }
	}
	return false;
    }

}
