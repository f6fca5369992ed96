/*
 * Opens a small dialog near the bottom-left corner with rows for camera, image, file and deep
 * mode, first dismissing any panel stored in a.activePanel. Each row's availability comes from
 * app.allowed, and the camera row also needs "upload_image". Tapping an unavailable row only shows
 * a toast and leaves the dialog open. Any other tap closes the dialog and then runs camera,
 * photos, pick, or flips app.deep and re-renders.
 */
package ir.renrovel.app;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AttachmentMenu {
    static void open(final MainActivity a) {
        if (a.activePanel != null) a.activePanel.dismiss();
        final Dialog dialog = new Dialog(a.dialogContext()); a.activePanel = dialog;
        LinearLayout root = a.col(); root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        a.pad(root, 14, 12); root.setBackground(a.shape(a.surface, 28, 0));
        // The loop indexes these four-entry arrays by labels.length, so toolLabels must return at
        // most four labels.
        String[] labels = a.toolLabels(); String[] icons = {"camera", "image", "clip", "think"};
        String[] keys = {"camera", "upload_image", "upload_file", "deep"};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout row = a.row(); a.pad(row, 8, 9); row.setMinimumHeight(a.dp(62));
            FrameLayout iconBox = new FrameLayout(a);
            iconBox.setBackground(a.shape(a.dark ? 0xFF30394A : 0xFFEDEDED, 24, 0));
            iconBox.addView(new Glyph(a, icons[i], a.ink),
                    new FrameLayout.LayoutParams(a.dp(24), a.dp(24), Gravity.CENTER));
            row.addView(iconBox, a.lp(44, 44)); TextView title = a.text(labels[i], 17, a.ink);
            title.setTextDirection(View.TEXT_DIRECTION_LTR); a.pad(title, 14, 0);
            row.addView(title, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1)); final int index = i;
            // The fourth row shows a check mark and the selected state while deep mode is on.
            if (i == 3 && a.app.deep) { row.addView(new Glyph(a, "check", a.accent), a.lp(18, 18)); row.setSelected(true); }
            boolean available = a.app.allowed(keys[i]) && (i != 0 || a.app.allowed("upload_image"));
            row.setAlpha(available ? 1 : .45f); row.setContentDescription(labels[i]); row.setFocusable(true);
            UiPolish.buttonRole(row);
            row.setOnClickListener(view -> { if (!available) a.toast("این امکان برای حساب شما بسته است."); else { dialog.dismiss(); if (index == 0) a.camera(); else if (index == 1) a.photos(); else if (index == 2) a.pick(); else { a.app.deep = !a.app.deep; a.render(); } } });
            a.add(root, row);
        }
        // The window is adjusted after show(), and the code tolerates getWindow returning null.
        dialog.setContentView(root); dialog.setCanceledOnTouchOutside(true); dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent); window.setDimAmount(.12f);
            // The width is the smaller of 278dp and the screen width minus 32dp; for example, a
            // 300dp-wide screen gives 268dp.
            window.setLayout(Math.min(a.dp(278), a.getResources().getDisplayMetrics().widthPixels - a.dp(32)), WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            // With BOTTOM|LEFT gravity, x and y offset the dialog 12dp from the left edge and 84dp
            // up from the bottom.
            WindowManager.LayoutParams p = window.getAttributes(); p.x = a.dp(12); p.y = a.dp(84);
            window.setAttributes(p);
        }
    }
}
