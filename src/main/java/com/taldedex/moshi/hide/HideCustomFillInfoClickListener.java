/*
 * Click listener that forwards a stored activity, key, text, HideCustom.Edit and anchor view, plus
 * the view actually clicked, to the static HideCustom.handleFillInfoClick.
 */
package com.taldedex.moshi.hide;

import android.app.Activity;
import android.view.View;

public final class HideCustomFillInfoClickListener implements View.OnClickListener {

    private final Activity activity;
    private final String key;
    private final String text;
    private final HideCustom.Edit edit;
    /**
     * The anchor fixed at construction and the clicked view given to onClick are separate
     * arguments and need not be the same view.
     */
    private final View anchor;

    public HideCustomFillInfoClickListener(Activity activity, String key, String text, HideCustom.Edit edit, View anchor) {
        this.activity = activity;
        this.key = key;
        this.text = text;
        this.edit = edit;
        this.anchor = anchor;
    }

    @Override
    public final void onClick(View view) {
        HideCustom.handleFillInfoClick(this.activity, this.key, this.text, this.edit, this.anchor, view);
    }
}
