/*
 * Click listener for the rule editor's save button. It keeps references to the three EditText
 * fields rather than their text, so handleRuleSaveClick reads whatever is typed at click time.
 * editRule builds it with index -1 for a new rule or the index being edited, and fills dialogs[0]
 * only after construction, which works because the array is read on click.
 */
package com.taldedex.moshi.skip;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Click listener that holds a SkipActivity, a string, an int, three EditText fields, a Runnable
 * and a one-element-or-longer AlertDialog array, and forwards them on each click.
 */
public final class RuleSaveClickListener implements View.OnClickListener {
    private final SkipActivity activity;
    private final String pkg;
    private final int index;
    /**
     * The fields are read again on every click; a save that is refused leaves them and the dialog
     * open for another try.
     */
    private final EditText splashInput;
    private final EditText homeInput;
    private final EditText noteInput;
    private final Runnable after;
    private final AlertDialog[] dialogs;

    public RuleSaveClickListener(SkipActivity activity, String pkg, int index, EditText splashInput, EditText homeInput, EditText noteInput, Runnable after, AlertDialog[] dialogs) {
        this.activity = activity;
        this.pkg = pkg;
        this.index = index;
        this.splashInput = splashInput;
        this.homeInput = homeInput;
        this.noteInput = noteInput;
        this.after = after;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is appended after the captured values.
        this.activity.handleRuleSaveClick(this.pkg, this.index, this.splashInput, this.homeInput, this.noteInput, this.after, this.dialogs, view);
    }
}
