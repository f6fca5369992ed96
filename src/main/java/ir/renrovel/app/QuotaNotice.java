/*
 * Fills the screen's quota holder, if the screen has one, and then toasts the labels of quota
 * episodes this account has not seen yet. QuotaNoticePolicy turns the advertising status into a
 * map from episode key to label. The keys are stored in preferences under the user's id.
 */
package ir.renrovel.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Fills the chat screen's quota holder and tells each new exhausted-quota episode once. */
final class QuotaNotice {
    static void showOnce(MainActivity activity) {
        // A missing root, or no view with this tag, leaves the holder unfilled but still lets the
        // notice run.
        View host = activity.root == null ? null : activity.root.findViewWithTag("quota-host");
        if (host instanceof LinearLayout) AdsUi.quota(activity, (LinearLayout) host);
        JSONObject user = activity.app.user();
        Map<String, String> episodes = QuotaNoticePolicy.episodes(activity.app.state.optJSONObject("advertising_status"));
        // With no user or no episodes the method returns before writing, so the stored keys
        // survive an empty map.
        if (user == null || episodes.isEmpty()) return;
        // The episodes told are kept per account; the current ones replace them, so an episode
        // that comes back with a later reset time is told again.
        String key = "quota_notice_" + user.optLong("id");
        Set<String> told = activity.prefs.getStringSet(key, Collections.emptySet());
        Set<String> labels = new LinkedHashSet<>();
        // LinkedHashSet keeps the episodes' order in the toast and drops repeated labels.
        for (Map.Entry<String, String> episode : episodes.entrySet()) if (!told.contains(episode.getKey())) labels.add(episode.getValue());
        activity.prefs.edit().putStringSet(key, new HashSet<>(episodes.keySet())).apply();
        if (!labels.isEmpty()) activity.toast("سهمیهٔ رایگان " + String.join("، ", labels) + " تمام شد.");
    }
}
