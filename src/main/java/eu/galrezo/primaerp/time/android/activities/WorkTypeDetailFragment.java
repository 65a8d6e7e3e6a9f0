/*
 * Shows one work type's name and active state, read from the content provider row for the work
 * type passed in the fragment arguments. onCreateView inflates the views, builds the work type's
 * URI from the argument's id, registers a WorkTypeObserver on that URI and loads once. After that,
 * the observer reloads each time the provider notifies a change while the fragment is added.
 * loadWorkType queries the URI, parses the JSON in the object column through WorkTypeFactory and
 * fills the views. onDestroyView unregisters the observer that onCreateView registered, so the two
 * must stay paired.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.beans.WorkTypeFactory;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

public class WorkTypeDetailFragment extends Fragment {
    private ContentResolver mCr;
    private Uri mWorkTypeURI;
    private WorkTypeObserver workTypeObserver;
    private FragmentActivity activity;

    private WorkType mWorkType;

    private TextView name;
    private ImageView activeWorkType;
    private TextView txtActiveWorkType;

    /**
     * Column order matters because loadWorkType reads index 4, the object column that holds the
     * work type as JSON.
     */
    private String[] projection = {
            BaseColumns._ID,
            DatabaseHelper.COLUMN_ID,
            DatabaseHelper.COLUMN_CREATEDAT,
            DatabaseHelper.COLUMN_UPDATEDAT,
            DatabaseHelper.COLUMN_OBJECT
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LayoutInflater layoutInflater = (LayoutInflater) (activity = getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewRoot = layoutInflater.inflate(R.layout.activity_worktype_detail, null);
        name = viewRoot.findViewById(R.id.name);
        activeWorkType = viewRoot.findViewById(R.id.activeWorkType);
        txtActiveWorkType = viewRoot.findViewById(R.id.txtActiveWorkType);

        // Only a MainActivity host gets its work type menu refreshed; other hosts skip this step.
        if (activity instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshMenuWorkType();
        }

        // The arguments must hold a serialized WorkType under "Activity", the key
        // WorkTypesFragment uses as WORKTYPE; if the arguments or the entry are missing, this line
        // or getId below fails.
        mWorkType = (WorkType) getArguments().getSerializable("Activity");

        // The URI ends with the work type id, so the query in loadWorkType is scoped to this one
        // work type.
        mWorkTypeURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/worktypes/" + mWorkType.getId());

        mCr = getActivity().getContentResolver();

        workTypeObserver = new WorkTypeObserver(new Handler());

        // Notifies for descendant URIs too, so changes under this work type's path also trigger a
        // reload. Unregistered in onDestroyView.
        mCr.registerContentObserver(mWorkTypeURI, true, workTypeObserver);

        // This first load fills the views; later loads come from the observer.
        loadWorkType();
        return viewRoot;

    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

    }

    @Override
    public void onDestroyView() {
        mCr.unregisterContentObserver(workTypeObserver);
        super.onDestroyView();
    }

    class WorkTypeObserver extends ContentObserver {

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public WorkTypeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Sends the one-argument callback into the two-argument one, so both notification
            // paths reload the same way.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // A notification can arrive after the fragment is detached; loadWorkType calls
            // getResources, which needs an attached fragment, so the reload is skipped then.
            if(isAdded()){
                loadWorkType();
            }
        }
    }

    private void loadWorkType(){
        // Sorting by _id descending makes the first row the newest when more than one row matches.
        Cursor c = mCr.query(mWorkTypeURI,projection,null,null,"_id DESC");

        // With no matching row the views keep whatever they showed before.
        if(c.moveToFirst() && c.getCount()>0 ){
            WorkTypeFactory workTypeFactory = new WorkTypeFactory(c.getString(4));
            WorkType workType = workTypeFactory.getWorkTypeFromJSON();

            name.setText(workType.getName());
            // Only the inactive case changes the icon and text colour; an active work type keeps
            // the layout's default look.
            if (!workType.isActive()) {
                activeWorkType.setImageResource(R.drawable.ic_projects_active_disable);
                txtActiveWorkType.setTextColor(getResources().getColor(R.color.dialog_title_text));
            }
        }
        // The cursor is closed whether or not a row was found.
        c.close();
    }
}
