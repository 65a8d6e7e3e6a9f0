/*
 * Callback contract for an implementer that resolves the client menu.
 */
package eu.galrezo.primaerp.time.android.activities;

public interface IClientMenu {

    void resolveClientMenu();
}
