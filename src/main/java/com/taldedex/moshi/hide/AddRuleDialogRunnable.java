package com.taldedex.moshi.hide;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Captures the dialog state at construction and replays it into handleAddRuleDialog when run.
 */
public final class AddRuleDialogRunnable implements Runnable {

    private final HideAppActivity activity;
    private final String[] firstNames;
    /**
     * The lists and arrays are held by reference. Changes made after construction are visible when
     * run() executes.
     */
    private final List firstList;
    private final String[][] firstRows;
    private final LinearLayout layout;
    private final List secondList;
    private final String[][] secondRows;
    private final String[] secondNames;
    private final EditText editText1;
    private final EditText editText2;
    private final EditText editText3;
    private final TextView textView;

    public AddRuleDialogRunnable(HideAppActivity activity, String[] firstNames, List firstList, String[][] firstRows, LinearLayout layout, List secondList, String[][] secondRows, String[] secondNames, EditText editText1, EditText editText2, EditText editText3, TextView textView) {
        this.activity = activity;
        this.firstNames = firstNames;
        this.firstList = firstList;
        this.firstRows = firstRows;
        this.layout = layout;
        this.secondList = secondList;
        this.secondRows = secondRows;
        this.secondNames = secondNames;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.textView = textView;
    }

    @Override
    public final void run() {
        this.activity.handleAddRuleDialog(this.firstNames, this.firstList, this.firstRows, this.layout, this.secondList, this.secondRows, this.secondNames, this.editText1, this.editText2, this.editText3, this.textView);
    }
}
