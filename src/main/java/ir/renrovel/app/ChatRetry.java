/*
 * Detects whether a new send repeats the conversation's last message exactly when that message is
 * a user message marked as failed, so the caller can reuse it instead of adding a duplicate.
 */
package ir.renrovel.app;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Matches only the final message, not earlier ones. Attachment ids are compared as JSON text, and
 * a missing file_ids counts as "[]", so an empty ids array still matches. A missing manual_tools
 * object never matches, and all four tool flags must be equal.
 */
final class ChatRetry{	static JSONObject find(JSONObject conversation,String text,JSONArray ids,long reply,boolean web,boolean image,boolean analysis,boolean deep){JSONArray messages=conversation.optJSONArray("messages");if(messages==null||messages.length()==0)return null;JSONObject last=messages.optJSONObject(messages.length()-1);if(last==null||!"user".equals(last.optString("role"))||!last.optBoolean("failed")||!text.equals(last.optString("text"))||last.optLong("reply_to")!=reply)return null;JSONArray a=last.optJSONArray("file_ids");String old=a==null?"[]":a.toString();if(!old.equals(ids.toString()))return null;JSONObject flags=last.optJSONObject("manual_tools");return flags!=null&&flags.optBoolean("web")==web&&flags.optBoolean("image")==image&&flags.optBoolean("analysis")==analysis&&flags.optBoolean("deep")==deep?last:null;}}
