package eu.galrezo.primaerp.time.android.beans;

import java.io.Serializable;

/**
 * Fixed serialVersionUID: changing it makes tags serialized earlier unreadable.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 6590321870424711139L;

	private String id;
	private String name;
}
