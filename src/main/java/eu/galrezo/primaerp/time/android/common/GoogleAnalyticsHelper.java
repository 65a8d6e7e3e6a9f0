/*
 * Passes the unique id and account name to the tracker as user id and tenant.
 */
package eu.galrezo.primaerp.time.android.common;

public class GoogleAnalyticsHelper {
    public static void setGaDimensions(MyGaTracker myGaTracker, String accountName, String customUniqueId) {
        myGaTracker.setUserIdAndTenant(customUniqueId, accountName);
    }
}
