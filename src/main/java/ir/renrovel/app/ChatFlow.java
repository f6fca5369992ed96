/*
 * Drives one chat turn from the draft, or from a paused request, to a stored assistant reply. send
 * validates on the calling thread, creates or reuses the conversation and user message, assigns a
 * fresh request id and hands a SendTask to app.execute. sendRequest posts chat_plan, may ask the
 * user to pick a reference asset, posts chat and stores the reply; on a pause it records
 * paused_request so send(app, true) can resume it. pause asks the server to stop on the controls
 * executor. activeRequestId, pauseRequested and pauseAcknowledged link the three, and a request
 * resets them only while its id is still the active one.
 */
package ir.renrovel.app;

import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Chat sending, pause and resume of requests, and saving of returned files. */
final class ChatFlow {
    /**
     * Returns silently while busy, with no user, with nothing to send, or on a resume with no
     * paused_request; only maintenance blocking reports an error. On resume every tool flag, reply
     * target, workbench text and partial reply come from the retained object, not the live app
     * fields, so the resumed turn repeats the original settings.
     */
    static void send(TimesApp app, boolean resume) {
        if (app.busy || app.user() == null) return;
        if (Maintenance.blocked(app.state)) {
            app.error = Maintenance.message(app.state);
            app.changed();
            return;
        }
        JSONObject existing = app.findConversation(app.conversation);
        JSONObject retained = existing == null ? null : existing.optJSONObject("paused_request");
        // retained is read below only when resume is true, so this check keeps those reads off
        // null.
        if (resume && retained == null) return;
        if (!resume && app.draft.trim().isEmpty() && app.attachments.isEmpty()) return;
        // An empty draft with attachments still sends, using a fixed default prompt.
        String text = resume ? retained.optString("text") : app.draft.trim().isEmpty() ? "این فایل را بررسی کن." : app.draft.trim();
        JSONObject clarification = ClarificationUi.pending(app, text, resume);
        boolean web = resume ? retained.optBoolean("web") : app.web;
        boolean image = resume ? retained.optBoolean("image") : app.image;
        boolean analysis = resume ? retained.optBoolean("analysis") : app.analysis;
        boolean deep = resume ? retained.optBoolean("deep") : app.deep;
        long replyTo = resume ? retained.optLong("reply") : app.replyTo;
        String workbench = resume ? retained.optString("workbench") : app.workbenchSelection;
        String partial = resume ? retained.optString("partial") : "";
        JSONObject userMessage, conversation;
        long conversationId;
        String requestId;
        try {
            // The limit counts code points, so "ab" plus one emoji has length 4 but counts 3. Any
            // throw in this block reaches the catch below, which sets app.error and returns
            // without starting a task.
            if (text.codePointCount(0, text.length()) > app.promptLimit()) throw new IOException("متن پیام بیشتر از سقف حساب است؛ آن را کوتاه‌تر کنید.");
            app.requireAllowed("chat");
            if (web) app.requireAllowed("web");
            if (image) app.requireAllowed("image");
            if (analysis) app.requireAllowed("analysis");
            if (deep) app.requireAllowed("deep");
            if (!workbench.isEmpty()) app.requireAllowed("outputs");
            conversation = existing;
            // A first message creates the conversation, titled with at most 70 UTF-16 units of the
            // text, and makes it current before it is stored.
            if (conversation == null) {
                conversation = new JSONObject().put("id", TimesApp.nextId()).put("title", text.substring(0, Math.min(70, text.length())))
                    .put("messages", new JSONArray()).put("project_id", app.workspace.optString("current_project")).put("assistant", app.workspace.optString("assistant"));
                app.conversation = conversation.getLong("id");
                JSONArray chats = app.array("conversations"); chats.put(conversation); app.state.put("conversations", chats);
            }
            if (resume) {
                userMessage = app.message(conversation, retained.getLong("user_message_id"));
                if (userMessage == null) throw new IOException("پیام متوقف‌شده پیدا نشد.");
            } else {
                JSONArray files = app.fileIds(new ArrayList<>(app.attachments));
                // When ChatRetry.find returns a message, that object becomes the user message and
                // nothing new is appended.
                JSONObject repeated = ChatRetry.find(conversation, text, files, replyTo, web, image, analysis, deep);
                userMessage = repeated == null ? new JSONObject().put("id", TimesApp.nextId()).put("role", "user").put("text", text)
                    .put("created", System.currentTimeMillis() / 1000L).put("reply_to", replyTo).put("file_ids", app.fileIds(new ArrayList<>(app.attachments)))
                    .put("manual_tools", new JSONObject().put("web", web).put("image", image).put("analysis", analysis).put("deep", deep))
                    : repeated;
                if (repeated == null) conversation.getJSONArray("messages").put(userMessage);
            }
            conversationId = app.conversation;
            // activeRequestId is set before the task starts so pause() and the finally block in
            // sendRequest can tell whether they still belong to this request.
            requestId = app.activeRequestId = "android_" + UUID.randomUUID();
            app.pauseRequested = false; app.pauseAcknowledged = false; app.displayStopped = false;
            app.dispatched = false;
            // The draft is cleared here; if the send fails, sendRequest puts the text back.
            app.pendingText = text; app.streamText = ""; app.receivedText = ""; app.stage = "در حال آماده‌سازی…"; app.draft = "";
            app.saveLocal();
        } catch (Exception failure) {
            app.error = app.chatFailure(failure); app.changed(); return;
        }
        try {
            app.execute("تایمز ای‌آی در حال پاسخ‌دادن است…", new SendTask(app, conversation, userMessage,
                web, image, analysis, deep, replyTo, clarification, workbench, partial, text, requestId, resume,
                retained, conversationId), null);
        } catch (Exception failure) { app.error = app.chatFailure(failure); app.changed(); }
    }
    /**
     * Returns the completed response, or {paused: true} after a pause; any other failure marks the
     * user message failed, saves and rethrows. The length check is repeated here because planText
     * may include conversation context, so it can exceed the limit even when the bare text did
     * not.
     */
    static JSONObject sendRequest(TimesApp app, JSONObject conversation, JSONObject userMessage, boolean web, boolean image,
            boolean analysis, boolean deep, long replyTo, JSONObject clarification, String workbench,
            String partial, String text, String requestId, boolean resume, JSONObject retained,
            long conversationId) throws Exception {
        try {
                    JSONObject context = app.plannerContext(conversation, userMessage, web, image, analysis, deep, replyTo);
                    if (clarification != null) {
                        // A pending clarification adds its response and asset ids to the context
                        // and supplies the plan text itself.
                        context.put("clarification208", clarification.getJSONObject("response"));
                        JSONArray ids = clarification.optJSONArray("asset_ids");
                        for (int index = 0; ids != null && index < ids.length(); index++)
                            context.getJSONArray("explicit_asset_ids").put(ids.get(index));
                    }
                    RequestContract.contexts(app, conversation, context, workbench, partial);
                    RequestContract.enrich(app, context);
                    String planText = clarification == null ? app.requestText(conversation, text) : clarification.getString("text");
                    if (planText.codePointCount(0, planText.length()) > app.promptLimit()) throw new IOException("متن پیام همراه زمینهٔ انتخاب‌شده بیشتر از سقف حساب است؛ متن یا زمینه را کوتاه‌تر کنید.");
                    JSONObject planPayload = new JSONObject().put("action", "chat_plan").put("text", planText)
                        .put("context", context).put("request_id", requestId);
                    JSONObject planned = app.post(planPayload);
                    JSONObject plan = planned.optJSONObject("plan");
                    if (plan == null) throw new IOException("برنامهٔ اجرای پاسخ دریافت نشد.");
                    if (planned.has("file_policy")) app.state.put("file_policy", planned.get("file_policy"));
                    // The user picks from context.assets, the id is added to explicit_asset_ids
                    // and the plan is requested again under the same request id; a second request
                    // for a choice ends the send with the plan's clarification message.
                    if (plan.optBoolean("needs_user_asset_choice")) {
                        if (app.referenceChooser == null) throw new IOException("مرجع مشخص نیست؛ فایل را انتخاب کنید.");
                        String selected = app.referenceChooser.choose(context.getJSONArray("assets"));
                        if (selected == null || selected.isEmpty()) throw new IOException("انتخاب مرجع لغو شد.");
                        context.getJSONArray("explicit_asset_ids").put(selected);
                        planned = app.post(new JSONObject().put("action", "chat_plan").put("text", planText)
                            .put("context", context).put("request_id", requestId));
                        plan = planned.getJSONObject("plan");
                        if (plan.optBoolean("needs_user_asset_choice")) throw new IOException(plan.optString("clarification", "مرجع هنوز مشخص نیست."));
                    }
                    // A pause that arrives during planning becomes the chat_paused ApiException,
                    // so it takes the same paused path in the catch as a server-side pause.
                    if (app.pauseRequested) throw new TimesApp.ApiException(400, "chat_paused", "عملیات متوقف شد.");
                    // A non-null result means the planning response already holds the answer, so
                    // no chat call is made.
                    JSONObject completed = ClarificationUi.result(planned, plan);
                    if (completed == null) {
                        RequestContract.Uploads uploads = RequestContract.uploads(app, context, plan);
                        // web is sent as "1" when the plan enabled web_search or deep_research;
                        // flags are "1"/"0" strings, and bindings and history go as JSON text.
                        JSONObject payload = new JSONObject().put("action", "chat").put("text", planText)
                            .put("request_id", requestId).put("upload_bindings", uploads.bindings.toString())
                            .put("plan_token", planned.optString("plan_token"))
                            .put("web", plan.optBoolean("web_search") || plan.optBoolean("deep_research") ? "1" : "0")
                            .put("image", plan.optBoolean("image") ? "1" : "0").put("analysis", plan.optBoolean("analysis") ? "1" : "0")
                            .put("history_json", app.executionHistory(conversation, userMessage, plan, replyTo).toString())
                            .put("project_context", RequestContract.projectText(context.getJSONObject("project_context")))
                            .put("workbench_context", workbench).put("resume_partial", partial).put("ui_stream", "1")
                            .put("client_reader", "android-public-v1").put("feedback_all112", "1");
                        // The time zone the answer is for: the timezone setting, or the device's.
                        payload.put("timezone", app.timeZone());
                        // dispatched is set just before the chat post, so it shows whether the
                        // main request went out. admin_test_only reuses the planning response as
                        // the result.
                        app.dispatched = true;
                        completed = planned.optBoolean("admin_test_only") ? planned : app.securePost(payload, uploads.files, "/api.php");
                    }
                    JSONObject assistant = completed.optJSONObject("message");
                    if (assistant == null) throw new IOException("پاسخ نهایی دریافت نشد.");
                    long assistantId = TimesApp.nextId();
                    app.captureAdvertising(completed, assistantId);
                    // The stored text is the earlier partial followed by the new text: partial
                    // "Hello " and returned "world" store "Hello world". feedback_generation falls
                    // back to features.ai_feedback_generation, or 1 when features is absent.
                    assistant.put("text", partial + assistant.optString("text")).put("id", assistantId)
                        .put("role", "assistant").put("created", System.currentTimeMillis() / 1000L)
                        .put("request_id", completed.optString("request_id", requestId))
                        .put("feedback_prompt", completed.optBoolean("feedback_prompt"))
                        .put("feedback_generation", completed.optInt("feedback_generation", app.state.optJSONObject("features") == null ? 1 : app.state.getJSONObject("features").optInt("ai_feedback_generation", 1)))
                        .put("execution_plan", completed.optJSONObject("execution_plan") == null ? plan : completed.getJSONObject("execution_plan"));
                    // وضعیت تبلیغ محلی پیش از اولین ذخیره به پیام افزوده می‌شود.
                    JSONObject localAd = AdStore.snapshot(app.nativeAds.get(assistantId));
                    if (localAd != null) assistant.put("local_ad118", localAd);
                    ClarificationUi.attach(assistant, completed, planned, userMessage.optLong("id"));
                    if (completed.has("sources")) assistant.put("sources", completed.get("sources"));
                    if (completed.has("admin_trace")) assistant.put("admin_trace", completed.get("admin_trace"));
                    // On resume the earlier paused assistant message is dropped by id, so the full
                    // reply replaces it instead of appearing twice.
                    if (resume && retained != null) {
                        JSONArray filtered = new JSONArray(); JSONArray oldMessages = conversation.getJSONArray("messages");
                        for (int index = 0; index < oldMessages.length(); index++) if (oldMessages.getJSONObject(index).optLong("id") != retained.optLong("partial_message_id")) filtered.put(oldMessages.get(index));
                        conversation.put("messages", filtered);
                    }
                    if (clarification != null) ClarificationUi.complete(app, conversation, clarification);
                    // The reply is saved before image and artifact downloads, so a failure there
                    // only adds asset_warning to a stored reply; the second save keeps that
                    // warning or the new file ids.
                    userMessage.remove("failed"); userMessage.put("status", "sent"); conversation.remove("paused_request"); conversation.getJSONArray("messages").put(assistant);
                    conversation.put("updated", System.currentTimeMillis() / 1000); app.attachments.clear(); app.workbenchSelection = ""; app.replyTo = 0;
                    app.pendingText = ""; app.vault.put("private_draft", new byte[0]); app.save();
                    try {
                        saveImage(app, completed, assistant);
                        RequestContract.artifacts(app, completed, assistant);
                    }
                    catch (Exception assetFailure) { assistant.put("asset_warning", "متن پاسخ ذخیره شد؛ دریافت فایل خروجی کامل نشد: " + app.message(assetFailure)); }
                    app.save();
                    // Refresh failures are ignored because the reply is already saved.
                    try { app.refreshNow(); } catch (Exception ignored) { }
                    return completed;
        } catch (Exception failure) {
                    // A pause keeps the text received so far, the earlier partial plus
                    // receivedText. On resume the existing partial message is reused and
                    // overwritten; otherwise a new paused assistant message is added only if text
                    // arrived, leaving partial_message_id 0 when none did.
                    if (failure instanceof TimesApp.ApiException && "chat_paused".equals(((TimesApp.ApiException)failure).tag)) {
                        String partialText = partial + app.receivedText;
                        long partialId = resume ? retained.optLong("partial_message_id") : 0;
                        JSONObject partialMessage = app.message(conversation, partialId);
                        if (!partialText.isEmpty()) {
                            if (partialMessage == null) {
                                partialId = TimesApp.nextId();
                                partialMessage = new JSONObject().put("id", partialId).put("role", "assistant");
                                conversation.getJSONArray("messages").put(partialMessage);
                            }
                            partialMessage.put("text", partialText).put("status", "paused");
                        }
                        userMessage.remove("failed"); userMessage.put("status", "sent");
                        // paused_request holds the fields send reads on resume, including the
                        // accumulated partial, which the next resume sends as resume_partial.
                        conversation.put("paused_request", new JSONObject().put("text", text).put("user_message_id", userMessage.getLong("id"))
                            .put("partial_message_id", partialId).put("partial", partialText).put("web", web)
                            .put("image", image).put("analysis", analysis).put("deep", deep).put("reply", replyTo).put("workbench", workbench));
                        app.attachments.clear(); app.pendingText = ""; app.save();
                        return new JSONObject().put("paused", true);
                    }
                    if (app.user() != null && "admin".equals(app.user().optString("role"))
                        && failure instanceof TimesApp.ApiException && ((TimesApp.ApiException)failure).details != null
                        && ((TimesApp.ApiException)failure).details.has("admin_debug")) {
                        userMessage.put("admin_trace", new JSONObject().put("request_id", requestId).put("debug", ((TimesApp.ApiException)failure).details.get("admin_debug")));
                    }
                    // The text returns to the draft only if the user is still in that conversation
                    // and has typed nothing new; a failed save is swallowed so the original
                    // failure is rethrown.
                    userMessage.put("failed", true); if (app.conversation == conversationId && app.draft.isEmpty()) app.draft = text;
                    try { app.save(); } catch (Exception saveFailure) { }
                    throw failure;
        } finally {
                    // The shared state is cleared only if no newer send has replaced
                    // activeRequestId, so a late-finishing task cannot reset another request's
                    // pause flags.
                    if (requestId.equals(app.activeRequestId)) { app.activeRequestId = ""; app.pauseRequested = false; app.pauseAcknowledged = false; }
        }
    }

    /**
     * For data:image/jpeg;base64,..., the mime is the text from index 5 to the first semicolon,
     * image/jpeg, giving extension jpg; webp gives webp and any other type png. Strings not
     * starting with data:image/, over 24 MiB of characters, or without a comma or semicolon are
     * skipped.
     */
    static void saveImage(TimesApp app, JSONObject completed, JSONObject assistant) throws Exception {
        String dataUrl = completed.optString("image_data_url"); if (!dataUrl.startsWith("data:image/") || dataUrl.length() > 24 * 1024 * 1024) return;
        int comma = dataUrl.indexOf(','), semicolon = dataUrl.indexOf(';'); if (comma < 0 || semicolon < 5) return;
        byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT); String mime = dataUrl.substring(5, semicolon);
        String extension = mime.contains("jpeg") ? "jpg" : mime.contains("webp") ? "webp" : "png";
        // The bytes are kept in the vault under the assistant id and registered as a file whose
        // ids go onto the reply; clearing attachments afterwards leaves nothing pending for the
        // next send.
        app.vault.put("private_image_" + assistant.getLong("id"), bytes);
        ArrayList<TimesApp.Attachment> generated = new ArrayList<>();
        generated.add(new TimesApp.Attachment("RenroVel-" + assistant.getLong("id") + "." + extension, mime, bytes));
        app.addFiles(generated);
        assistant.put("file_ids", app.fileIds(generated)); app.attachments.clear();
    }
    /**
     * Does nothing unless a request is running and not already pausing. pauseRequested is set at
     * once so sendRequest can stop before its chat call; the chat_pause post runs on the controls
     * executor and is retried once with a fresh token after a CSRF failure. Success sets
     * pauseAcknowledged; failure makes the main thread clear pauseRequested and show an error,
     * both only while the same request is active.
     */
    static void pause(TimesApp app) {
        if (!app.busy || app.activeRequestId.isEmpty() || app.pauseRequested) return;
        String requestId = app.activeRequestId; app.pauseRequested = true;
        app.stage = "در حال توقف درخواست…"; app.changed();
        app.controls.execute(() -> { try {
            JSONObject payload = new JSONObject().put("action", "chat_pause")
                .put("request_id", requestId).put("csrf", app.state.optString("csrf"));
            try { app.requestAt("/api.php", payload, null); }
            catch (Exception first) {
                if (!TimesApp.csrfFailure(first)) throw first;
                payload.put("csrf", app.request(null, null).optString("csrf"));
                app.requestAt("/api.php", payload, null);
            }
            if (requestId.equals(app.activeRequestId)) app.pauseAcknowledged = true;
        } catch (Exception failure) {
            app.main.post(() -> { if (requestId.equals(app.activeRequestId)) {
                app.pauseRequested = false; app.error = "توقف تأیید نشد: " + app.message(failure); app.changed(); }});
        } });
    }
}
