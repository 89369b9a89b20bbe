/*
 * Launches the app the way the launcher does and prints the texts a user would see; it makes no
 * assertions. It sets the UI mode from the mode system property and builds BootActivity with the
 * real launch intent. It then builds whatever activity BootActivity started, waits about two
 * seconds while idling the looper, and walks that page's views and any showing dialogs, printing
 * the visible text.
 */
package com.taldedex.moshi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric: launches BootActivity with the real launcher intent, follows
 * the activity it starts and prints that page's texts (and any dialog on top of it).
 * Run: mvn -q test -Dtest=AppStart -Dmode=list|bottom
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Any mode value other than "bottom", including a missing property, selects the list
        // layout.
        boolean bottom = "bottom".equals(System.getProperty("mode", "list"));
        UiMode.set(ctx, bottom ? UiMode.BOTTOM : UiMode.LIST);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        System.out.println("界面模式：" + UiMode.name(ctx) + "\n启动：" + launch.getComponent().getClassName());

        Activity boot = Robolectric.buildActivity(BootActivity.class, launch).setup().get();
        Intent next = shadowOf(boot).getNextStartedActivity();
        // The class is taken from the intent BootActivity started, so the run follows whichever
        // page the chosen mode leads to.
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity page = Robolectric.buildActivity(cls, next).setup().get();
        // The health checks (root through su, the Xposed service) answer from worker threads.
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }

        System.out.println("打开的页面：" + cls.getName());
        print(page.getWindow().getDecorView(), "  ");
        // The shown-dialogs list can hold dialogs that were later dismissed; isShowing keeps only
        // those still up.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("对话框：");
            print(d.getWindow().getDecorView(), "  ");
        }
    }

    /**
     * Walks the tree depth first and skips any view that isn't VISIBLE, together with its whole
     * subtree. Every printed line, including each line of a multi-line text, gets the same indent,
     * which never grows with depth.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println(indent + t.toString().replace("\n", "\n" + indent));
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            print(((ViewGroup) v).getChildAt(i), indent);
    }
}
