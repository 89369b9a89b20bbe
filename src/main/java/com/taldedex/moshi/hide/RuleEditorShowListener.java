package com.taldedex.moshi.hide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Forwards the editor dialog, its name input, the type name and nine inputs to
 * handleRuleEditorShow.
 */
public final class RuleEditorShowListener implements DialogInterface.OnShowListener {

    private final HideAppActivity activity;
    private final AlertDialog dialog;
    private final EditText nameInput;
    private final String typeName;
    private final EditText input1;
    private final EditText input2;
    private final EditText input3;
    private final EditText input4;
    private final EditText input5;
    private final EditText input6;
    private final EditText input7;
    private final EditText input8;
    private final EditText input9;

    public RuleEditorShowListener(HideAppActivity activity, AlertDialog dialog, EditText nameInput, String typeName, EditText input1, EditText input2, EditText input3, EditText input4, EditText input5, EditText input6, EditText input7, EditText input8, EditText input9) {
        this.activity = activity;
        this.dialog = dialog;
        this.nameInput = nameInput;
        this.typeName = typeName;
        this.input1 = input1;
        this.input2 = input2;
        this.input3 = input3;
        this.input4 = input4;
        this.input5 = input5;
        this.input6 = input6;
        this.input7 = input7;
        this.input8 = input8;
        this.input9 = input9;
    }

    /**
     * Runs every time the dialog is shown, not once at construction. The handler therefore sees
     * the fields' current contents.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.activity.handleRuleEditorShow(this.dialog, this.nameInput, this.typeName, this.input1, this.input2, this.input3, this.input4, this.input5, this.input6, this.input7, this.input8, this.input9, dialogInterface);
    }
}
