/*
 * Click listener that binds a dialog array, a key, source and target strings and a flag array to
 * HideAppActivity.handleAskConvertClick, and passes them on with the clicked view on every click.
 */
package com.taldedex.moshi.hide;

import android.app.AlertDialog;
import android.view.View;

public final class AskConvertClickListener implements View.OnClickListener {

    private final HideAppActivity activity;
    /**
     * Both arrays are held by reference, so any change made to their entries between clicks is
     * seen by the next click.
     */
    private final AlertDialog[] dialogs;
    private final String key;
    private final String from;
    private final boolean[] flags;
    private final String to;

    public AskConvertClickListener(HideAppActivity activity, AlertDialog[] dialogs, String key, String from, boolean[] flags, String to) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.key = key;
        this.from = from;
        this.flags = flags;
        this.to = to;
    }

    @Override
    public final void onClick(View view) {
        this.activity.handleAskConvertClick(this.dialogs, this.key, this.from, this.flags, this.to, view);
    }
}
