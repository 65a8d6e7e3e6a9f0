/*
 * ArrayList of Project values. Its contains casts the argument to Project and tests each element's
 * equals. It keeps scanning after a match, but the boolean it returns is the same.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;

public class Projects extends ArrayList<Project>{

	private static final long serialVersionUID = 5461334647395814000L;
	
	@Override
	public boolean contains(Object object) {
		Project myProject = (Project) object;
		boolean ret = false;
		for (Project project : this) {
			if (project.equals(myProject)) {
				ret = true;
			}
		}
		return ret;
	}

}
