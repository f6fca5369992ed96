/*
 * Builds the tickets page with a new-ticket button, a tab strip for the three statuses with
 * counts, and a list of tickets in the selected status. The render closure rebuilds the tabs and
 * the list from activity.app.array("tickets") each time it runs. It runs once at open, again on
 * each tab tap, and is handed to the refresh button. Closed tickets past the 30-day limit are left
 * out of both the counts and the list.
 */
package ir.renrovel.app;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class TicketUi {
    /**
     * Any status other than closed or answered, including a missing one, counts as open.
     */
    static String status(JSONObject ticket) {
        String value = ticket.optString("status");
        return value.equals("closed") ? "closed" : (value.equals("answered") ? "answered" : "open");
    }

    /**
     * Times are in seconds, and the limit is 30 × 86400 = 2,592,000 s. With reference 3,000,000
     * and closed 400,000, 400,000 ≤ 408,000, so the ticket is expired. A closed value of 0 never
     * expires.
     */
    static boolean expired(JSONObject ticket, long reference) {
        long closed = ticket.optLong("closed");
        return status(ticket).equals("closed") && closed > 0 && closed <= reference - 30 * 86400L;
    }

    static void open(final MainActivity activity) {
        LinearLayout page = WorkspaceUi.panel(activity, "تیکت‌ها", false);
        activity.add(page, activity.button("ثبت تیکت جدید", true, () -> activity.ticket(null)));
        activity.gap(page, 12);
        final HorizontalScrollView tabbar = new HorizontalScrollView(activity);
        tabbar.setHorizontalScrollBarEnabled(false); final LinearLayout tabs = activity.row(); tabbar.addView(tabs);
        activity.add(page, tabbar); activity.gap(page, 12);
        final LinearLayout list = activity.col(); activity.add(page, list);
        // selected is a one-element array so that the tab lambdas can change it; it starts on
        // open.
        final String[] keys = { "open", "answered", "closed" }, labels = { "در حال بررسی", "پاسخ داده شده", "بسته شده" }; final String[] selected = { "open" };
        // A one-element holder lets the closure rerun itself from a tab click.
        final Runnable[] render = new Runnable[1];
        (render[0] = () -> {
            tabs.removeAllViews(); list.removeAllViews(); JSONArray tickets = activity.app.array("tickets");
            // Uses the later of the device clock and the server's "now", so a device clock running
            // behind still hides expired tickets.
            long reference = Math.max(System.currentTimeMillis() / 1000, activity.app.state.optLong("now", 0));
            for (int i = 0; i < keys.length; i++) {
                // The count uses the same filter as the list, so a tab's number matches the items
                // it shows.
                final String key = keys[i]; int count = 0; for (int j = 0; j < tickets.length(); j++) { JSONObject ticket = tickets.optJSONObject(j); if (ticket != null && !expired(ticket, reference) && status(ticket).equals(key)) count++; }
                TextView tab = activity.button(labels[i] + " (" + count + ")", selected[0].equals(key), () -> { selected[0] = key; render[0].run(); });
                tab.setTextSize(12); activity.pad(tab, 10, 8); tabs.addView(tab, activity.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Walks the array from its last entry to its first, so later entries appear at the
            // top.
            int visible = 0; for (int i = tickets.length() - 1; i >= 0; i--) {
                JSONObject ticket = tickets.optJSONObject(i); if (ticket == null || expired(ticket, reference) || !status(ticket).equals(selected[0])) continue; visible++;
                LinearLayout item = activity.card(); activity.add(item, activity.bold(ticket.optString("subject"), 15)); activity.add(item, activity.text("#" + ticket.optLong("id"), 11, activity.muted));
                item.setContentDescription(ticket.optString("subject")); item.setFocusable(true); item.setOnClickListener(v -> activity.ticket(ticket)); activity.add(list, item); activity.gap(list, 8);
            }
            if (visible == 0) activity.add(list, activity.text("تیکتی در این دسته ندارید.", 14, activity.muted));
            if (selected[0].equals("closed")) { activity.gap(list, 12); activity.add(list, activity.text("تیکت‌های بسته‌شده پس از ۳۰ روز از تاریخ بسته‌شدن حذف می‌شوند.", 12, activity.muted)); }
        }).run();
        // Ignored while the app is busy; otherwise render[0] is handed to RefreshUi.panel.
        activity.gap(page, 16); activity.add(page, activity.button("تازه‌سازی تیکت‌ها", false, () -> { if (!activity.app.busy) RefreshUi.panel(activity, page, render[0]); }));
    }
}
