package ir.renrovel.app;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuotaPolicy {
    /* A positive per-user value overrides the plan value unless limits are disabled or the user is exempt. */
    static int limit(JSONObject app, String key, int plan) {
        JSONObject policy = app.optJSONObject("user_limits");
        if (policy == null || !policy.optBoolean("enabled") || policy.optBoolean("exempt")) {
            return plan;
        }
        JSONObject values = policy.optJSONObject("numbers");
        // A missing numbers object, or a zero or negative value, falls back to the plan value.
        int user = values == null ? 0 : values.optInt(key);
        return user > 0 ? user : plan;
    }

    /* Returns a normalized HTTPS URL, or an empty string when the input is not one. */
    static String https(String raw) {
        try {
            // A single leading slash is resolved against the fixed HTTPS host. A "//" prefix is
            // parsed as given, so its own host applies. A null or unparsable input lands in the
            // catch and yields "".
            URI value = new URI(raw.startsWith("/") && !raw.startsWith("//") ? "https://app.example" + raw : raw);
            return "https".equalsIgnoreCase(value.getScheme()) && value.getHost() != null
                    && value.getRawUserInfo() == null ? value.toASCIIString() : "";
        } catch (Exception invalid) {
            return "";
        }
    }

    /* Direct and advertiser ads are shown inline unless they are videos. */
    static boolean inline(JSONObject ad) {
        return ad != null && ("direct".equals(ad.optString("type"))
                || "advertiser".equals(ad.optString("type"))) && !"video".equals(ad.optString("kind"));
    }

    /**
     * All three flags must be true. A null message is never exhausted.
     */
    static boolean exhausted(JSONObject message) {
        return message != null && message.optBoolean("managed223")
                && message.optBoolean("eligible") && message.optBoolean("exhausted");
    }

    /* True when at least one short-term quota is exhausted. */
    static boolean shortCap(JSONObject message) {
        JSONArray affected = message == null ? null : message.optJSONArray("short_exhausted");
        return affected != null && affected.length() > 0;
    }

    /**
     * A reward needs a non-empty short_exhausted list, so exhaustion of monthly quotas alone never
     * offers one.
     */
    static boolean reward(JSONObject message) {
        return exhausted(message) && shortCap(message) && message.optBoolean("reward_available");
    }

    /**
     * Null rows are skipped and a null array gives "". For example, rows labelled A and B give "A،
     * B".
     */
    static String labels(JSONArray values) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject row = values.optJSONObject(i);
            if (row == null) {
                continue;
            }
            if (labels.length() > 0) {
                labels.append("، ");
            }
            labels.append(row.optString("label"));
        }
        return labels.toString();
    }
}
