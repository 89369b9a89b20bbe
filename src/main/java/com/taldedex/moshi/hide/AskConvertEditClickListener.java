package com.taldedex.moshi.hide;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Same forwarding as the non-edit variant, plus the EditText, into handleAskConvertEditClick.
 */
public final class AskConvertEditClickListener implements View.OnClickListener {

    private final HideAppActivity activity;
    private final EditText editText;
    /**
     * Shared by reference. Array entries set after construction are the ones used on click.
     */
    private final AlertDialog[] dialogs;
    private final String first;
    private final String second;
    private final boolean[] flags;
    private final String third;

    public AskConvertEditClickListener(HideAppActivity activity, EditText editText, AlertDialog[] dialogs, String first, String second, boolean[] flags, String third) {
        this.activity = activity;
        this.editText = editText;
        this.dialogs = dialogs;
        this.first = first;
        this.second = second;
        this.flags = flags;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        this.activity.handleAskConvertEditClick(this.editText, this.dialogs, this.first, this.second, this.flags, this.third, view);
    }
}
