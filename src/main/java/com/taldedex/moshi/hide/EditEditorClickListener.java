/*
 * Dialog button listener for an element editor. It captures eight input fields and the element
 * key, and on any button press forwards them, with the dialog and the pressed button's index, to
 * HideAppActivity.handleEditEditorClick.
 */
package com.taldedex.moshi.hide;

import android.content.DialogInterface;
import android.widget.EditText;

public final class EditEditorClickListener implements DialogInterface.OnClickListener {

    private final HideAppActivity activity;
    private final EditText textIn;
    private final EditText colorIn;
    private final EditText sizeIn;
    private final EditText bgIn;
    private final EditText imgIn;
    private final EditText tintIn;
    private final EditText alphaIn;
    private final EditText hintIn;
    private final String key;

    public EditEditorClickListener(HideAppActivity activity, EditText textIn, EditText colorIn, EditText sizeIn, EditText bgIn, EditText imgIn, EditText tintIn, EditText alphaIn, EditText hintIn, String key) {
        this.activity = activity;
        this.textIn = textIn;
        this.colorIn = colorIn;
        this.sizeIn = sizeIn;
        this.bgIn = bgIn;
        this.imgIn = imgIn;
        this.tintIn = tintIn;
        this.alphaIn = alphaIn;
        this.hintIn = hintIn;
        this.key = key;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.handleEditEditorClick(this.textIn, this.colorIn, this.sizeIn, this.bgIn, this.imgIn, this.tintIn, this.alphaIn, this.hintIn, this.key, dialogInterface, i);
    }
}
