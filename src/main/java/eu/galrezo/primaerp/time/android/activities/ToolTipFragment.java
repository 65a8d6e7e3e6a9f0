/*
 * Inflates one tooltip page and fills its text from the tooltips string array, at the index given
 * in the fragment's arguments.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;

/**
 * One page of the tooltips tour; the "tooltip" argument (0-3) picks its text.
 */
public class ToolTipFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tooltip, container, false);
        // The fragment needs its arguments set before it is shown, and the index must lie within
        // the tooltips array.
        int tooltip = getArguments().getInt("tooltip");
        ((TextView) view.findViewById(R.id.tooltipText)).setText(getResources().getStringArray(R.array.tooltips)[tooltip]);
        return view;
    }
}
