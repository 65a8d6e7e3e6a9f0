/*
 * Contract for objects that add, update or delete themselves given an Android Context, each
 * returning a boolean.
 */
package eu.galrezo.primaerp.time.android.beans;

import android.content.Context;

public interface IData {
    public boolean add(Context context);

    public boolean update(Context context);

    public boolean delete(Context context);
}
