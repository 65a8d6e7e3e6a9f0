/*
 * Lists active work types from the content provider, optionally filtered by a name search, and
 * opens the chosen one in a detail view. The layout decides the mode: if it has a detailView
 * container, treated as a tablet, details and the add form replace that container; otherwise
 * separate activities are started. onActivityCreated starts or restarts the cursor loader and
 * attaches the adapter. onLoadFinished swaps in each new cursor and, on tablets, auto-selects the
 * first row by queueing a message to handler, which performs a click. newQuery stores the search
 * text and restarts the loader, so onCreateLoader rebuilds the filter.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.WorkTypeAdapterAgenda;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.beans.WorkTypeFactory;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

public class WorkTypesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ISearch {
    /**
     * The same id is used by initLoader, restartLoader and getLoader, so all three reach the one
     * loader in the activity's loader manager.
     */
    private static final int LOADER_ID = 36;
    /**
     * WorkTypeDetailFragment reads its argument under this same key.
     */
    protected static final String WORKTYPE = "Activity";

    private WorkTypeAdapterAgenda adapter;
    private FragmentActivity activity;
    private boolean isTablet;

    private ListView listWorkTypes;
    private LinearLayout mAddButton;

    private WorkType mWorkType;

    private String mQuery = null;

    /**
     * Stays true until the first auto-selection, so the first non-empty tablet load selects row 0
     * once.
     */
    private boolean isNew = true;
    /**
     * Row count of the previous load; 0 turns off the count-change check in onLoadFinished.
     */
    private long lastCount = 0;

    /**
     * The click is queued as a message rather than performed inside onLoadFinished, so it runs
     * after that callback returns, and only while the fragment is still attached.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(isAdded()){
                // Builds the view for row 0 from the adapter and passes it as the clicked view, so
                // the item click listener reads the WorkType from its tag.
                listWorkTypes.performItemClick(adapter.getView(0, null, null), 0, 0);
                isNew=false;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("CURSOR LOADER", "INIT");
        LayoutInflater layoutInflater = (LayoutInflater) (activity = getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewRoot = layoutInflater.inflate(R.layout.activity_worktypes, null);

        // Only the tablet layout contains detailView; this flag picks between the in-place and
        // new-activity paths below.
        isTablet = viewRoot.findViewById(R.id.detailView) != null;

        listWorkTypes = viewRoot.findViewById(R.id.listView);
        mAddButton = viewRoot.findViewById(R.id.sticky);

        LinearLayout emptyView = viewRoot.findViewById(R.id.empty_view);
        ImageView img = viewRoot.findViewById(R.id.placeholder_image);
        img.setImageResource(R.drawable.placeholder_project);
        TextView text = viewRoot.findViewById(R.id.placeholder_text);
        text.setText(R.string.noWorkTypes);
        listWorkTypes.setEmptyView(emptyView);

        // Without the "time:worktype:create" permission from Helper.isPermitted, the add view is
        // hidden with GONE.
        if (!Helper.isPermitted(activity, "time:worktype:create")) {
            viewRoot.findViewById(R.id.add_worktype).setVisibility(View.GONE);
        }
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On tablets the add form replaces the detail container; on phones
                // AddWorkTypeActivity is started.
                if (isTablet) {
                    FragmentManager fragmentManager = getFragmentManager();
                    AddWorkTypeFragment fragment = new AddWorkTypeFragment();
                    fragmentManager.beginTransaction().replace(R.id.detailView, fragment).commit();
                } else {
                    Intent intent = new Intent(activity, AddWorkTypeActivity.class);
                    startActivity(intent);
                }
            }
        });
        return viewRoot;

    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // An existing loader is restarted so that it reports to this instance and rebuilds its
        // query with the current mQuery; otherwise a new loader is created.
        Loader<Cursor> loader = activity.getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader == null) {
            activity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            activity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }
        // The adapter starts without a cursor; onLoadFinished supplies one.
        adapter = new WorkTypeAdapterAgenda(activity, null, "");
        listWorkTypes.setAdapter(adapter);

        if (isTablet) {
            // Single choice lets the tablet list keep the opened item highlighted.
            listWorkTypes.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        listWorkTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row view's tag is cast to the WorkType to open.
                mWorkType = (WorkType) view.getTag();

                Bundle bundle = new Bundle();
                bundle.putSerializable(WORKTYPE, mWorkType);

                if (isTablet) {
                    FragmentManager fragmentManager = getFragmentManager();
                    WorkTypeDetailFragment fragment = new WorkTypeDetailFragment();
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.detailView, fragment).commit();
                    // Tells the adapter which id is now selected so the row can be marked.
                    adapter.setSelectedId(mWorkType.getId());
                } else {
                    Intent intent = new Intent(activity, WorkTypeDetailActivity.class);
                    intent.putExtra(WORKTYPE, mWorkType);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = {
                BaseColumns._ID,
                DatabaseHelper.COLUMN_ID,
                DatabaseHelper.COLUMN_CREATEDAT,
                DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.COLUMN_OBJECT
        };
        // Always filters on the active column; a query adds a name LIKE with wildcards on both
        // sides, e.g. query "dev" gives whereArgs {"1", "%dev%"}.
        String where = DatabaseHelper.COLUMN_ACTIVE + " = ?";
        String[] whereArgs = new String[] {"1"};
        if (mQuery != null) {
            where += " and " +
                    DatabaseHelper.COLUMN_NAME + " LIKE ? ";
            whereArgs = new String[] {"1", "%" + mQuery + "%"};
        }
        // Rows are sorted by name, with Helper.IGNORE_CASE appended to the sort column.
        return new CursorLoader(
                activity,
                MegaProvider.CONTENT_URI_WORK_TYPES,
                projection,
                where,
                whereArgs,
                DatabaseHelper.COLUMN_NAME + Helper.IGNORE_CASE);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        // Moves to the first row so that index 4, the JSON object column, can be read below.
        cursor.moveToFirst();
        // Auto-selection runs only on tablets. Example: the first load with 3 rows selects row 0
        // because isNew is true; a later load with 4 rows selects again because lastCount is 3; a
        // reload that still has 3 rows does nothing.
        if ((isTablet && cursor.getCount()>0 && isNew) || (lastCount!=cursor.getCount() && lastCount !=0 && isTablet)){
            if (cursor.getCount()>0) {
                String json = cursor.getString(4);
                WorkTypeFactory workTypeFactory = new WorkTypeFactory(json);
                mWorkType= workTypeFactory.getWorkTypeFromJSON();
                // handleMessage does not check the message code; any message triggers the click.
                handler.sendEmptyMessage(2);
            }
        }
        // Stored after the check so that the next load compares against this count.
        lastCount = cursor.getCount();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor, which the loader is about to release.
        adapter.swapCursor(null);
    }

    @Override
    public void newQuery(String query) {
        // A null query removes the name filter; a restart runs onCreateLoader again with the new
        // value.
        mQuery = query;
        activity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }
}
