/*
 * Displays a title and a message passed as Intent extras, with one button that closes it. The
 * static show method builds that Intent and uses the app name as title. onResume closes the screen
 * whenever AccountUtil reports no accounts.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

/**
 * Gives the possibility to show a generic message (use the static method)
 */
public class MessageBoxActivity extends FragmentActivity
{
    /**
     * Extra keys shared by show and onCreate; the message key is "question", matching the view it
     * fills.
     */
    private final static String TITLE_EXTRAS_NAME = "title";
    private final static String MESSAGE_EXTRAS_NAME = "question";

    /**
     * Starts a new instance on each call; nothing is returned to the caller.
     */
    public static void show(Context context, String message)
    {
        Intent intent = new Intent(context, MessageBoxActivity.class);
        intent.putExtra(TITLE_EXTRAS_NAME, context.getString(R.string.app_name));
        intent.putExtra(MESSAGE_EXTRAS_NAME, message);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagebox);

        TextView title = (TextView) findViewById(R.id.title);
        TextView question = (TextView) findViewById(R.id.question);

        // A missing extra reads as null, which leaves that text view empty.
        if (getIntent() != null)
        {
            String titleText = getIntent().getStringExtra(TITLE_EXTRAS_NAME);
            String messageText = getIntent().getStringExtra(MESSAGE_EXTRAS_NAME);

            title.setText(titleText);
            question.setText(messageText);
        }

        Button button = (Button) findViewById(R.id.acceptButton);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (AccountUtil.getAccounts(this).length == 0)
        {
            finish();
        }
    }
}
