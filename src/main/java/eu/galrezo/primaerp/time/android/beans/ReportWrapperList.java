/*
 * Named ArrayList of ReportWrapper rows that adds no behaviour of its own.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;

public class ReportWrapperList extends ArrayList<ReportWrapper> {

	private static final long serialVersionUID = -6524008704677960884L;

}
