/*
 * Sets up an EditText, whichever constructor builds it, as a one-line plain-text field whose
 * keyboard action key is search.
 */
package eu.galrezo.primaerp.time.android.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Search field of the picker dialogs: a one-line text field whose keyboard key is "search".
 */
public class SearchViewDialog extends EditText {

    public SearchViewDialog(Context context) {
        super(context);
        init();
    }

    public SearchViewDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchViewDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Single-line mode makes Enter send the editor action instead of inserting a newline.
        setSingleLine(true);
        setInputType(InputType.TYPE_CLASS_TEXT);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }
}
