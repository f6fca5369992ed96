/*
 * Builds two editing panels over the app's JSON state: a workspace for the open conversation's
 * assistant replies and a form for a project's fixed instructions and approved decisions. The
 * reply workspace keeps per-reply drafts and saved versions in workspace buckets keyed by
 * "conversationId:messageId", so the original message text stays unchanged. It also offers a
 * rendered preview, hands a selected passage to the chat for rewriting, and downloads text or
 * stored files. Every write ends with saveLocal so the change persists.
 */
package ir.renrovel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class OutputWorkspace {
  /**
   * Returns the child object of app.workspace under key, creating and storing an empty one on
   * first use, so later puts on the result persist with the workspace.
   */
  static JSONObject bucket(TimesApp app, String key) throws Exception { JSONObject out = app.workspace.optJSONObject(key); if (out == null) { out = new JSONObject(); app.workspace.put(key, out); } return out; }

  /**
   * Requires "outputs" access, an open conversation and at least one assistant reply with
   * non-empty text; otherwise it shows a toast and opens nothing.
   */
  static void open(MainActivity c) {
    if (!AccessUi.require(c, "outputs")) return;
    JSONObject conv = c.app.findConversation(c.app.conversation);
    if (conv == null) { c.toast("ابتدا یک گفتگو را باز کنید."); return; }
    JSONArray messages = conv.optJSONArray("messages");
    ArrayList<JSONObject> assistants = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
    // Labels count only qualifying replies, so "پاسخ 3" is the third non-empty assistant reply,
    // not the third message.
    for (int i = 0; messages != null && i < messages.length(); i++) { JSONObject m = messages.optJSONObject(i); if (m != null && "assistant".equals(m.optString("role")) && !m.optString("text").isEmpty()) { assistants.add(m); labels.add("پاسخ " + assistants.size()); } }
    if (assistants.isEmpty()) { c.toast("هنوز پاسخی برای ویرایش وجود ندارد."); return; }
    LinearLayout root = WorkspaceUi.panel(c, "میز کار خروجی‌ها", false);
     // Keeps this dialog in a local, so the later dismiss call and dismiss listener act on it even
     // if activePanel is reassigned.
     Dialog panel = c.activePanel;
    Spinner selector = new Spinner(c); selector.setContentDescription("انتخاب خروجی گفتگو");
    selector.setAdapter(new ArrayAdapter<>(c.dialogContext(), android.R.layout.simple_spinner_dropdown_item, labels));
    c.add(root, selector);
    EditText editor = c.field("متن خروجی", false); editor.setSingleLine(false); editor.setGravity(Gravity.TOP | Gravity.START);
    editor.setMinLines(7); editor.setMaxLines(14); editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48000)});
    editor.setContentDescription("ویرایشگر خروجی");
    ArrayList<android.webkit.WebView> previewWebs = new ArrayList<>();
    LinearLayout preview = c.col(); TextView previewNotice = c.text("متن اصلی پاسخ با ویرایش این نسخه تغییر نمی‌کند.", 12, c.muted);
    c.gap(root, 8); LinearLayout modes = c.row();
    modes.addView(c.button("ویرایش", true, () -> { editor.setVisibility(LinearLayout.VISIBLE); preview.setVisibility(LinearLayout.GONE); }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    modes.addView(c.button("پیش‌نمایش", false, () -> {
      // Web views from the previous preview are unregistered and destroyed first, so repeated
      // previews do not pile up.
      for (android.webkit.WebView web : previewWebs) { c.richViews.remove(web); web.destroy(); }
      previewWebs.clear(); preview.removeAllViews(); int before = c.richViews.size();
      String draft = editor.getText().toString();
      if (RichContent.needed(draft)) { RichContent.add(c, preview, draft); } else { TextView body = c.text("", 15, c.ink); body.setText(c.markdown(draft)); body.setTextIsSelectable(true); c.add(preview, body); }
      // Entries appended to c.richViews after the recorded size are treated as this preview's
      // WebViews and tracked for destruction on the next preview or on dismiss.
      for (int i = before; i < c.richViews.size(); i++) previewWebs.add((android.webkit.WebView) c.richViews.get(i));
      editor.setVisibility(LinearLayout.GONE); preview.setVisibility(LinearLayout.VISIBLE);
    }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    c.add(root, modes); c.gap(root, 8); c.add(root, editor); c.add(root, preview); preview.setVisibility(LinearLayout.GONE); c.add(root, previewNotice);
    // One-element arrays let the lambdas change these values. While draftKey is still empty,
    // saveDraft does nothing, and loading blocks saves triggered by programmatic setText.
    final String[] draftKey = {""}; final boolean[] loading = {false};
    Runnable saveDraft = () -> {
      if (draftKey[0].isEmpty() || loading[0]) return;
      try { bucket(c.app, "output_drafts").put(draftKey[0], editor.getText().toString()); c.app.saveLocal(); previewNotice.setText("پیش‌نویس روی دستگاه ذخیره شد."); }
      catch (Exception ignored) { previewNotice.setText("ذخیرهٔ پیش‌نویس کامل نشد."); }
    };
    // Debounces saving: each edit cancels the pending save and schedules a new one 700 ms later,
    // so continuous typing writes once after a pause.
    editor.addTextChangedListener(c.watcher(() -> { if (loading[0]) return; previewNotice.setText("پیش‌نویس در حال ذخیره…"); c.app.main.removeCallbacks(saveDraft); c.app.main.postDelayed(saveDraft, 700); }));
    selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The old draft is saved before draftKey changes, so it lands under the previous reply's
        // key. Setting loading keeps the setText below from scheduling a save.
        saveDraft.run(); loading[0] = true; JSONObject source = assistants.get(position);
        // For example, conversation id 12 and message id 40 give the key "12:40".
        draftKey[0] = conv.optLong("id") + ":" + source.optLong("id");
        // A stored draft wins; without one, or if the bucket fails, the reply's original text is
        // loaded.
        try { editor.setText(bucket(c.app, "output_drafts").optString(draftKey[0], source.optString("text"))); }
        catch (Exception error) { editor.setText(source.optString("text")); }
        loading[0] = false; preview.setVisibility(LinearLayout.GONE); editor.setVisibility(LinearLayout.VISIBLE);
      }
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    // Preselects the newest reply; the selection listener then loads its text and sets draftKey.
    selector.setSelection(assistants.size() - 1);
    c.gap(root, 12);
    c.add(root, c.button("ذخیرهٔ نسخه", true, () -> {
      if (!AccessUi.require(c, "outputs")) return;
      // Keeps at most the last 29 stored versions and appends the new one, capping the list at 30.
      // For example, with 35 stored, indexes 6 to 34 are kept and the new one is appended. The
      // created time is in seconds.
      saveDraft.run(); try { JSONObject store = bucket(c.app, "output_versions"); JSONArray versions = store.optJSONArray(draftKey[0]); JSONArray kept = new JSONArray(); if (versions != null) for (int i = Math.max(0, versions.length() - 29); i < versions.length(); i++) kept.put(versions.get(i)); kept.put(new JSONObject().put("text", editor.getText().toString()).put("created", System.currentTimeMillis() / 1000)); store.put(draftKey[0], kept); c.app.saveLocal(); previewNotice.setText("نسخهٔ جدید ذخیره شد؛ نسخه‌های قبلی قابل بازگردانی‌اند."); } catch (Exception e) { c.toast("ذخیره کامل نشد."); } }));
    c.gap(root, 8);
    c.add(root, c.button("بازگردانی نسخهٔ قبلی", false, () -> {
      try { JSONArray versions = bucket(c.app, "output_versions").optJSONArray(draftKey[0]); if (versions == null || versions.length() == 0) { c.toast("نسخهٔ ذخیره‌شده‌ای وجود ندارد."); return; }
        // Versions are listed oldest first. Picking one replaces the editor text, which the text
        // watcher then schedules as the draft.
        String[] names = new String[versions.length()]; for (int i = 0; i < names.length; i++) names[i] = "نسخهٔ " + (i + 1);
        new AlertDialog.Builder(c.dialogContext()).setTitle("نسخه‌های ذخیره‌شده").setItems(names, (d, which) -> editor.setText(versions.optJSONObject(which).optString("text"))).setNegativeButton("انصراف", null).show(); }
      catch (Exception error) { c.toast("نسخه‌ها خوانده نشدند."); }
    }));
    c.gap(root, 8);
    c.add(root, c.button("اصلاح بخش انتخاب‌شده با هوش مصنوعی", false, () -> {
      if (c.app.busy || !AccessUi.require(c, "outputs") || !AccessUi.require(c, "chat")) return;
      // Selection ends may come in either order. A missing selection gives a negative start, and
      // an empty selection has end equal to start; both are rejected.
      int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
      int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
      if (start < 0 || end <= start) { c.toast("ابتدا بخشی از متن را انتخاب کنید."); return; }
      String selected = editor.getText().toString().substring(start, end);
      // The limit counts code points, so a character outside the Basic Multilingual Plane counts
      // once.
      if (selected.codePointCount(0, selected.length()) > 12000) { c.toast("انتخاب حداکثر ۱۲ هزار نویسه باشد."); return; }
      EditText instruction = c.field("دستور اصلاح این بخش", false);
      new AlertDialog.Builder(c.dialogContext()).setTitle("اصلاح خروجی").setView(instruction).setPositiveButton("افزودن به گفتگو", (d, which) -> {
        String request = instruction.getText().toString().trim();
        if (request.isEmpty()) { c.toast("دستور اصلاح را وارد کنید."); return; }
        // Stores the selected passage and the instruction in app state for the chat composer, then
        // closes the panel. Dismissing runs the dismiss listener, which saves the draft again,
        // before switching to tab 0.
        saveDraft.run(); c.capture(); c.app.workbenchSelection = selected; c.app.draft = request;
        panel.dismiss(); c.tab = 0; c.render(); c.composer.requestFocus();
      }).setNegativeButton("انصراف", null).show();
    }));
    // Sends the editor text as UTF-8 bytes, stored first in pendingDownload and
    // pendingDownloadName on the activity.
    c.gap(root, 8); c.add(root, c.button("دانلود متن Markdown", false, () -> { if (!AccessUi.require(c, "exports")) return; c.pendingDownload = editor.getText().toString().getBytes(StandardCharsets.UTF_8); c.pendingDownloadName = "RenroVel-output.md"; ChatTools.download(c, c.pendingDownload, c.pendingDownloadName, "text/markdown"); }));
    c.gap(root, 8); c.add(root, c.bold("فایل‌های ساخته‌شده", 15));
    HashSet<String> seenFiles = new HashSet<>();
    // Collects files from every listed reply. seenFiles holds file ids, so a file attached to
    // several replies gets one button, and ids that do not resolve are skipped. Each button checks
    // "exports" access again when tapped.
    for (JSONObject item : assistants) { JSONArray ids = item.optJSONArray("file_ids"); for (int i = 0; ids != null && i < ids.length(); i++) { JSONObject file = c.app.file(ids.optString(i)); if (file != null && seenFiles.add(file.optString("id"))) { c.gap(root, 6); c.add(root, c.button(file.optString("name"), false, () -> { if (AccessUi.require(c, "exports")) ChatTools.downloadStored(c, file); })); } } }
    panel.setOnDismissListener(dialog -> {
      // Drop the pending delayed save, save right away, then release the preview web views.
      c.app.main.removeCallbacks(saveDraft); saveDraft.run();
      for (android.webkit.WebView web : previewWebs) { c.richViews.remove(web); web.destroy(); }
    });
  }

  /**
   * Edits the given project object in place; both fields are capped at 5500 characters and trimmed
   * on save.
   */
  static void projectContext(MainActivity c, JSONObject project) {
    if (!AccessUi.require(c, "projects")) return;
    LinearLayout root = WorkspaceUi.panel(c, "زمینهٔ پروژه", false);
    EditText instructions = c.field("دستورهای ثابت پروژه", false); EditText decisions = c.field("تصمیم‌های تأییدشده", false);
    for (EditText field : new EditText[]{instructions, decisions}) { field.setSingleLine(false); field.setMinLines(4); field.setMaxLines(7); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5500)}); }
    instructions.setText(project.optString("instructions")); decisions.setText(project.optString("decisions"));
    c.add(root, instructions); c.gap(root, 12); c.add(root, decisions); c.gap(root, 16);
    // The panel closes only after the puts and saveLocal succeed; on an exception it stays open
    // with a toast.
    c.add(root, c.button("ذخیرهٔ زمینهٔ پروژه", true, () -> { try { project.put("instructions", instructions.getText().toString().trim()).put("decisions", decisions.getText().toString().trim()); c.app.saveLocal(); c.activePanel.dismiss(); c.toast("زمینهٔ پروژه ذخیره شد."); } catch (Exception e) { c.toast("ذخیره کامل نشد."); } }));
  }
}
