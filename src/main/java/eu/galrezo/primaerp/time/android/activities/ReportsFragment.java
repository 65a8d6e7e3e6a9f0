/*
 * Shows a report screen with a readable month label and a summary child fragment, both driven by
 * one integer counter. The left and right arrows move the counter down or up by one, and each
 * change both rewrites the label through Helper.getMonthReadable and replaces the summary with a
 * fresh ReportsSummaryFragment that receives the counter as its "month" argument. The
 * swipe-refresh layout is found here and handed out through getRefreshLayout.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.common.Helper;

public class ReportsFragment extends Fragment  {

    private TextView mDateDefinition;
    /**
     * Starts at 0 for each new fragment instance, has no bounds and is not written to the saved
     * state.
     */
    private int mMonthCounter = 0;

    private SwipeRefreshLayout mRefreshLayout;


    FragmentManager fragmentManager;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_reports, container, false);

        // Initialize FragmentManager
        fragmentManager = getFragmentManager();

        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);

        mDateDefinition = (TextView) rootView.findViewById(R.id.date_definition);

        View leftDay = rootView.findViewById(R.id.leftDay);
        View rightDay = rootView.findViewById(R.id.rightDay);

        leftDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMonthCounter--;
                refreshDefinitions();
            }
        });

        rightDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMonthCounter++;
                refreshDefinitions();
            }
        });
        // The first call fills the label and shows the summary for counter 0 before the view is
        // returned.
        refreshDefinitions();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    /**
     * Every call builds a new summary fragment instead of updating the old one, so each arrow tap
     * runs one replace transaction.
     */
    private void refreshDefinitions() {
        // Set the date interval text
        mDateDefinition.setText(Helper.getMonthReadable(mMonthCounter,getActivity()));

        // Replace summary fragment
        Fragment summaryFragment = new ReportsSummaryFragment();
        Bundle bundle = new Bundle();
        // The offset is boxed as a Serializable Integer, which the summary reads back with getInt.
        bundle.putSerializable("month",mMonthCounter);
        summaryFragment.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
        // commit() is asynchronous, so rapid taps queue several replacements and the last one
        // queued is the one left on screen.
        transaction.replace(R.id.summary_report, summaryFragment).commit();
    }


    /**
     * Returns null until onCreateView has run.
     */
    public SwipeRefreshLayout getRefreshLayout() {
        return mRefreshLayout;
    }
}
