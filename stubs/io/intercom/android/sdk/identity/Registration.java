// Stand-in for the Intercom SDK's registration of an identified user.
package io.intercom.android.sdk.identity;

public final class Registration {

    private String mUserId;

    public Registration withUserId(String userId) {
        mUserId = userId;
        return this;
    }
}
