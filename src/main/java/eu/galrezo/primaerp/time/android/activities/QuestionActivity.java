/*
 * Shows a yes/no dialog whose title and question text come from intent extras, and reports the
 * answer to the caller through the activity result. The static show() fills the extras and starts
 * the dialog for a result; a tap on yes sets RESULT_OK before finishing, while a tap on no
 * finishes without setting any result.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

public class QuestionActivity extends FragmentActivity {

    private static final String TITLE_EXTRAS_NAME = "title";
    private static final String QUESTION_EXTRAS_NAME = "question";
    /**
     * Its value is 1, which differs from the platform's Activity.RESULT_OK, so callers must
     * compare the returned code against this constant.
     */
    public static final int RESULT_OK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        TextView title = (TextView) findViewById(R.id.title);
        TextView question = (TextView) findViewById(R.id.question);

        // Missing extras yield null strings, which leave both text views empty.
        if(getIntent()!=null){
            String titleText = getIntent().getStringExtra(TITLE_EXTRAS_NAME);
            String questionText = getIntent().getStringExtra(QUESTION_EXTRAS_NAME);
            title.setText(titleText);
            question.setText(questionText);
        }

        findViewById(R.id.yesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish() so that the caller receives it in
                // onActivityResult.
                QuestionActivity.this.setResult(RESULT_OK);
                QuestionActivity.this.finish();
            }
        });

        findViewById(R.id.noButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set here, so the caller gets the platform default (cancelled).
                QuestionActivity.this.finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no synced account on the device, the dialog closes as soon as it returns to the
        // foreground.
        if (AccountUtil.getAccounts(this).length == 0) {
            finish();
        }
    }

    /**
     * The title is always the app name; code is the request code that comes back to the caller's
     * onActivityResult.
     */
    public static void show(Activity activity, int code, String question) {
        Intent intent = new Intent(activity, QuestionActivity.class);
        intent.putExtra(TITLE_EXTRAS_NAME, activity.getString(R.string.app_name));
        intent.putExtra(QUESTION_EXTRAS_NAME, question);
        activity.startActivityForResult(intent, code);
    }
}
