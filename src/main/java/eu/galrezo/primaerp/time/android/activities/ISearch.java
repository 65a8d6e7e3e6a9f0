/*
 * Callback that receives a new search query string from its caller.
 */
package eu.galrezo.primaerp.time.android.activities;

public interface ISearch {

    void newQuery(String query);

}
