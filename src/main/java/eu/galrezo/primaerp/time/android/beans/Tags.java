/*
 * A plain list of Tag objects that adds only a serialization version id.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;

public class Tags extends ArrayList<Tag> {

	private static final long serialVersionUID = 8122862667713260733L;

}
