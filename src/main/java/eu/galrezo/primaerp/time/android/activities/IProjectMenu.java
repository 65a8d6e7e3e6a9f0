/*
 * Callback contract that resolves the project menu for a list position.
 */
package eu.galrezo.primaerp.time.android.activities;

public interface IProjectMenu {

    void resolveProjectMenu(final int pos);
}
