/*
 * OnShowListener for the rule editor dialog. Once the dialog appears, it passes the stored dialog,
 * the name field, the type name, the key field, eight appearance fields and the shown
 * DialogInterface to HideAppActivity.handleRuleEditorShow.
 */
package com.taldedex.moshi.hide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class RuleEditorShowListener implements DialogInterface.OnShowListener {

    private final HideAppActivity activity;
    private final AlertDialog dialog;
    private final EditText nameInput;
    private final String typeName;
    private final EditText keyIn;
    private final EditText textIn;
    private final EditText colorIn;
    private final EditText sizeIn;
    private final EditText bgIn;
    private final EditText imgIn;
    private final EditText tintIn;
    private final EditText alphaIn;
    private final EditText hintIn;

    public RuleEditorShowListener(HideAppActivity activity, AlertDialog dialog, EditText nameInput, String typeName, EditText keyIn, EditText textIn, EditText colorIn, EditText sizeIn, EditText bgIn, EditText imgIn, EditText tintIn, EditText alphaIn, EditText hintIn) {
        this.activity = activity;
        this.dialog = dialog;
        this.nameInput = nameInput;
        this.typeName = typeName;
        this.keyIn = keyIn;
        this.textIn = textIn;
        this.colorIn = colorIn;
        this.sizeIn = sizeIn;
        this.bgIn = bgIn;
        this.imgIn = imgIn;
        this.tintIn = tintIn;
        this.alphaIn = alphaIn;
        this.hintIn = hintIn;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.activity.handleRuleEditorShow(this.dialog, this.nameInput, this.typeName, this.keyIn, this.textIn, this.colorIn, this.sizeIn, this.bgIn, this.imgIn, this.tintIn, this.alphaIn, this.hintIn, dialogInterface);
    }
}
