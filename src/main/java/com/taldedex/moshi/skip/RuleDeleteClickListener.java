/*
 * Click listener for the rule editor's delete button. SkipActivity.editRule builds it with the
 * package, rule index, refresh callback and a one-slot dialog holder, and each click calls
 * handleRuleDeleteClick.
 */
package com.taldedex.moshi.skip;

import android.app.AlertDialog;
import android.view.View;

/**
 * Click listener that holds five values captured when it is built, and hands them to a
 * SkipActivity method together with the clicked view.
 */
public final class RuleDeleteClickListener implements View.OnClickListener {
    private final SkipActivity activity;
    private final String pkg;
    private final int index;
    private final Runnable after;
    /**
     * An array rather than the dialog, because editRule fills slot 0 only after this listener is
     * created; it is read at click time.
     */
    private final AlertDialog[] dialogs;

    public RuleDeleteClickListener(SkipActivity activity, String pkg, int index, Runnable after, AlertDialog[] dialogs) {
        this.activity = activity;
        this.pkg = pkg;
        this.index = index;
        this.after = after;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View view) {
        // All captured values are passed through unchanged and in their original order.
        this.activity.handleRuleDeleteClick(this.pkg, this.index, this.after, this.dialogs, view);
    }
}
