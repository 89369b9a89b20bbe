package com.taldedex.moshi.skip;

import android.app.AlertDialog;
import android.view.View;

/**
 * Click listener that holds five values captured when it is built, and hands them to a
 * SkipActivity method together with the clicked view.
 */
public final class SkipActivity$$ExternalSyntheticLambda17 implements View.OnClickListener {
    public final /* synthetic */ SkipActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ Runnable f$3;
    public final /* synthetic */ AlertDialog[] f$4;

    public /* synthetic */ SkipActivity$$ExternalSyntheticLambda17(SkipActivity skipActivity, String str, int i, Runnable runnable, AlertDialog[] alertDialogArr) {
        this.f$0 = skipActivity;
        this.f$1 = str;
        this.f$2 = i;
        this.f$3 = runnable;
        this.f$4 = alertDialogArr;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // All captured values are passed through unchanged and in their original order.
        this.f$0._lambda$editRule$30$com_taldedex_moshi_skip_SkipActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
