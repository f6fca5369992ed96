/*
 * Reads and writes a maintenance policy kept under the state's detail_controls object. policy() is
 * the shared lookup behind blocked() and message(). failure() stores a policy when an API error is
 * tagged maintenance, creating detail_controls if it is absent. Later calls to blocked() then
 * report true, and message() returns that error's text.
 */
package ir.renrovel.app;

import org.json.JSONObject;

final class Maintenance {
    static JSONObject policy(JSONObject state) {
        // Yields null when detail_controls or its maintenance entry is missing or is not a JSON
        // object.
        JSONObject controls = state.optJSONObject("detail_controls");
        return controls == null ? null : controls.optJSONObject("maintenance");
    }

    static boolean blocked(JSONObject state) {
        JSONObject policy = policy(state);
        // Either the site or the chat flag blocks.
        return policy != null && (policy.optBoolean("site") || policy.optBoolean("chat"));
    }

    static String message(JSONObject state) {
        JSONObject policy = policy(state);
        String message = policy == null ? "" : policy.optString("message").trim();
        // A blank or missing server message falls back to the built-in text.
        return message.isEmpty() ? "سایت در حال تعمیرات است؛ لطفاً کمی بعد دوباره تلاش کنید." : message;
    }

    static void failure(TimesApp app, TimesApp.ApiException error) {
        // Errors with any other tag leave the state untouched.
        if (!"maintenance".equals(error.tag)) return;
        try {
            JSONObject controls = app.state.optJSONObject("detail_controls");
            if (controls == null) app.state.put("detail_controls", controls = new JSONObject());
            // Replaces any existing maintenance policy, dropping a site flag, so blocked() is true
            // afterwards. put errors are ignored.
            controls.put("maintenance", new JSONObject().put("chat", true).put("message", error.getMessage()));
        } catch (Exception ignored) {}
    }
}
