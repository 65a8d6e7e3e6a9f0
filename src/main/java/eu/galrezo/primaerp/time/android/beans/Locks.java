/*
 * ArrayList of Lock values. Its contains casts the argument to Lock and returns true at the first
 * element whose equals matches.
 */
package eu.galrezo.primaerp.time.android.beans;

import java.util.ArrayList;

public class Locks extends ArrayList<Lock> {

	@Override
	public boolean contains(Object object)
	{
		Lock lock = (Lock) object;
		for (Lock l : this)
		{
			if (l.equals(lock))
			{
				return true;
			}    
		}
		return false;
	}

}
