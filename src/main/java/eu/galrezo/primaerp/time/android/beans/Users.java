/*
 * A plain list of User objects that adds only a serialization version id.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;

public class Users extends ArrayList<User> {

	private static final long serialVersionUID = 5216496610164846266L;

}
