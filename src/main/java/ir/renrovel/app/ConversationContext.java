/*
 * Chooses which earlier chat messages go along with the current one, within a character budget.
 * pack first filters the chat's "messages" down to usable user and assistant entries. A local Add
 * helper then admits them by index in priority passes: required ids, the first two, the recent
 * tail, keyword or directive hits with the message after each, and finally anything left, newest
 * first. Earlier passes win because admission stops at the budget or at 160 entries. The TreeMap
 * hands the picks back in the list's original order.
 */
package ir.renrovel.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConversationContext {
    /**
     * maxOld caps the summed length of kept texts; required holds message ids to admit before
     * anything else.
     */
    static JSONArray pack(JSONObject chat, JSONObject current, Collection<Long> required, int maxOld) throws Exception {
        JSONArray source = chat.getJSONArray("messages"); ArrayList<JSONObject> old = new ArrayList<>();
        // Indices used below refer to this filtered list, not to the chat's raw array.
        for (int i = 0; i < source.length(); i++) { JSONObject m = source.getJSONObject(i); if (m.optLong("id") == current.optLong("id") || m.optBoolean("failed") || "paused".equals(m.optString("status")) || !Arrays.asList("user", "assistant").contains(m.optString("role"))) continue; old.add(m); }
        // total is a one-element array so the local class can update the running character count.
        TreeMap<Integer, JSONObject> out = new TreeMap<>(); final int[] total = {0};
        // Texts over 12000 chars keep their first 8000 and last 3900 chars around a marker. A
        // refused message leaves total unchanged, so with total 9000 and budget 10000 a 1500-char
        // text is skipped but a later 900-char one still fits.
        class Add { void at(int idx, int budget) throws Exception { if (idx < 0 || idx >= old.size() || out.containsKey(idx) || out.size() >= 160) return; JSONObject m = old.get(idx); String text = m.optString("text"); if (text.length() > 12000) text = text.substring(0,8000) + "\n[بخش میانی پیام طولانی کوتاه شده است]\n" + text.substring(text.length()-3900); if (text.trim().isEmpty() || total[0] + text.length() > budget) return; out.put(idx, new JSONObject().put("id", String.valueOf(m.optLong("id"))).put("role", m.optString("role")).put("text", text).put("created", m.optLong("created")).put("asset_ids", m.optJSONArray("file_ids") == null ? new JSONArray() : m.getJSONArray("file_ids"))); total[0] += text.length(); } }
        Add add = new Add();
        for (int i = 0; i < old.size(); i++) if (required.contains(old.get(i).optLong("id"))) add.at(i, maxOld);
        // The recent tail is held to 72% of the budget, so with maxOld 20000 it stops adding at
        // 14400 chars and leaves room for relevance hits.
        add.at(0, maxOld); add.at(1, maxOld); for (int i = old.size() - 1; i >= Math.max(0, old.size() - 24); i--) add.at(i, (int)(maxOld * .72));
        HashSet<String> words = new HashSet<>(); Matcher matcher = Pattern.compile("[\\p{L}\\p{N}]{3,}").matcher(current.optString("text").toLowerCase(Locale.ROOT)); while (matcher.find()) words.add(matcher.group());
        // The score is the number of distinct keywords found as substrings. User messages that
        // match directive phrases such as "always", "must" or "keep" get 5 more points, so
        // standing instructions tend to survive.
        ArrayList<int[]> hits = new ArrayList<>(); for (int i = 0; i < old.size(); i++) { JSONObject m = old.get(i); String body = m.optString("text").toLowerCase(Locale.ROOT); int score = 0; for (String word : words) if (body.contains(word)) score++; if ("user".equals(m.optString("role")) && body.matches("(?s).*(از این به بعد|همیشه|حفظ|تغییر ن|فقط|نباید|می.?خواهم|always|must|keep|do not).*")) score += 5; if (score > 0) hits.add(new int[]{i, score}); }
        // Higher score first; on a tie the later message goes first.
        hits.sort((first, second) -> first[1] == second[1] ? Integer.compare(second[0], first[0]) : Integer.compare(second[1], first[1]));
        // The message right after a hit is tried too, which keeps a question together with its
        // reply.
        for (int[] hit : hits) { add.at(hit[0], maxOld); add.at(hit[0] + 1, maxOld); }
        for (int i = old.size() - 1; i >= 0; i--) add.at(i, maxOld);
        JSONArray messages = new JSONArray(); for (JSONObject message : out.values()) messages.put(message); return messages;
    }
}
