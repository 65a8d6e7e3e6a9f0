/*
 * Reports that update checks are off; shouldCheckUpdates always returns false.
 */
package eu.galrezo.primaerp.time.android.common;

public class HockeyAppHelper {

    public static boolean shouldCheckUpdates() {
        return false;
    }
}
