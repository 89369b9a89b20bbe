package com.taldedex.moshi.hide;

import android.app.AlertDialog;
import android.view.View;

/**
 * Click handler that forwards the captured values and the clicked view to handleAskConvertClick.
 */
public final class AskConvertClickListener implements View.OnClickListener {

    private final HideAppActivity activity;
    /**
     * This is held by reference, so a dialog stored into the array after construction is seen on
     * click.
     */
    private final AlertDialog[] dialogs;
    private final String first;
    private final String second;
    private final boolean[] flags;
    private final String third;

    public AskConvertClickListener(HideAppActivity activity, AlertDialog[] dialogs, String first, String second, boolean[] flags, String third) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.first = first;
        this.second = second;
        this.flags = flags;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        this.activity.handleAskConvertClick(this.dialogs, this.first, this.second, this.flags, this.third, view);
    }
}
