package com.taldedex.moshi.hide;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog button handler forwarding eight inputs and the key to handleEditEditorClick.
 */
public final class EditEditorClickListener implements DialogInterface.OnClickListener {

    private final HideAppActivity activity;
    private final EditText input1;
    private final EditText input2;
    private final EditText input3;
    private final EditText input4;
    private final EditText input5;
    private final EditText input6;
    private final EditText input7;
    private final EditText input8;
    private final String key;

    public EditEditorClickListener(HideAppActivity activity, EditText input1, EditText input2, EditText input3, EditText input4, EditText input5, EditText input6, EditText input7, EditText input8, String key) {
        this.activity = activity;
        this.input1 = input1;
        this.input2 = input2;
        this.input3 = input3;
        this.input4 = input4;
        this.input5 = input5;
        this.input6 = input6;
        this.input7 = input7;
        this.input8 = input8;
        this.key = key;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The button index i is passed through unchanged, so the handler can tell which dialog
        // button was pressed.
        this.activity.handleEditEditorClick(this.input1, this.input2, this.input3, this.input4, this.input5, this.input6, this.input7, this.input8, this.key, dialogInterface, i);
    }
}
