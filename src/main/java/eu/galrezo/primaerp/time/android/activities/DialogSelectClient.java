/*
 * Lets the user pick an active client from a name-filtered list, or choose no client; both end
 * with result code 1, and only a list pick adds the Client under the client extra. The list comes
 * from a CursorLoader over the clients provider, and onCreateLoader rebuilds the selection from
 * mQuery on each restart, which the search field triggers. The incoming ClientId is handed to
 * ClientAdapter. The add button opens AddClientActivity and is hidden without the
 * time:client:create permission.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.ClientAdapter;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.widgets.SearchViewDialog;

/**
 * Dialog activity for choosing a client from a filterable list.
 */
public class DialogSelectClient extends FragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private Button withoutClient;
    private ImageView btnAdd;
    private ListView listViewClient;

    /**
     * Null when the caller sent no ClientId extra; it is only passed on to the adapter.
     */
    private String selectedId;
    private SearchViewDialog searchView;
    /**
     * Identifies this activity's single loader in its loader manager.
     */
    private static final int LOADER_ID = 65;
    private CursorAdapter adapterClients;
    /**
     * Null means no name filter, only the active flag.
     */
    private String mQuery = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_client);

        Intent intent = getIntent();
        selectedId = intent.getStringExtra("ClientId");

        withoutClient = (Button) findViewById(R.id.btnWithoutClient);
        btnAdd = (ImageView) findViewById(R.id.btnAdd);
        listViewClient = (ListView) findViewById(R.id.listViewClients);

        searchView = (SearchViewDialog) findViewById(R.id.searchView);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key sets the filter from the field, clearing it for empty text,
                // reloads, and returns true so the key is consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchView.getText().toString().equalsIgnoreCase("")) {
                        mQuery = null;
                    } else {
                        mQuery = searchView.getText().toString();
                    }
                    getSupportLoaderManager().restartLoader(LOADER_ID, null, DialogSelectClient.this);
                    return true;
                }
                return false;
            }
        });

        if (!Helper.isPermitted(this, "time:client:create")) {
            btnAdd.setVisibility(View.GONE);
        }
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DialogSelectClient.this, AddClientActivity.class);
                startActivity(intent);
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only an emptied field changes mQuery here; other edits reload with the previous
                // filter, so a new name filter takes effect on the search key.
                if (searchView.getText().toString().equalsIgnoreCase("")) {
                    mQuery = null;
                }
                getSupportLoaderManager().restartLoader(LOADER_ID, null, DialogSelectClient.this);
            }
        });

        withoutClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same result code as a list pick, but with no data intent and so no client extra.
                setResult(1);
                finish();
            }
        });
        // After recreation the loader may already exist; it is restarted so it reloads with the
        // current mQuery, otherwise it is created.
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader == null) {
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }
        adapterClients = new ClientAdapter(this, null, selectedId);

        LinearLayout emptyView = (LinearLayout) findViewById(R.id.empty_view);
        ((ImageView) findViewById(R.id.placeholder_image)).setImageResource(R.drawable.placeholder_customer);
        ((TextView) findViewById(R.id.placeholder_text)).setText(R.string.noClients);

        // The placeholder image and text set above show whenever the adapter has no rows.
        listViewClient.setEmptyView(emptyView);
        listViewClient.setAdapter(adapterClients);
        listViewClient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The clicked row's view tag is cast to Client and returned to the caller.
                intent.putExtra("client", ((Client) view.getTag()));
                setResult(1, intent);
                finish();
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{
                BaseColumns._ID,
                DatabaseHelper.COLUMN_ID,
                DatabaseHelper.COLUMN_CREATEDAT,
                DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.COLUMN_OBJECT
        };
        // Only active clients; a query "ab" adds a name LIKE test with args "1" and "%ab%",
        // matching names containing ab.
        String selection = DatabaseHelper.COLUMN_ACTIVE + " = ?";
        String[] selectionArgs = new String[]{"1"};
        if (mQuery != null) {
            selection += " and " + DatabaseHelper.COLUMN_NAME + " LIKE ? ";
            selectionArgs = new String[]{"1", "%" + mQuery + "%"};
        }

        // Sorted by name with Helper's ignore-case suffix appended to the order clause.
        return new CursorLoader(this, MegaProvider.CONTENT_URI_CLIENTS,
                projection, selection, selectionArgs, DatabaseHelper.COLUMN_NAME + Helper.IGNORE_CASE);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the old cursor open, since the loader owns and closes the cursors it
        // delivers.
        adapterClients.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor.
        adapterClients.swapCursor(null);
    }
}
