/*
 * Builds the backup/restore dialog and routes document-picker results to Backup. Export and import
 * launch the system picker with this class's own request codes, and the host activity must forward
 * onActivityResult calls to onResult. onResult runs the zip work on a background thread and posts
 * a toast back on the UI thread, and a successful import recreates the activity. The third action
 * lists the packages HideStore has pushed snapshots to and, after confirmation, replaces their
 * snapshots with empty ones.
 */
package com.taldedex.moshi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldedex.moshi.hide.HideStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 天帝模式 · 备份 dialog
 *
 * showDialog：打开"备份 / 恢复"对话框，三个按钮：
 *   ① 导出全部配置（.zip）→ 系统文件选择器 ACTION_CREATE_DOCUMENT
 *   ② 从 zip 恢复配置 → 系统文件选择器 ACTION_OPEN_DOCUMENT，覆盖当前配置
 *   ③ 清空残留配置快照 → 把推过快照的应用里的 sd_zs_hide.conf 改成空配置（需 root）
 *
 * 调用方在 onActivityResult 里调 BackupUi.onResult(activity, requestCode, resultCode, data)
 */
public final class BackupUi {

    private BackupUi() { }

    // 文件选择器用的 requestCode
    private static final int REQ_EXPORT = 6095105;
    private static final int REQ_IMPORT = 6095106;

    public static void showDialog(final Activity act, final Runnable onImported) {
        // density converts dp to pixels throughout, e.g. 16 dp of padding at density 2.0 is 32 px.
        final float d = act.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (16 * d);
        box.setPadding(p, (int) (6 * d), p, (int) (6 * d));

        TextView info = new TextView(act);
        info.setText(GodVoice.desc("整包 .zip：三份功能 + 主题 + 背景图。恢复后会自动推给各应用，不用手动再来一遍。"));
        info.setTextSize(11);
        info.setTextColor(Theme.HINT);
        info.setLineSpacing((int) (2 * d), 1);
        info.setPadding(0, 0, 0, (int) (10 * d));
        box.addView(info);

        // Clicks only open the picker or a confirmation dialog; the real work happens later in
        // onResult or in the dialog's button.
        box.addView(act(act, "导出全部配置（.zip）", Theme.PRIMARY, v -> startExport(act)));
        box.addView(act(act, "从 .zip 恢复配置", Theme.PRIMARY, v -> startImport(act)));
        // The runnable given to showDialog reaches only the clear-snapshots flow; a successful
        // import recreates the activity instead of running it.
        box.addView(act(act, "清空残留配置快照（需要 root）", Theme.DANGER,
                v -> confirmClearSnapshots(act, onImported)));

        UiKit.ThemedBuilder b = new UiKit.ThemedBuilder(act);
        b.setCustomTitle(dialogTitle(act, "备份 / 恢复"));
        b.setView(box);
        b.setNegativeButton("关闭", null);
        b.show();
    }

    /**
     * Makes a full-width, 40 dp tall single-line button whose fill and border are both tinted from
     * color through Theme.tint.
     */
    private static TextView act(Activity act, String title, int color, View.OnClickListener l) {
        final float d = act.getResources().getDisplayMetrics().density;
        TextView t = new TextView(act); t.setText(GodVoice.text(title)); t.setTextSize(14);
        t.setTypeface(null, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Theme.tint(color, 46));
        gd.setCornerRadius((int) (10 * d));
        // The border is at least 1 px, since (int) d is 0 at density 0.75.
        gd.setStroke(Math.max(1, (int) d), Theme.tint(color, 102));
        t.setBackground(gd);
        t.setTextColor(color);
        t.setClickable(true); t.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * d));
        lp.topMargin = (int) (8 * d);
        t.setLayoutParams(lp);
        return t;
    }

    private static TextView dialogTitle(Activity act, String text) {
        final float d = act.getResources().getDisplayMetrics().density;
        // Unlike the button labels, the title text is used as given, without GodVoice.
        TextView t = new TextView(act);
        t.setText(text);
        t.setTextSize(16);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(Theme.TEXT);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, (int) (18 * d), 0, (int) (6 * d));
        return t;
    }

    // ===== 导出 =====

    private static void startExport(Activity act) {
        try {
            // The user chooses where to save; the suggested name comes from
            // Backup.suggestFileName, and the chosen Uri comes back through onResult under
            // REQ_EXPORT.
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(Backup.MIME);
            i.putExtra(Intent.EXTRA_TITLE, Backup.suggestFileName());
            act.startActivityForResult(i, REQ_EXPORT);
        } catch (Throwable t) {
            Toast.makeText(act, "打不开文件选择器：" + t, Toast.LENGTH_LONG).show();
        }
    }

    private static void startImport(Activity act) {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Any file type can be picked; a zip without settings.json is rejected by
            // Backup.importFrom before anything changes.
            i.setType("*/*");
            act.startActivityForResult(i, REQ_IMPORT);
        } catch (Throwable t) {
            Toast.makeText(act, "打不开文件选择器：" + t, Toast.LENGTH_LONG).show();
        }
    }

    /** 调用方的 onActivityResult 转发。返回 true 表示被处理掉（调用方不用再管） */
    public static boolean onResult(final Activity act, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            // A cancelled or empty result for one of these codes still counts as handled, so the
            // host ignores it; other codes return false for the host to process.
            if (requestCode == REQ_EXPORT || requestCode == REQ_IMPORT) return true;
            return false;
        }
        final Uri uri = data.getData();
        if (requestCode == REQ_EXPORT) {
            // 后台线程写
            new Thread(() -> {
                String err = null;
                int n = 0;
                try {
                    // The stream is closed here because Backup.export only finishes the zip and
                    // leaves closing to its caller.
                    OutputStream out = act.getContentResolver().openOutputStream(uri);
                    // A null stream is turned into an error so the toast reports it instead of a
                    // crash.
                    if (out == null) throw new IOException("openOutputStream 返回 null");
                    try { n = Backup.export(act, out); }
                    finally { try { out.close(); } catch (Throwable ignored) { } }
                } catch (Throwable t) { err = String.valueOf(t); }
                // Result and error are copied into finals for the lambda; the toast shows either
                // the exported key count or the error text.
                final String fErr = err; final int fN = n;
                act.runOnUiThread(() -> Toast.makeText(act,
                        fErr == null ? ("已导出 " + fN + " 项配置") : ("导出失败：" + fErr),
                        Toast.LENGTH_LONG).show());
            }, "sd-zs-backup-export").start();
            return true;
        }
        if (requestCode == REQ_IMPORT) {
            doImport(act, uri);
            return true;
        }
        return false;
    }

    private static void doImport(final Activity act, final Uri uri) {
        UiKit.ThemedBuilder b = new UiKit.ThemedBuilder(act);
        // Nothing is read until the user confirms, and the message states that the current
        // settings will be overwritten.
        b.setCustomTitle(dialogTitle(act, "从备份恢复？"));
        b.setMessage("会整体覆盖当前全部设置。\n"
                + "· 旧版本备份里没有移花接木那部分 → 当前那份会保留。\n"
                + "· 恢复完自动重推给各目标应用，不用手动再来一遍。\n"
                + "· 不可撤销（除上一条保护外）。");
        b.setPositiveButton("恢复", (d, w) -> {
            // The import runs on its own thread; the toast and recreate are posted back to the UI
            // thread.
            new Thread(() -> {
                String err = null;
                int n = 0;
                try {
                    InputStream in = act.getContentResolver().openInputStream(uri);
                    if (in == null) throw new IOException("openInputStream 返回 null");
                    try { n = Backup.importFrom(act, in); }
                    finally { try { in.close(); } catch (Throwable ignored) { } }
                } catch (Throwable t) { err = String.valueOf(t); }
                final String fErr = err; final int fN = n;
                act.runOnUiThread(() -> {
                    Toast.makeText(act, fErr == null ? ("已恢复 " + fN + " 项配置（已自动重推给目标应用）")
                            : ("恢复失败：" + fErr), Toast.LENGTH_LONG).show();
                    if (fErr == null) {
                        // recreate runs only on success, so the screen is rebuilt from the
                        // restored settings.
                        try { act.recreate(); } catch (Throwable ignored) { }
                    }
                });
            }, "sd-zs-backup-import").start();
        });
        b.setNegativeButton("取消", null);
        b.show();
    }

    // ===== 「清空残留配置快照」：把推过快照的应用里的 sd_zs_hide.conf 全改成空配置 =====

    public static void confirmClearSnapshots(final Activity act, final Runnable onDone) {
        // Copying into a LinkedHashSet keeps the pushed order and drops duplicates; this same set
        // is later passed to pushEmptySnapshots.
        final Set<String> pkgs = new LinkedHashSet<>(HideStore.pushedPkgs(act));
        if (pkgs.isEmpty()) {
            Toast.makeText(act, "没有推过任何快照（列表一直是空的）", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String p : pkgs) {
            // Shows at most 12 packages: n runs 0 to 11 for the first twelve, and the thirteenth
            // adds a total line instead, e.g. 15 packages give 12 lines plus … 共 15 个; exactly 12
            // adds no total.
            if (n++ >= 12) { sb.append("\n… 共 ").append(pkgs.size()).append(" 个"); break; }
            if (sb.length() > 0) sb.append('\n');
            sb.append("· ").append(p);
        }
        UiKit.ThemedBuilder b = new UiKit.ThemedBuilder(act);
        b.setCustomTitle(dialogTitle(act, "清空残留配置快照？"));
        b.setMessage("把这些应用里的 sd_zs_hide.conf 改成空配置（不再隐藏控件、不再改文字）：\n\n"
                + sb + "\n\n需要 root；应用不用重启，下一次读配置就生效。");
        b.setPositiveButton("清空", (d, w) -> {
            // Both calls run directly on the UI thread before the toast; onDone runs last so the
            // caller can refresh its view.
            HideStore.pushEmptySnapshots(act, pkgs);
            HideStore.clearStrayCfgFile();
            Toast.makeText(act, "已把 " + pkgs.size() + " 个应用的快照改成空配置（最多几秒后生效）",
                    Toast.LENGTH_LONG).show();
            if (onDone != null) onDone.run();
        });
        b.setNegativeButton("取消", null);
        b.show();
    }
}
