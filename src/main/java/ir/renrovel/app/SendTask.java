/*
 * Holds every argument of one ChatFlow.sendRequest call, captured by send, so the work can run
 * later as a TimesApp.Task; run passes them back unchanged and returns sendRequest's result,
 * either the completed response or the paused marker.
 */
package ir.renrovel.app;

import org.json.JSONObject;

/** Background task that runs one chat send through {@link ChatFlow#sendRequest}. */
public final class SendTask implements TimesApp.Task {
    public final TimesApp app;
    public final JSONObject conversation;
    public final JSONObject userMessage;
    public final boolean web;
    public final boolean image;
    public final boolean analysis;
    public final boolean deep;
    public final long replyTo;
    public final JSONObject clarification;
    public final String workbench;
    public final String partial;
    public final String text;
    public final String requestId;
    public final boolean resume;
    /**
     * The conversation's paused_request object, set only for a resume; sendRequest reads its
     * partial_message_id to replace the earlier partial reply.
     */
    public final JSONObject retained;
    /**
     * The conversation current when send began; sendRequest compares it with app.conversation
     * before restoring a failed message to the draft.
     */
    public final long conversationId;

    public SendTask(TimesApp app, JSONObject conversation, JSONObject userMessage, boolean web, boolean image, boolean analysis, boolean deep, long replyTo, JSONObject clarification, String workbench, String partial, String text, String requestId, boolean resume, JSONObject retained, long conversationId) {
        this.app = app;
        this.conversation = conversation;
        this.userMessage = userMessage;
        this.web = web;
        this.image = image;
        this.analysis = analysis;
        this.deep = deep;
        this.replyTo = replyTo;
        this.clarification = clarification;
        this.workbench = workbench;
        this.partial = partial;
        this.text = text;
        this.requestId = requestId;
        this.resume = resume;
        this.retained = retained;
        this.conversationId = conversationId;
    }

    @Override
    public final JSONObject run() throws Exception {
        return ChatFlow.sendRequest(app, conversation, userMessage, web, image, analysis, deep, replyTo, clarification, workbench, partial, text, requestId, resume, retained, conversationId);
    }
}
