/*
 * Holds static helpers for a library of prompt templates kept as JSON. It reads lists safely,
 * picks the localized title and description, filters by category and search text, splits results
 * into pages of 12, looks up prompts by id, and fills template tokens with values the user enters.
 * Session tracks an owner and epoch pair and counts the changes between them.
 */
package ir.renrovel.app;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryData {
    static final int PAGE = 12;

    /**
     * A null source, or a missing or non-array key, gives a new empty array, so callers can loop
     * over the result without checks.
     */
    static JSONArray rows(JSONObject source, String key) {
        JSONArray list = source == null ? null : source.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    static String title(JSONObject prompt) {
        // isNull is true both when title_fa is missing and when it is JSON null; in those cases
        // the plain title is used.
        return prompt.isNull("title_fa") ? prompt.optString("title") : prompt.optString("title_fa");
    }

    static String description(JSONObject prompt) {
        return prompt.optString("description_fa", prompt.optString("description"));
    }

    static boolean open(JSONObject prompt) {
        // A prompt is open only when a locked key is present and reads as false. A prompt without
        // that key counts as locked.
        return prompt != null && prompt.has("locked") && !prompt.optBoolean("locked", true);
    }

    static boolean hasText(JSONObject prompt) {
        return open(prompt)
                && !prompt.optString("prompt_fa").isEmpty()
                && !prompt.optString("prompt_en").isEmpty();
    }

    /**
     * Lowercases the text, folds two Arabic letter forms into their Persian forms, and turns
     * zero-width non-joiners into spaces, so that matching does not depend on which form was
     * typed.
     */
    static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replace('\u064a', '\u06cc')
                .replace('\u0643', '\u06a9')
                .replace("\u200C", " ")
                .trim();
    }

    /**
     * Filtering skips null entries and, when asked, the standalone photo-edit category. An empty
     * category matches every category, and an empty query keeps every remaining prompt. Otherwise
     * the title, English title and description must contain the query.
     */
    static JSONArray filter(JSONArray source, String category, String query, boolean hideStandalonePhotoEdit) {
        JSONArray result = new JSONArray();
        String needle = normalize(query);
        for (int i = 0; i < source.length(); i++) {
            JSONObject prompt = source.optJSONObject(i);
            if (prompt == null) continue;
            String promptCategory = prompt.optString("category");
            if (hideStandalonePhotoEdit && "my-photo-edit".equals(promptCategory)) continue;
            if (!category.isEmpty() && !category.equals(promptCategory)) continue;
            if (needle.isEmpty()) {
                result.put(prompt);
                continue;
            }
            String haystack = normalize(title(prompt) + " "
                    + prompt.optString("title_en") + " "
                    + description(prompt));
            if (haystack.contains(needle)) result.put(prompt);
        }
        return result;
    }

    static JSONArray page(JSONArray source, int pageIndex) {
        JSONArray result = new JSONArray();
        // A negative page index is treated as 0. For example, page 2 covers indices 24 to 35, and
        // a page past the end gives an empty array.
        int start = Math.max(0, pageIndex) * PAGE;
        for (int i = start; i < Math.min(source.length(), start + PAGE); i++) {
            result.put(source.optJSONObject(i));
        }
        return result;
    }

    static JSONObject find(JSONObject state, String promptId) {
        // The three lists are searched in this order, and the first prompt with a matching id is
        // returned.
        String[] keys = {"prompts", "legacy_styles", "styles"};
        for (String key : keys) {
            JSONArray rows = rows(state, key);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject prompt = rows.optJSONObject(i);
                if (prompt != null && promptId.equals(prompt.optString("id"))) return prompt;
            }
        }
        return null;
    }

    static boolean validAtelier(JSONObject source) {
        // An atelier source is accepted only with version 183 or higher and with at least one
        // category and at least one prompt.
        return source != null
                && source.optInt("version") >= 183
                && rows(source, "categories").length() > 0
                && rows(source, "prompts").length() > 0;
    }

    /**
     * Fields and values are paired by index, so only the shorter of the two lists is used. Each
     * field's token for the chosen language is replaced everywhere in the template.
     */
    static String prepare(JSONObject prompt, String language, List<String> values) {
        String result = prompt.optString("prompt_" + language);
        JSONArray fields = rows(prompt, "fields");
        for (int i = 0; i < fields.length() && i < values.size(); i++) {
            String value = values.get(i).trim();
            JSONObject field = fields.optJSONObject(i);
            String token = field.optString("token_" + language);
            // A blank value leaves its token in the text unchanged.
            if (value.isEmpty() || token.isEmpty()) continue;
            result = result.replace(token, value);
        }
        return result;
    }

    static boolean photoPrompt(JSONObject prompt) {
        String category = prompt.optString("category");
        String id = prompt.optString("id");
        return category.startsWith("image-") || "my-photo-edit".equals(category) || id.startsWith("atelier");
    }

    static String mergedDraft(String current, String promptText) {
        // If the current draft is blank, the prompt replaces it; otherwise the prompt is added
        // after one empty line.
        return current.trim().isEmpty() ? promptText : current + "\n\n" + promptText;
    }


    /**
     * sync increases revision each time the owner or epoch changes. A revision recorded after a
     * sync passes matches until the next change.
     */
    static final class Session {
        long owner = -1, epoch = -1, revision = 0;

        boolean sync(long newOwner, long newEpoch) {
            if (owner == newOwner && epoch == newEpoch) return false;
            owner = newOwner;
            epoch = newEpoch;
            revision++;
            return true;
        }

        boolean matches(long currentOwner, long currentEpoch, long assignedRevision) {
            // Also requires a positive owner, so the starting owner of -1 never matches.
            return owner == currentOwner && epoch == currentEpoch && revision == assignedRevision && currentOwner > 0;
        }
    }
}
