// Stand-in for the Intercom SDK client: remembers the identified user and its attributes, no network.
package io.intercom.android.sdk;

import io.intercom.android.sdk.identity.Registration;

public final class Intercom {

    private static final Intercom sClient = new Intercom();

    private Registration mRegistration;
    private UserAttributes mUserAttributes;

    public static Intercom client() {
        return sClient;
    }

    public void registerIdentifiedUser(Registration registration) {
        mRegistration = registration;
    }

    public void updateUser(UserAttributes userAttributes) {
        mUserAttributes = userAttributes;
    }

    public void reset() {
        mRegistration = null;
        mUserAttributes = null;
    }
}
