package com.taldedex.moshi.skip;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Click listener that holds a SkipActivity, a string, an int, three EditText fields, a Runnable
 * and a one-element-or-longer AlertDialog array, and forwards them on each click.
 */
public final class SkipActivity$$ExternalSyntheticLambda19 implements View.OnClickListener {
    public final /* synthetic */ SkipActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ Runnable f$6;
    public final /* synthetic */ AlertDialog[] f$7;

    public /* synthetic */ SkipActivity$$ExternalSyntheticLambda19(SkipActivity skipActivity, String str, int i, EditText editText, EditText editText2, EditText editText3, Runnable runnable, AlertDialog[] alertDialogArr) {
        this.f$0 = skipActivity;
        this.f$1 = str;
        this.f$2 = i;
        this.f$3 = editText;
        this.f$4 = editText2;
        this.f$5 = editText3;
        this.f$6 = runnable;
        this.f$7 = alertDialogArr;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked view is appended after the captured values.
        this.f$0._lambda$editRule$32$com_taldedex_moshi_skip_SkipActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}
