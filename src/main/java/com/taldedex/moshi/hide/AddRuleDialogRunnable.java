/*
 * Bundles the pieces of an add-rule dialog into a Runnable so the work can be posted or run later.
 * run passes every captured value, unchanged and in constructor order, to
 * HideAppActivity.handleAddRuleDialog and does nothing else.
 */
package com.taldedex.moshi.hide;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class AddRuleDialogRunnable implements Runnable {

    private final HideAppActivity activity;
    private final String[] namedLabels;
    private final List namedPicked;
    private final String[][] namedRows;
    private final LinearLayout layout;
    private final List editedPicked;
    private final String[][] editedRows;
    private final String[] editedLabels;
    private final EditText typeIn;
    private final EditText valueIn;
    private final EditText nameIn;
    private final TextView status;

    /**
     * The constructor stores references only, so the lists, arrays and input fields stay shared
     * with the caller. The activity therefore gets whatever they hold when run is called, not what
     * they held when this object was built.
     */
    public AddRuleDialogRunnable(HideAppActivity activity, String[] namedLabels, List namedPicked, String[][] namedRows, LinearLayout layout, List editedPicked, String[][] editedRows, String[] editedLabels, EditText typeIn, EditText valueIn, EditText nameIn, TextView status) {
        this.activity = activity;
        this.namedLabels = namedLabels;
        this.namedPicked = namedPicked;
        this.namedRows = namedRows;
        this.layout = layout;
        this.editedPicked = editedPicked;
        this.editedRows = editedRows;
        this.editedLabels = editedLabels;
        this.typeIn = typeIn;
        this.valueIn = valueIn;
        this.nameIn = nameIn;
        this.status = status;
    }

    @Override
    public final void run() {
        this.activity.handleAddRuleDialog(this.namedLabels, this.namedPicked, this.namedRows, this.layout, this.editedPicked, this.editedRows, this.editedLabels, this.typeIn, this.valueIn, this.nameIn, this.status);
    }
}
