/*
 * Builds the conversation-history list shown in a dialog, with date-group or search-result
 * headings between conversations. reload copies the stored conversations into archive, sorts them,
 * and builds one normalized search text per conversation. filter then turns archive into rows,
 * where each String is a heading and each JSONObject is a conversation, and notifies the list.
 * getView draws both kinds of row, and a tap on a conversation switches the activity to it and
 * closes the dialog.
 */
package ir.renrovel.app;

import android.app.Dialog;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryList extends BaseAdapter {
    final MainActivity activity;
    final Dialog dialog;
    /**
     * Kept sorted by reload, pinned first and then newest first. filter depends on this order so
     * that each group heading appears only once.
     */
    final ArrayList<JSONObject> archive = new ArrayList<>();
    /**
     * Holds one entry per archive entry at the same index, made of the title plus every message
     * text, normalized.
     */
    final ArrayList<String> searchable = new ArrayList<>();
    /**
     * Holds the visible rows: String headings mixed with JSONObject conversations.
     */
    final ArrayList<Object> rows = new ArrayList<>();
    String query = "";

    /**
     * The constructor calls reload, so the list is filled as soon as it is created.
     */
    HistoryList(MainActivity owner, Dialog sheet) { activity = owner; dialog = sheet; reload(); }

    void reload() {
        archive.clear();
        searchable.clear();
        JSONArray conversations = activity.app.array("conversations");
        for (int i = 0; i < conversations.length(); i++) if (conversations.optJSONObject(i) != null) archive.add(conversations.optJSONObject(i));
        // A pinned conversation sorts before an unpinned one. Within each of those two groups, the
        // larger timestamp comes first.
        Collections.sort(archive, (a, b) -> {
            int pinned = Boolean.compare(b.optBoolean("pinned"), a.optBoolean("pinned"));
            return pinned != 0 ? pinned : Long.compare(timestamp(b), timestamp(a));
        });
        for (JSONObject conversation : archive) {
            StringBuilder search = new StringBuilder(conversation.optString("title"));
            JSONArray messages = conversation.optJSONArray("messages");
            if (messages != null) for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message != null) search.append('\n').append(message.optString("text"));
            }
            searchable.add(ChatTools.normalize(search.toString()));
        }
        // Applies the saved query again so the current search still holds after the data is
        // reloaded.
        filter(query);
    }

    /**
     * Uses updated, then created, then the last message's created time, then the id, taking the
     * first of these that is positive.
     */
    static long timestamp(JSONObject conversation) {
        long time = conversation.optLong("updated", conversation.optLong("created"));
        if (time <= 0) {
            JSONArray messages = conversation.optJSONArray("messages");
            JSONObject message = messages == null ? null : messages.optJSONObject(messages.length() - 1);
            if (message != null) time = message.optLong("created");
        }
        if (time <= 0) time = conversation.optLong("id");
        // Treats any value at or below 100,000,000,000 as seconds and converts it to milliseconds.
        // For example, 1,700,000,000 becomes 1,700,000,000,000, while a value already in
        // milliseconds is returned unchanged.
        return time <= 100_000_000_000L ? time * 1000 : time;
    }

    /**
     * Pinned conversations get their own label. Every other conversation is placed by comparing
     * its timestamp with local midnight today, midnight yesterday, and midnight seven days before
     * today.
     */
    String group(JSONObject conversation) {
        if (conversation.optBoolean("pinned")) return "سنجاق‌شده";
        long time = timestamp(conversation);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0); today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
        if (time >= today.getTimeInMillis()) return "امروز";
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (time >= today.getTimeInMillis()) return "دیروز";
        // After subtracting 1 day and then 6 more, the boundary is today's midnight minus 7 days.
        today.add(Calendar.DAY_OF_YEAR, -6);
        if (time >= today.getTimeInMillis()) return "۷ روز گذشته";
        return "گفتگوهای پیشین";
    }

    void filter(String raw) {
        rows.clear();
        query = raw;
        String normalized = ChatTools.normalize(raw);
        String section = "";
        for (int i = 0; i < archive.size(); i++) {
            JSONObject conversation = archive.get(i);
            // A conversation is kept when the query is empty, or when its search text at the same
            // index contains the normalized query.
            if (!normalized.isEmpty() && !searchable.get(i).contains(normalized)) continue;
            String label = normalized.isEmpty() ? group(conversation) : "نتایج جست‌وجو";
            // A heading is added only when the label differs from the previous one. With a query,
            // a single results heading comes before all matches.
            if (!label.equals(section)) {
                rows.add(label);
                section = label;
            }
            rows.add(conversation);
        }
        notifyDataSetChanged();
    }

    @Override public int getCount() { return rows.size(); }
    @Override public Object getItem(int position) { return rows.get(position); }
    @Override public long getItemId(int position) {
        Object row = rows.get(position);
        // Headings get ids of -1, -2 and so on, based on their position.
        return row instanceof JSONObject ? ((JSONObject) row).optLong("id") : -position - 1L;
    }
    @Override public int getViewTypeCount() { return 2; }
    /**
     * View type 0 is a heading and type 1 is a conversation, which keeps recycled views of the two
     * kinds apart.
     */
    @Override public int getItemViewType(int position) { return rows.get(position) instanceof JSONObject ? 1 : 0; }
    @Override public boolean areAllItemsEnabled() { return false; }
    /**
     * Only conversation rows can be clicked.
     */
    @Override public boolean isEnabled(int position) { return getItemViewType(position) == 1; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        Object row = rows.get(position);
        if (row instanceof String) {
            TextView heading = convertView instanceof TextView ? (TextView) convertView : activity.text("", 11, activity.muted);
            heading.setText((String) row);
            activity.pad(heading, 8, 12);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
            return heading;
        }

        JSONObject conversation = (JSONObject) row;
        LinearLayout item = convertView instanceof LinearLayout ? (LinearLayout) convertView : activity.row();
        // Children are added only when the row is newly built. The code below expects the title at
        // index 0 and the options button at index 1.
        if (!(convertView instanceof LinearLayout)) {
            TextView title = activity.text("", 14, activity.ink);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The click action given here is empty; the button's click listener is set again on
            // every bind below.
            item.addView(activity.icon("more", "گزینه‌های گفتگو", () -> {}), activity.lp(48, 48));
        }
        activity.pad(item, 6, activity.prefs.getBoolean("compact_history", false) ? 3 : 8);
        // A row is highlighted when its id equals the id of the activity's current conversation.
        boolean selected = conversation.optLong("id") == activity.app.conversation;
        item.setBackground(activity.shape(selected ? activity.soft : activity.surface, 14, 0));
        item.setSelected(selected);
        ((TextView) item.getChildAt(0)).setText(conversation.optString("title", "گفتگوی جدید"));
        View more = item.getChildAt(1);
        more.setContentDescription("گزینه‌های گفتگو " + conversation.optString("title"));
        more.setOnClickListener(view -> activity.conversationOptions(conversation, dialog));
        item.setOnLongClickListener(view -> { activity.conversationOptions(conversation, dialog); return true; });
        item.setOnClickListener(view -> {
            // Switching is refused while a reply is in progress. Otherwise the code captures
            // state, switches conversation, goes back to tab 0, dismisses the dialog, stops speech
            // and redraws.
            if (activity.app.busy) { activity.toast("تا پایان پاسخ صبر کنید."); return; }
            activity.capture();
            activity.app.switchConversation(conversation.optLong("id"));
            activity.tab = 0;
            dialog.dismiss();
            activity.speech.stop();
            activity.render();
        });
        item.setFocusable(true);
        return item;
    }
}
