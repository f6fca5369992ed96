/*
 * Drives the clarification round trip for a chat reply. The server packet becomes a reply text,
 * and attach stores its questions on the assistant message with status "waiting". add and draw
 * render up to three questions with choices, and every edit is saved straight into that stored
 * state. submit sends the answers and stores the prepared reply in workspace under
 * clarification_next208. On the next send, pending hands it back only if it still matches, and
 * complete marks the source message "submitted" and clears the workspace entry.
 */
package ir.renrovel.app;

import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns null for admin test runs and for a blank clarification, so no reply is built. The reply
 * text prefers the packet's "text" and falls back to data's clarification. clarification_only208
 * is true only when the packet holds at least one question. For example, two questions give true,
 * and an empty array gives false.
 */
final class ClarificationUi{	static JSONObject result(JSONObject planned,JSONObject data)throws JSONException{if(planned.optBoolean("admin_test_only")||data.optString("clarification").trim().isEmpty())return null;JSONObject server=planned.optJSONObject("clarification208");JSONObject out=new JSONObject().put("ok",true).put("request_id",planned.optString("request_id")).put("message",new JSONObject().put("text",server==null?data.optString("clarification"):server.optString("text",data.optString("clarification"))));if(server!=null)out.put("clarification208",server).put("clarification_only208",server.optJSONArray("questions")!=null&&server.optJSONArray("questions").length()>0);return out;}

/**
 * The packet is taken from the result first, then from the job. Form state is attached only when
 * it has questions, and it starts with empty answers, empty selected choices and status "waiting".
 * clarification_only208 is always written, and it is false when the result lacks it.
 */
static void attach(JSONObject assistantMessage,JSONObject result,JSONObject job,long originMessageId)throws JSONException{JSONObject packet=result.optJSONObject("clarification208");if(packet==null)packet=job.optJSONObject("clarification208");if(packet!=null&&packet.optJSONArray("questions")!=null&&packet.optJSONArray("questions").length()>0)assistantMessage.put("clarification208",new JSONObject().put("packet",packet).put("answers",new JSONObject()).put("selected_choices211",new JSONObject()).put("status","waiting").put("origin_user_message_id",originMessageId));assistantMessage.put("clarification_only208",result.optBoolean("clarification_only208"));}

/**
 * With attachments present, it returns null but keeps the stored reply. Otherwise the reply is
 * used only when owner, conversation and display text all match the current user, conversation and
 * typed text. Any mismatch, or having no user, discards it so it cannot attach to a later send.
 */
static JSONObject pending(TimesApp app,String text,boolean attachments){JSONObject next=app.workspace.optJSONObject("clarification_next208");if(next==null||attachments)return null;if(app.user()!=null&&next.optLong("owner")==app.user().optLong("id")&&next.optLong("conversation_id")==app.conversation&&text.equals(next.optString("display_text212")))return next;app.workspace.remove("clarification_next208");return null;}

/**
 * Marking the source message "submitted" makes draw show the short notice instead of the form on
 * its next render.
 */
static void complete(TimesApp app,JSONObject iteration,JSONObject next)throws JSONException{JSONObject source=app.message(iteration,next.optLong("source_message_id"));if(source!=null&&source.optJSONObject("clarification208")!=null)source.getJSONObject("clarification208").put("status","submitted");app.workspace.remove("clarification_next208");}

/**
 * The box is tagged "clarification-form" so it can be found again, and draw then fills it and
 * later rebuilds it in place.
 */
static void add(MainActivity a,LinearLayout targetMessage,JSONObject message){final JSONObject clarification=message.optJSONObject("clarification208");if(clarification==null)return;LinearLayout box=a.col();box.setTag("clarification-form");a.add(targetMessage,box);draw(a,box,message,clarification);}

/**
 * Rebuilds the whole box on every call. The answers and selected maps are created if missing,
 * since the listeners below write into them. At most three questions and four choices per question
 * are shown, and answers are limited to 300 characters. Typing clears the question's selected
 * choice index. A choice button first sets the text, which fires that watcher and removes the
 * index, and only then stores the index, so the order matters. With exactly one question, a choice
 * submits at once. Simple mode hides the choices, and all controls are disabled while the app is
 * busy.
 */
static void draw(MainActivity a,LinearLayout box,JSONObject message,JSONObject clarification){box.removeAllViews();if("submitted".equals(clarification.optString("status"))){a.add(box,a.text("پاسخ‌های تکمیلی ارسال شد.",12,a.muted));return;}JSONObject packet=clarification.optJSONObject("packet");JSONArray questions=packet==null?null:packet.optJSONArray("questions");if(questions==null)return;try{if(clarification.optJSONObject("answers")==null)clarification.put("answers",new JSONObject());if(clarification.optJSONObject("selected_choices211")==null)clarification.put("selected_choices211",new JSONObject());}catch(JSONException ignored){return;}final JSONObject answers=clarification.optJSONObject("answers");final JSONObject selected=clarification.optJSONObject("selected_choices211");final boolean simple=a.prefs.getBoolean("clarification_simple208",false);a.add(box,a.bold("برای ادامه مشخص کنید",16));a.add(box,a.button(simple?"نمایش گزینه‌ها":"نمایش ساده",false,()->{a.prefs.edit().putBoolean("clarification_simple208",!simple).apply();RefreshUi.preserveScroll(box,()->draw(a,box,message,clarification));}));for(int i=0;i<Math.min(3,questions.length());i++){JSONObject q=questions.optJSONObject(i);if(q==null)continue;final String id=q.optString("id");a.gap(box,12);if(!q.optString("goal").isEmpty())a.add(box,a.text(q.optString("goal"),11,a.muted));a.add(box,a.bold(q.optString("question"),14));EditText answer=a.field("پاسخ خود را بنویسید",false);answer.setSingleLine(false);answer.setMinLines(2);answer.setMaxLines(5);answer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});answer.setText(answers.optString(id));answer.setEnabled(!a.app.busy);answer.addTextChangedListener(a.watcher(()->{try{answers.put(id,answer.getText().toString());selected.remove(id);a.app.saveLocal();}catch(JSONException ignored){}}));JSONArray choices=q.optJSONArray("choices");if(!simple&&choices!=null)for(int c=0;c<Math.min(4,choices.length());c++){String choice=choices.optString(c);int choiceIndex=c;TextView option=a.button(choice,choice.equals(answers.optString(id)),()->{if(a.app.busy)return;answer.setText(choice);try{selected.put(id,choiceIndex);a.app.saveLocal();}catch(JSONException ignored){}if(questions.length()==1)submit(a,message,clarification);else RefreshUi.preserveScroll(box,()->draw(a,box,message,clarification));});option.setEnabled(!a.app.busy);a.gap(box,5);a.add(box,option);}a.gap(box,6);a.add(box,a.text("پاسخ دلخواه",12,a.muted));a.add(box,answer);}a.gap(box,12);TextView continueButton=a.button("ادامه",true,()->submit(a,message,clarification));continueButton.setTag("clarification-continue");continueButton.setEnabled(!a.app.busy);a.add(box,continueButton);}

/**
 * Every shown question needs a nonblank answer. User, account epoch and conversation are
 * captured before the request, and a response arriving after any of them changed is dropped. The
 * stored reply carries owner, conversation and source id so pending can match the next send.
 */
static void submit(MainActivity a,JSONObject message,JSONObject clarification){if(a.app.busy||a.app.user()==null)return;JSONObject packet=clarification.optJSONObject("packet");JSONObject answers=clarification.optJSONObject("answers");JSONArray questions=packet==null?null:packet.optJSONArray("questions");if(questions==null)return;for(int i=0;i<Math.min(3,questions.length());i++)if(answers==null||answers.optString(questions.optJSONObject(i).optString("id")).trim().isEmpty()){a.toast("لطفاً به سؤال‌های ضروری پاسخ بدهید.");return;}a.capture();long user=a.app.user().optLong("id");long epoch=a.app.accountEpoch;long threadId=a.app.conversation;a.app.execute("در حال آماده‌سازی ادامه…",()->a.app.post(a.j("action","clarification_prepare208","ticket",packet.optString("ticket"),"answers",answers,"selected_choices211",clarification.optJSONObject("selected_choices211"))),response->{if(a.app.accountEpoch!=epoch||a.app.user()==null||a.app.user().optLong("id")!=user||a.app.conversation!=threadId)return;if(!response.optBoolean("ok")||response.optJSONObject("response")==null||response.optString("text").isEmpty()){a.app.error="دوباره تلاش کنید.";return;}try{response.put("owner",user).put("conversation_id",threadId).put("source_message_id",message.optLong("id"));a.app.workspace.put("clarification_next208",response);a.app.draft=response.optString("display_text212","پاسخ‌های تکمیلی ثبت شد.");a.app.replyTo=message.optLong("id");a.hideKeyboard();a.followLatest=true;a.app.send();}catch(JSONException e){a.app.error="دوباره تلاش کنید.";}});}}
