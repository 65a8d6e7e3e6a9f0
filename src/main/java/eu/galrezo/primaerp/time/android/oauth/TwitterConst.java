/*
 * Holds two mutable static strings used as consumer key and secret.
 */
package eu.galrezo.primaerp.time.android.oauth;

public class TwitterConst {

    public static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

    public static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
}
