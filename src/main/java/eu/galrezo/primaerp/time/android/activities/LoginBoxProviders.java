/*
 * Shows the login-provider choice and tells the host LoginActivity which form to open. The
 * device-account option calls setTypeOfLogin(1) and the credential option calls setTypeOfLogin(0),
 * matching the type values LoginBoxBeforeClick reads. The device-account option is hidden after a
 * lasting refusal of GET_ACCOUNTS.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.Preferences;

/**
 * Main room. Static.
 */
public class LoginBoxProviders extends Fragment
{
    /**
     * Bound in onCreateView and given listeners in onActivityCreated, which runs after it.
     */
    private View googleLogin, primaErpLogin;
    private LoginActivity activity;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.activity_login_choose_provider, container, false);

        activity = (LoginActivity) getActivity();

        // set app name
        final TextView appName = (TextView) v.findViewById(R.id.app_name);
        // The formatted app name takes a fixed argument rather than a value read at runtime.
        appName.setText(getString(R.string.login_app_name, "ATTENDANCE"));

        primaErpLogin = v.findViewById(R.id.primaerp_login);
        // The account option is hidden only when all three checks below hold. The permission must
        // be missing, the prompt must already be answered (recorded by LoginBoxBeforeClick), and
        // no rationale may be offered. The rationale check is also false before the first prompt,
        // so the recorded flag is what tells the two cases apart.
        googleLogin = v.findViewById(R.id.google_login);


        // hide google login if permissions is denied
        if (!Helper.hasPermission(activity, Manifest.permission.GET_ACCOUNTS)
                && Preferences.isPermissionRequested(activity, Manifest.permission.GET_ACCOUNTS)
                && !shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS))
        {
            // if user reject and don't show again, hide google login
            googleLogin.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, where the views found in onCreateView already exist.
        googleLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.setTypeOfLogin(1);
            }
        });

        primaErpLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.setTypeOfLogin(0);
            }
        });
    }
}
