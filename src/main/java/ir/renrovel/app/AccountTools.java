/*
 * Manages the account's API keys. A panel lists keys from the app's api_keys array with revoke,
 * rotate and delete actions, and a dialog form creates new keys. Each change posts an action, then
 * calls refreshNow before handing the result to the callback. When the response carries a key, its
 * full value is shown in a separate panel; otherwise the list panel is rebuilt. Creation and
 * rotation are checked against AccessUi.keys, while revoke and delete stay available when issuance
 * is closed.
 */
package ir.renrovel.app;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountTools {
    static void keys(MainActivity activity) {
        LinearLayout layout = WorkspaceUi.panel(activity, "کلیدهای API", false);
        activity.add(layout, activity.text("کلید کامل فقط هنگام ساخت یا جایگزینی نمایش داده می‌شود.", 12, activity.muted));
        // The create button is still built when issuance is closed; it is only relabelled and
        // dimmed by gate, and create checks the gate again.
        TextView create = activity.button(AccessUi.keys(activity.app) ? "ساخت کلید جدید"
                : "صدور کلید بسته است", true, () -> create(activity));
        AccessUi.gate(create, AccessUi.keys(activity.app));
        activity.add(layout, create);
        JSONArray keys = activity.app.array("api_keys");
        // Null entries are skipped. Revoke and rotate appear only for keys whose status is active,
        // while delete appears for every key.
        for (int index = 0; index < keys.length(); index++) {
            JSONObject item = keys.optJSONObject(index);
            if (item == null) continue;
            activity.gap(layout, 12);
            LinearLayout card = activity.card();
            activity.add(card, activity.bold(item.optString("name"), 16));
            activity.add(card, activity.text(item.optString("prefix") + " · "
                    + item.optString("status"), 12, activity.muted));
            if ("active".equals(item.optString("status"))) {
                activity.add(card, activity.button("غیرفعال‌سازی", false, () -> confirm(activity, item,
                        "api_key_revoke", "کلید غیرفعال شود؟")));
                activity.add(card, activity.button("جایگزینی کلید", false, () -> confirm(activity, item,
                        "api_key_rotate", "کلید قبلی باطل و کلید جدید ساخته شود؟")));
            }
            activity.add(card, activity.button("حذف کلید", false, () -> confirm(activity, item,
                    "api_key_delete", "کلید غیرفعال و حذف شود؟")));
            activity.add(layout, card);
        }
        activity.gap(layout, 14);
        activity.add(layout, activity.button("مستندات API", false,
                () -> activity.external("https://nimbus.example/api-docs")));
    }
    static void confirm(MainActivity activity, JSONObject key, String action, String title) {
        // Only rotation is blocked by the issuance gate, because it produces a new key.
        if ("api_key_rotate".equals(action) && !AccessUi.keys(activity.app)) {
            activity.toast("جایگزینی کلید موقتاً بسته است؛ حذف و غیرفعال‌سازی همچنان ممکن است.");
            return;
        }
        new AlertDialog.Builder(activity.dialogContext()).setTitle(title)
                .setPositiveButton("تأیید", (dialog, which) -> activity.app.execute("در حال تغییر کلید…",
                        () -> { JSONObject result = activity.app.post(activity.j("action", action,
                                "id", key.optLong("id"))); activity.app.refreshNow(); return result; },
                        response -> { if (response.has("key")) reveal(activity, response.optString("key")); else keys(activity); }))
                .setNegativeButton("لغو", null).show();
    }
    static void create(MainActivity activity) {
        if (!AccessUi.keys(activity.app)) { activity.toast("صدور کلید API موقتاً بسته است."); return; }
        LinearLayout form = activity.col(); activity.pad(form, 18, 12);
        EditText name = activity.field("نام کلید", false); activity.add(form, name);
        String[] scopes = {"chat:write", "files:write", "models:read", "usage:read"};
        ArrayList<CheckBox> boxes = new ArrayList<>();
        // All four scopes start checked.
        for (String scope : scopes) { CheckBox box = new CheckBox(activity); box.setText(scope); box.setTextColor(activity.ink); box.setChecked(true); activity.add(form, box); boxes.add(box); }
        EditText days = activity.field("اعتبار به روز؛ ۱ تا ۳۶۵", false); days.setInputType(InputType.TYPE_CLASS_NUMBER); days.setText("90"); activity.add(form, days);
        AlertDialog dialog = new AlertDialog.Builder(activity.dialogContext()).setTitle("ساخت کلید")
                .setView(form).setPositiveButton("ساخت", null).setNegativeButton("لغو", null).create();
        // Replacing the positive button's click handler in onShow keeps the dialog open when
        // validation fails.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            JSONArray selected = new JSONArray(); for (int index = 0; index < scopes.length; index++) if (boxes.get(index).isChecked()) selected.put(scopes[index]);
            // Non-numeric text, including an empty field, falls back to 0, which the range check
            // then rejects. For example, "400" parses but fails the 1 to 365 bound.
            int expires; try { expires = Integer.parseInt(days.getText().toString()); } catch (Exception error) { expires = 0; }
            if (name.getText().toString().trim().isEmpty() || selected.length() == 0 || expires < 1 || expires > 365) { activity.toast("نام، دسترسی‌ها و مدت معتبر وارد کنید."); return; }
            // finalExpires copies the value because the lambda needs an effectively final
            // variable, and the dialog closes before the request starts.
            String value = name.getText().toString().trim(); int finalExpires = expires; dialog.dismiss();
            activity.app.execute("در حال ساخت کلید…", () -> { JSONObject result = activity.app.post(activity.j(
                    "action", "api_key_create", "name", value, "scopes", selected, "expires_days", finalExpires)); activity.app.refreshNow(); return result; },
                    result -> reveal(activity, result.optString("key")));
        }));
        dialog.show();
    }
    /**
     * The key is shown only in this panel's text view, which is selectable and has a copy button.
     */
    static void reveal(MainActivity activity, String key) {
        LinearLayout panel = WorkspaceUi.panel(activity, "کلید جدید؛ نمایش فقط یک بار", false);
        activity.add(panel, activity.text("این کلید را در جای امن نگه دار؛ پس از بستن این صفحه دوباره قابل نمایش نیست.", 13, activity.muted));
        TextView value = activity.text(key, 14, activity.ink); value.setTextIsSelectable(true);
        activity.add(panel, value); activity.add(panel, activity.button("کپی کلید", true, () -> ChatTools.copy(activity, key)));
    }
}
