/*
 * Works like the plain ask-convert listener but also carries an EditText. Each click forwards that
 * field, the shared dialog and flag arrays, the key, the source and target strings and the clicked
 * view to HideAppActivity.handleAskConvertEditClick.
 */
package com.taldedex.moshi.hide;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class AskConvertEditClickListener implements View.OnClickListener {

    private final HideAppActivity activity;
    /**
     * The live field is forwarded, not its text, so anything typed after the listener was built is
     * still reachable at click time.
     */
    private final EditText editText;
    private final AlertDialog[] dialogs;
    private final String key;
    private final String from;
    private final boolean[] flags;
    private final String to;

    public AskConvertEditClickListener(HideAppActivity activity, EditText editText, AlertDialog[] dialogs, String key, String from, boolean[] flags, String to) {
        this.activity = activity;
        this.editText = editText;
        this.dialogs = dialogs;
        this.key = key;
        this.from = from;
        this.flags = flags;
        this.to = to;
    }

    @Override
    public final void onClick(View view) {
        this.activity.handleAskConvertEditClick(this.editText, this.dialogs, this.key, this.from, this.flags, this.to, view);
    }
}
