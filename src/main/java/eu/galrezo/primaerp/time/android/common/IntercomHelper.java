/*
 * Sends the signed-in user and their account to Intercom. updateIntercomUser first registers the
 * user when a flag in default shared preferences says registration has not happened yet. It then
 * builds a Company from the account and UserAttributes from the user, and pushes both in one
 * updateUser call. The flag survives restarts and is only ever set to true here. A null user or
 * account makes the Intercom calls return early.
 */
package eu.galrezo.primaerp.time.android.common;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import eu.galrezo.primaerp.time.android.beans.Account;
import eu.galrezo.primaerp.time.android.beans.User;

import io.intercom.android.sdk.Company;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

/**
 * Helper methods for interaction with Intercom library.
 */
public class IntercomHelper {

    /**
     * Key of the boolean registration flag in default shared preferences; an absent key means not
     * yet registered.
     */
    private static final String PREF_INTERCOM_REGISTERED = "intercom_registered";


    /**
     * The flag is set even when user is null, because the private overload then returns without
     * calling Intercom.
     */
    public static void registerIntercomUser(Context context, User user) {
        registerIntercomUser(user);
        setRegistered(context);
    }

    /**
     * Registration has to come before the attribute update, so a missing flag triggers it first.
     * With a null context, isRegistered reports false, so registration runs on every call.
     */
    public static void updateIntercomUser(Context context, String accountName, User user, Account account) {
        if (!isRegistered(context)) {
            registerIntercomUser(context, user);
        }

        updateIntercomUser(accountName, user, account);
    }

    private static void registerIntercomUser(User user) {
        if (user == null) {
            return;
        }

        // Identifies the user by id only; the other attributes are sent by the update call.
        Registration registration = new Registration().withUserId(user.getId());
        Intercom.client().registerIdentifiedUser(registration);
    }

    private static void updateIntercomUser(String accountName, User user, Account account) {
        if (user == null || account == null) {
            return;
        }

        Company.Builder companyBuilder = new Company.Builder();
        companyBuilder.withCompanyId(account.getId());
        companyBuilder.withName(account.getName());
        companyBuilder.withCustomAttribute("affiliateId", account.getAffiliateId());
        String accountCreated = account.getCreatedAt();
        if (!TextUtils.isEmpty(accountCreated)) {
            PrimaDate accountCreatedAt = new PrimaDate(accountCreated);
            // Date milliseconds divided by 1000 give Unix seconds, e.g. /Date(1500000000000)/
            // becomes 1500000000.
            companyBuilder.withCreatedAt(accountCreatedAt.getTime() / 1000);
        }
        Company company = companyBuilder.build();

        UserAttributes.Builder userAttributesBuilder = new UserAttributes.Builder();
        userAttributesBuilder.withEmail(user.getEmail());
        // isEmpty also treats the literal text "null" as empty, so such a name part becomes an
        // empty string.
        String firstName = isEmpty(user.getFirstName()) ? "" : user.getFirstName();
        String lastName = isEmpty(user.getLastName()) ? "" : user.getLastName();
        if (!isEmpty(firstName) || !isEmpty(lastName)) {
            // The parts are joined with one space even when one of them is empty, e.g. first name
            // "Ann" with no last name gives "Ann ".
            userAttributesBuilder.withName(firstName + " " + lastName);
        }
        userAttributesBuilder.withCustomAttribute("tenant", accountName);
        userAttributesBuilder.withCustomAttribute("language", user.getLanguage());
        userAttributesBuilder.withCustomAttribute("source", account.getSource());
        userAttributesBuilder.withCustomAttribute("campaign", account.getCampaign());
        String userCreated = user.getCreated();
        if (!TextUtils.isEmpty(userCreated)) {
            PrimaDate userCreatedAt = new PrimaDate(userCreated);
            userAttributesBuilder.withCustomAttribute("remote_created_at", userCreatedAt.getTime() / 1000);
        }
        // A null Boolean counts as not confirmed and gives "no".
        userAttributesBuilder.withCustomAttribute("email_confirmed",
                (user.isConfirmedEmail() != null && user.isConfirmedEmail()) ? "yes" : "no");
        userAttributesBuilder.withCompany(company);
        UserAttributes userAttributes = userAttributesBuilder.build();
        Intercom.client().updateUser(userAttributes);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0 || "null".equalsIgnoreCase(text);
    }



    /////////////////////////////////////////////////
    // REGISTERED
    /////////////////////////////////////////////////

    private static boolean isRegistered(Context context) {
        if (context == null) {
            return false;
        }

        // Defaults to false when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_INTERCOM_REGISTERED, false);
    }

    private static void setRegistered(Context context) {
        if (context == null) {
            return;
        }

        // apply writes to disk asynchronously, but the in-memory value is visible to later reads
        // at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_INTERCOM_REGISTERED, true)
                .apply();
    }

}
