package ir.renrovel.app;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/* Splits an exhausted quota into short and monthly notice episodes, keyed by kind, metric and reset time. */
final class QuotaNoticePolicy {
    static Map<String, String> episodes(JSONObject quota) {
        Map<String, String> result = new TreeMap<>();
        if (!QuotaPolicy.exhausted(quota)) {
            return result;
        }
        String[] kinds = {"short", "monthly"};
        for (String kind : kinds) {
            JSONArray affected = quota.optJSONArray(kind + "_exhausted");
            // Short episodes use reset_at and monthly ones use month_reset_at. A missing reset
            // time reads as 0.
            long reset = quota.optLong(kind.equals("short") ? "reset_at" : "month_reset_at");
            for (int i = 0; affected != null && i < affected.length(); i++) {
                JSONObject metric = affected.optJSONObject(i);
                if (metric == null) {
                    continue;
                }
                String label = metric.optString("label", "این بخش");
                // The key is kind:metric:reset, so a later reset time starts a new episode. The
                // metric falls back to the label. A repeated key keeps the last label, and the
                // TreeMap keeps keys sorted.
                result.put(kind + ":" + metric.optString("metric", label) + ":" + reset, label);
            }
        }
        if (result.isEmpty()) {
            // Without per-metric entries a single shared episode is still reported.
            result.put("quota:" + quota.optLong("reset_at") + ":" + quota.optLong("month_reset_at"), "این بخش");
        }
        return result;
    }
}
