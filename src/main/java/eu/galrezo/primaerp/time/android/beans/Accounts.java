/*
 * A named ArrayList of Account values that adds no behaviour of its own.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;

public class Accounts extends ArrayList<Account> {
	
	private static final long serialVersionUID = -5688353751466422822L;

}
