/*
 * Error box of the login flow. It shows the "message" argument set by LoginActivity.badLogin and
 * offers a back button that asks the activity to show the login form again. Views are looked up in
 * onCreateView and wired in onActivityCreated.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;

public class LoginBoxAfterClick extends Fragment {

    private Button back;

    private TextView message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the XML root's layout params are not resolved against a
        // container.
        View view = mInflater.inflate(R.layout.activity_login_box_after_click_login, null);
        back = (Button) view.findViewById(R.id.backLogin);
        message = (TextView)view.findViewById(R.id.message);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // badLogin always sets arguments; a null message leaves the layout's default text in
        // place.
        String message = getArguments().getString("message");
        if(message != null)
        {
            this.message.setText(message);
        }

        // The cast expects the host to be LoginActivity, whose againLogin rebuilds the form with
        // the last login type.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity)getActivity()).againLogin();
            }
        });
    }
}
