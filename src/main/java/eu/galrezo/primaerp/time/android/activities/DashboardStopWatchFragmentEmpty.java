/*
 * Inflates the empty_dp layout with no parent view group, so no container layout parameters apply,
 * and holds no state or listeners.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;

public class DashboardStopWatchFragmentEmpty extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Placeholder fragment that only displays an empty view
		return inflater.inflate(R.layout.empty_dp,null);
	}
}
