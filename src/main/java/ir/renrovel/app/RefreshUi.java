/*
 * Keeps the visible screen in step with app state after a refresh. observe chooses one path: a
 * spinner badge while the app is busy, a full render when the signed-in user id changed or a phone
 * number is still required, an error sync, a login-screen re-render, or a lighter in-place update
 * of ads, gated controls and tab content. The only state held here is the badge and its host; show
 * sets them and clear drops them. repaintBody points activity.body at a draft while plans or
 * account renders, then restores it, and panel with preserveScroll rebuilds an open panel after a
 * refresh while keeping enclosing scroll offsets.
 */
package ir.renrovel.app;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/* Shows a refresh spinner and updates the visible screen after an account refresh. */
final class RefreshUi {
    /**
     * Owner whose app state, root, body, tab and panels are read and written by every method here.
     */
    final MainActivity activity;
    /**
     * Spinner badge added by show, or null after clear.
     */
    FrameLayout badge;
    /**
     * Content view the badge was added to; set and reset together with badge.
     */
    ViewGroup host;

    RefreshUi(MainActivity activity) {
        this.activity = activity;
    }

    /* A changed account or a missing required phone number re-renders the whole screen. */
    void observe() {
        // While a refresh is running the screen is not rebuilt; only the badge is shown and the
        // send control updated.
        if (activity.app.busy) {
            show();
            activity.updateSendControl();
            return;
        }
        // Removing the badge first means every non-busy outcome below leaves no spinner on screen.
        clear();
        // A signed-out state counts as id 0, so moving between an account and no account compares
        // unequal to refreshUid unless both sides are 0.
        long uid = activity.app.user() == null ? 0 : activity.app.user().optLong("id");
        // Example: refreshUid 5 and a current user id of 7 forces a full render, and so does id 5
        // with phone_required true and an empty phone.
        if (uid != activity.app.refreshUid || (activity.app.user() != null
                && activity.app.user().optBoolean("phone_required")
                && activity.app.user().optString("phone").isEmpty())) {
            // Any open panel is dismissed before the full render.
            if (activity.activePanel != null) activity.activePanel.dismiss();
            activity.render();
            return;
        }
        // An error takes precedence over the ad, gate and tab updates below.
        if (!activity.app.error.isEmpty()) {
            activity.errors.sync();
            activity.updateSendControl();
            return;
        }
        if (activity.app.user() == null) {
            /* Re-render the login screen when the offered login methods changed. */
            String methods = activity.app.state.optJSONObject("login_methods") == null ? ""
                    : activity.app.state.optJSONObject("login_methods").toString();
            // Comparing the JSON text avoids rebuilding the login screen on every refresh; a
            // missing login_methods object compares as the empty string.
            if (!methods.equals(activity.renderedLoginMethods)) activity.render();
            return;
        }
        // Walks the whole tree from root so every view tagged native-inline-ad is toggled, however
        // deeply nested.
        syncAds(activity.root);
        // Tab 0 keeps its views and only re-enables controls; any other tab is rebuilt through
        // repaintBody.
        if (activity.tab == 0) {
            AdsUi.refreshQuota(activity);
            if (activity.composer != null) activity.composer.setEnabled(activity.app.allowed("chat"));
            // setGate changes nothing when the tagged view is absent, so a layout without the
            // dictation or attachment control is left as is.
            setGate("dictation-control", activity.app.allowed("dictation"));
            // The attachment control stays enabled when either image or file upload is allowed.
            setGate("attachment-control", activity.app.allowed("upload_image") || activity.app.allowed("upload_file"));
            activity.updateSendControl();
        } else {
            repaintBody();
        }
        /* Reload the history list if it is open. */
        if (activity.historyAdapter != null && activity.historyAdapter.dialog.isShowing()) {
            activity.historyAdapter.reload();
        }
    }

    /* Shows or hides inline ad views according to the current advertising eligibility. */
    void syncAds(View view) {
        if (view == null) {
            return;
        }
        if ("native-inline-ad".equals(view.getTag())) {
            JSONObject ad = activity.app.state.optJSONObject("advertising_status");
            // A missing advertising_status object hides the ad the same way as eligible being
            // false.
            view.setVisibility(ad != null && ad.optBoolean("eligible") ? View.VISIBLE : View.GONE);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                syncAds(group.getChildAt(i));
            }
        }
    }

    /**
     * Enables or disables the first view under root with the given tag; with no root or no match
     * nothing changes.
     */
    void setGate(String tag, boolean enabled) {
        View view = activity.root == null ? null : activity.root.findViewWithTag(tag);
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /* Adds the spinner badge to the open panel's content view, or to the activity's. */
    void show() {
        // An attached badge means show already ran during this refresh, so a second spinner is not
        // stacked.
        if (badge != null && badge.isAttachedToWindow()) return;
        // When a panel is showing, the badge goes into the panel's window so it appears above the
        // dialog rather than behind it.
        Window window = activity.activePanel != null && activity.activePanel.isShowing()
                ? activity.activePanel.getWindow() : activity.getWindow();
        View content = window == null ? null : window.findViewById(android.R.id.content);
        // Falls back to the activity's content view when the window has none or it is not a
        // FrameLayout; if that fails too, no badge is shown.
        if (!(content instanceof FrameLayout)) content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) return;
        host = (ViewGroup) content;

        badge = new FrameLayout(activity);
        badge.setTag("refresh-spinner");
        badge.setBackground(activity.shape(activity.surface, 24, activity.line));
        badge.setElevation(activity.dp(8));
        // The badge itself is skipped by accessibility services; the spinner inside carries the
        // spoken description.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ProgressBar spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(activity.accent));
        spinner.setContentDescription("در حال تازه\u200cسازی");
        badge.addView(spinner, new FrameLayout.LayoutParams(activity.dp(26), activity.dp(26), Gravity.CENTER));
        // A 52dp badge centred in the host, holding a 26dp spinner centred in the badge.
        host.addView(badge, new FrameLayout.LayoutParams(activity.dp(52), activity.dp(52), Gravity.CENTER));
    }

    /**
     * Removes the badge from whatever parent it has now, then forgets both references so the next
     * show builds a fresh badge.
     */
    void clear() {
        if (badge != null && badge.getParent() instanceof ViewGroup) {
            ((ViewGroup) badge.getParent()).removeView(badge);
        }
        badge = null;
        host = null;
    }

    /* Rebuilds the tab into a detached layout, then moves its content into the existing scroll view. */
    void repaintBody() {
        // Only a body holding exactly one ScrollView can be repainted in place; anything else is
        // left untouched.
        if (activity.body == null || activity.body.getChildCount() != 1
                || !(activity.body.getChildAt(0) instanceof ScrollView)) return;
        ScrollView target = (ScrollView) activity.body.getChildAt(0);
        // Offsets are read before rebuilding so the user's position can be restored once the
        // content is swapped.
        int scrollX = target.getScrollX();
        int scrollY = target.getScrollY();
        LinearLayout original = activity.body;
        LinearLayout draft = activity.col();
        // plans and account build into activity.body, so pointing it at the draft keeps the live
        // layout untouched; finally restores it even if rendering throws.
        activity.body = draft;
        try {
            // Tab 2 renders plans; any other non-zero tab renders account.
            if (activity.tab == 2) activity.plans();
            else activity.account();
        } finally {
            activity.body = original;
        }
        // If the draft lacks the same single-ScrollView shape, the old content stays on screen.
        if (draft.getChildCount() != 1 || !(draft.getChildAt(0) instanceof ScrollView)) return;
        ScrollView rendered = (ScrollView) draft.getChildAt(0);
        View content = rendered.getChildAt(0);
        // A view can have only one parent, so the content is detached from the draft scroll view
        // before being added to the target.
        rendered.removeView(content);
        target.removeAllViews();
        target.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        target.scrollTo(scrollX, scrollY);
        // The posted call repeats the scroll after the pending layout pass, when the new content's
        // height is known and the first call may have been clamped.
        target.post(() -> target.scrollTo(scrollX, scrollY));
    }

    /**
     * Starts a refresh for an open panel and afterwards rebuilds the panel through render with its
     * scroll positions kept; does nothing while a refresh is already busy.
     */
    static void panel(MainActivity activity, LinearLayout box, Runnable render) {
        if (activity.app.busy) return;
        // Dialog and user id are captured now so the callback can tell whether the panel was
        // replaced or the account changed in the meantime.
        Dialog dialog = activity.activePanel;
        long uid = activity.app.user() == null ? 0 : activity.app.user().optLong("id");
        activity.app.refresh("در حال تازه\u200cسازی…", activity.app::refreshNow, ignored -> {
            long current = activity.app.user() == null ? 0 : activity.app.user().optLong("id");
            // render runs only if the same dialog is still the active, showing panel, box is still
            // attached, and the user id is unchanged.
            if (dialog == activity.activePanel && dialog != null && dialog.isShowing()
                    && box.isAttachedToWindow() && uid == current) preserveScroll(box, render);
        });
    }

    /**
     * Saves the offsets of every ScrollView or HorizontalScrollView above child, runs rebuild,
     * then restores them immediately and once more after the next layout.
     */
    static void preserveScroll(View child, Runnable rebuild) {
        // Pairs a scroll view with the x and y offsets read when the holder is created.
        final class Offset {
            final View view;
            final int x;
            final int y;

            Offset(View view) {
                this.view = view;
                x = view.getScrollX();
                y = view.getScrollY();
            }
        }
        List<Offset> offsets = new ArrayList<>();
        // Walks up while parents are Views, stopping at the view root, which is a ViewParent but
        // not a View.
        for (ViewParent parent = child.getParent(); parent instanceof View; parent = parent.getParent()) {
            /* Remember the offsets of all enclosing scroll views. */
            if (parent instanceof ScrollView || parent instanceof HorizontalScrollView) {
                offsets.add(new Offset((View) parent));
            }
        }
        rebuild.run();
        for (Offset offset : offsets) {
            offset.view.scrollTo(offset.x, offset.y);
            offset.view.post(() -> {
                // The posted restore skips any scroll view that rebuild has detached from the
                // window.
                if (offset.view.isAttachedToWindow()) offset.view.scrollTo(offset.x, offset.y);
            });
        }
    }
}
