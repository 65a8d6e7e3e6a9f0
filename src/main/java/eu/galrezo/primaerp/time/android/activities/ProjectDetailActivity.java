/*
 * Shows one Project, read from the "project" argument, in a four-page ViewPager: report, project
 * details, tasks and time records. Selecting page 2 asks a ProjectDetailActivityWrapper host to
 * show its search box. newQuery, from ISearch, stores the query and installs a new adapter, so the
 * tasks page is recreated with the query. The options menu shows the edit-project item only for an
 * editable project.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Project;

/**
 * Project detail activity: a collection of sub fragments:
 * Reports
 * Project
 * Tasks
 * Records
 */
public class ProjectDetailActivity extends Fragment implements ViewPager.OnPageChangeListener, ISearch
{
    /**
     * Argument key for the project, used both for this fragment and for every page it creates.
     */
    public static final String PROJECT = "project";

    private Project mProject;
    private ViewPager mViewPager;
    private WindowsPagerAdapter mPagerAdapter;
    private FragmentActivity fa;
    /**
     * Index of the last selected page; newQuery acts only while it is 2, the tasks page.
     */
    private int mPosition = 0;
    /**
     * Passed to the tasks page under "QUERY"; starts empty.
     */
    private String mQuery = "";

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Required for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        fa = getActivity();
        // The arguments must hold a Project under PROJECT; mProject is read later by
        // onPrepareOptionsMenu and by every page.
        mProject = (Project) getArguments().getSerializable(PROJECT);

        LayoutInflater layoutInflater = (LayoutInflater) fa.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.activity_project, null);

        mViewPager = (ViewPager) v.findViewById(R.id.pager);

        // With a MainActivity host, its refreshMenuProject is called for the project view.
        if (fa instanceof MainActivity)
        {
            ((MainActivity) getActivity()).refreshMenuProject();
        }

        // Pages are managed by getFragmentManager(), the same manager that holds this fragment,
        // not a child manager.
        mPagerAdapter = new WindowsPagerAdapter(getFragmentManager(), fa);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // The item may be missing from the menu, hence the null check; mProject must already be
        // set by onCreateView.
        MenuItem menuItem = menu.findItem(R.id.action_edit_project);

        if (menuItem != null)
        {
            menuItem.setVisible(mProject.isEditable());
        }
    }

    public Project getProject()
    {
        return mProject;
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
    {
        // dummy
    }

    @Override
    public void onPageSelected(final int position)
    {
        // Remembered for newQuery; page 2 (tasks) is the only page that shows search.
        mPosition = position;

        if (fa instanceof ProjectDetailActivityWrapper)
        {
            ((ProjectDetailActivityWrapper) fa).showSearch(position == 2);
        }
    }

    /**
     * Ignored unless the tasks page is current. Pages already created are not rebuilt when
     * getItem's output changes. A new adapter is therefore set, which recreates the pages with
     * mQuery, and page 2 is selected again.
     */
    @Override
    public void newQuery(final String query)
    {
        if (mPosition == 2)
        {
            mQuery = query;
            mPagerAdapter = new WindowsPagerAdapter(getFragmentManager(), fa);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.setOnPageChangeListener(this);
            mViewPager.setCurrentItem(2);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state)
    {
        // dummy
    }

    /**
     * getItem and getPageTitle must agree on page order: 0 report, 1 project, 2 tasks, 3 records.
     * getCount fixes the page count at 4.
     */
    public class WindowsPagerAdapter extends FragmentStatePagerAdapter
    {
        FragmentActivity mContext;

        public WindowsPagerAdapter(FragmentManager fragmentManager, FragmentActivity context)
        {
            super(fragmentManager);
            mContext = context;
        }

        @Override
        public Fragment getItem(int i)
        {
            // A fresh Bundle for each call keeps the tasks page's "QUERY" entry out of the other
            // pages' arguments.
            Bundle b = new Bundle();
            b.putSerializable(PROJECT, mProject);
            switch (i)
            {
                case 0:
                    Fragment report = new ProjectDetailReportFragment();
                    report.setArguments(b);
                    return report;
                case 1:
                    Fragment project = new ProjectDetailFragment();
                    project.setArguments(b);
                    return project;
                case 2:
                    Fragment tasks = new ProjectDetailTasksFragment();
                    // mQuery is read only when the page is created, which is why newQuery rebuilds
                    // the adapter.
                    b.putSerializable("QUERY", mQuery);
                    tasks.setArguments(b);
                    return tasks;
                case 3:
                    Fragment records = new ProjectDetailRecordsFragment();
                    records.setArguments(b);
                    return records;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return getString(R.string.detail_project_review);
                case 1:
                    return getString(R.string.detail_project_project);
                case 2:
                    return getString(R.string.detail_project_tasks);
                case 3:
                    return getString(R.string.detail_project_time_records);
            }
            return "4";
        }

        @Override
        public int getCount()
        {
            return 4;
        }
    }
}
