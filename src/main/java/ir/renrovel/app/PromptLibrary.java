/*
 * Builds the prompt-library dialogs: a landing panel with two tiles, a searchable and paged list
 * of catalog prompts, an editor that fills a prompt's fields into a live preview, and a list of
 * saved prompts. Each panel records the account id and account epoch it was built for. onState
 * closes a recorded panel once either value changes or the prompt_bank_access feature is lost, and
 * actions recheck the same pair through permitted before they act. Favorites and saved prompts
 * live in the workspace arrays prompt_favorites and saved_prompts, and saveLocal persists them
 * after a change. Text the user picks reaches the chat draft through use.
 */
package ir.renrovel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PromptLibrary {
 // Account id and account epoch each open panel was built for.
 private static final java.util.WeakHashMap<Dialog,long[]> owners=new java.util.WeakHashMap<>();
 /**
  * Reads a.activePanel after WorkspaceUi.panel returns and keys it with the current uid and epoch.
  * Weak keys let a dismissed dialog be collected without an explicit remove.
  */
 static LinearLayout panel(MainActivity a,String t){ LinearLayout c=WorkspaceUi.panel(a,t,false); owners.put(a.activePanel,new long[]{uid(a),a.app.accountEpoch}); return c; }
 /**
  * Panels that were not opened through panel have no entry and are left alone. A recorded panel
  * closes on an account switch, an epoch bump or a revoked feature.
  */
 static void onState(MainActivity a){ Dialog d=a.activePanel; long[] v=owners.get(d); if(v!=null&&(uid(a)!=v[0]||a.app.accountEpoch!=v[1]||!a.app.feature("prompt_bank_access"))){ d.dismiss(); owners.remove(d);} }
 /**
  * Returns 0 when nobody is signed in, and also when the user object has no numeric id, because
  * optLong falls back to 0.
  */
 static long uid(MainActivity a){ return a.app.user()==null?0L:a.app.user().optLong("id"); }
 /**
  * Fails when expected is 0 or less, so a value captured while logged out can never pass. It also
  * fails once the activity is destroyed; every failure shows the same toast.
  */
 static boolean owner(MainActivity a,long expected,long epoch){ if(uid(a)!=expected||expected<=0||a.app.accountEpoch!=epoch||a.isDestroyed()){a.toast("حساب تغییر کرده است؛ کتابخانه را دوباره باز کنید."); return false;} return true; }
 /**
  * The account check runs first, so an account mismatch shows its own message before the feature
  * flag is consulted.
  */
 static boolean permitted(MainActivity a,long expected,long epoch){ if(!owner(a,expected,epoch)) return false; if(!a.app.feature("prompt_bank_access")){a.toast("دسترسی کتابخانه برای این حساب بسته است."); return false;} return true; }
 /**
  * Both the whole card and its inner button run the same open action.
  */
 static void tile(MainActivity a,LinearLayout host,String title,String subtitle,int[] colors,String tag,Runnable open){
  LinearLayout card=a.col(); card.setTag(tag); a.pad(card,20,20);
  GradientDrawable background=new GradientDrawable(GradientDrawable.Orientation.TL_BR,colors);
  background.setCornerRadius(a.dp(23f)); background.setStroke(a.dp(1f),0x75FFFFFF); card.setBackground(background); card.setElevation(a.dp(5f));
  a.add(card,a.text("✦",26,0xFFF5DF9B)); a.gap(card,6); TextView tv=a.bold(title,23); tv.setTextColor(Color.WHITE); a.add(card,tv); a.gap(card,8);
  a.add(card,a.text(subtitle,13,0xFFEDF3FF)); a.gap(card,16); TextView button=a.button("ورود به "+title,false,open); button.setTextColor(Color.WHITE); button.setBackground(a.shape(0x32FFFFFF,14,0x66FFFFFF)); a.add(card,button);
  card.setOnClickListener(v->open.run()); card.setContentDescription(title+"، "+subtitle); a.add(host,card); a.gap(host,18);
 }
 static void open(MainActivity a){
  // Busy returns silently, while a signed-out user gets a toast. The landing panel itself does not
  // check the feature flag; only the work tile does, through work.
  if(a.app.busy) return; if(uid(a)==0){a.toast("ابتدا وارد حساب شوید."); return;}
  LinearLayout c=panel(a,"کتابخانهٔ پرامپت"); tile(a,c,"آتلیهٔ من","عکس‌های خلاق با حفظ چهره و استایل؛ از پرتره تا قاب‌های سینمایی و فانتزی",new int[]{0xFF9C70F0,0xFF6D38B5,0xFF251047},"studio-library-card",()->a.photoStudio.open());
  tile(a,c,"پرامپت‌های کاری","برای نوشتن، یادگیری، پژوهش، کسب‌وکار و برنامه‌نویسی",new int[]{0xFF4DBEEF,0xFF2462D7,0xFF112E76},"work-library-card",()->work(a)); }
 /**
  * Captures id and epoch before the asynchronous catalog load and checks them again in the
  * callback, so a catalog fetched for one account is never shown after a switch.
  */
 static void work(MainActivity a){ if(a.app.busy) return; long id=uid(a),epoch=a.app.accountEpoch; if(!permitted(a,id,epoch)) return; a.app.execute("در حال دریافت پرامپت‌های کاری…",a.app::loadPromptCatalog,catalog->{ if(permitted(a,id,epoch)) list(a,catalog,false,()->open(a)); }); }
 /**
  * Wraps previous_prompts under a prompts key so list can read it like a catalog. If the put fails
  * the object stays empty and the list shows no prompts.
  */
 static void personal(MainActivity a,JSONObject catalog,Runnable back){ JSONObject data=new JSONObject(); try{data.put("prompts",LibraryData.rows(catalog,"previous_prompts"));}catch(Exception ignored){} list(a,data,true,back); }
 static void list(MainActivity a,JSONObject catalog,boolean image,Runnable back){
  long id=uid(a),epoch=a.app.accountEpoch; if(!permitted(a,id,epoch)) return; LinearLayout c=panel(a,image?"ادیت عکس":"پرامپت‌های کاری"); a.add(c,a.button("بازگشت",false,back)); a.gap(c,12);
  a.add(c,a.button("ذخیره‌شده‌ها",false,()->saved(a,image,()->list(a,catalog,image,back)))); a.gap(c,10);
  EditText search=a.field("جست‌وجو در پرامپت‌ها…",false); a.add(c,search); a.gap(c,10);
  // names and ids are parallel lists. Index 0 pairs the all-categories label with an empty id,
  // which the filter treats as no category.
  ArrayList<String> names=new ArrayList<>(); ArrayList<String> ids=new ArrayList<>(); names.add("همهٔ دسته‌ها"); ids.add("");
  JSONArray categories=LibraryData.rows(catalog,"categories");
  // Null entries and the my-photo-edit category are skipped, so they never appear in the spinner.
  for(int i=0;i<categories.length();i++){ JSONObject category=categories.optJSONObject(i); if(category!=null&&!"my-photo-edit".equals(category.optString("id"))){names.add(category.optString("name_fa")); ids.add(category.optString("id"));}}
  // The spinner is only shown for work prompts. In image mode render passes an empty category id
  // instead of reading it.
  Spinner spinner=new Spinner(a); spinner.setAdapter(new ArrayAdapter<>(a.dialogContext(),android.R.layout.simple_spinner_dropdown_item,names)); if(!image) a.add(c,spinner);
  Switch favoritesOnly=new Switch(a); favoritesOnly.setText("فقط علاقه‌مندی‌ها"); favoritesOnly.setTypeface(a.font); favoritesOnly.setTextColor(a.ink); a.add(c,favoritesOnly); a.gap(c,12);
  // page and render sit in one-element arrays so the lambdas can change the page and render can be
  // handed to pager as its own callback.
  LinearLayout cards=a.col(); a.add(c,cards); final int[] page={0}; final Runnable[] render=new Runnable[1];
  // Rebuilds every card from scratch on each call. Math.max turns a spinner position of -1 into
  // the all-categories entry. The favorites-only filter runs after LibraryData.filter, so the
  // count reflects it too.
  render[0]=()->{ cards.removeAllViews(); if(!owner(a,id,epoch)) return; JSONArray rows=LibraryData.filter(LibraryData.rows(catalog,"prompts"),image?"":ids.get(Math.max(0,spinner.getSelectedItemPosition())),search.getText().toString(),!image); if(favoritesOnly.isChecked()){JSONArray kept=new JSONArray(); for(int i=0;i<rows.length();i++) if(isFavorite(a,rows.optJSONObject(i).optString("id")))kept.put(rows.optJSONObject(i)); rows=kept;}
   // The count shows every matching row, not just the current page.
   JSONArray shown=LibraryData.page(rows,page[0]); a.add(cards,a.text(rows.length()+" پرامپت",12,a.muted));
   // A prompt without text is locked: tapping it closes the panel and opens the plans screen
   // instead of the editor. The editor's back action rebuilds this list from the same catalog.
   for(int i=0;i<shown.length();i++){ JSONObject prompt=shown.optJSONObject(i); LinearLayout card=a.card(); a.add(card,a.bold(LibraryData.title(prompt),16)); a.add(card,a.text(LibraryData.description(prompt),12,a.muted)); a.gap(card,8); boolean ready=LibraryData.hasText(prompt); a.add(card,a.button(ready?"انتخاب پرامپت":"قفل · دسترسی به ChatGPT6",false,()->{ if(!permitted(a,id,epoch)) return; if(LibraryData.hasText(prompt)) editor(a,prompt,()->list(a,catalog,image,back)); else {a.activePanel.dismiss(); DistributionPolicy.openPlans(a);}})); a.add(cards,card); a.gap(cards,10);}
   if(rows.length()==0) a.add(cards,a.text("پرامپتی پیدا نشد.",14,a.muted)); pager(a,cards,page,rows.length(),render[0]);};
  // Every filter change resets page to 0, so a narrower result never leaves the view on a page
  // past its end.
  search.addTextChangedListener(a.watcher(()->{page[0]=0;render[0].run();}));
  favoritesOnly.setOnCheckedChangeListener((button,checked)->{page[0]=0;render[0].run();});
  spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?> parent,View selected,int position,long rowId){page[0]=0;render[0].run();} public void onNothingSelected(android.widget.AdapterView<?> parent){}});
  render[0].run();
 }
 /**
  * Page count is the ceiling of total over PAGE, at least 1. With PAGE 10 and 25 rows, (25+9)/10
  * gives 3, and 0 rows still gives 1. Previous and next buttons appear only where a neighbouring
  * page exists.
  */
 static void pager(MainActivity a,LinearLayout host,int[] page,int total,Runnable render){ int pages=Math.max(1,(total+LibraryData.PAGE-1)/LibraryData.PAGE); a.gap(host,12); a.add(host,a.center(a.text("صفحهٔ "+(page[0]+1)+" از "+pages,12,a.muted))); if(page[0]>0)a.add(host,a.button("صفحهٔ قبل",false,()->{page[0]--;render.run();})); if(page[0]+1<pages)a.add(host,a.button("صفحهٔ بعد",false,()->{page[0]++;render.run();}));}
 /**
  * Linear scan of a plain array of prompt id strings.
  */
 static boolean isFavorite(MainActivity a,String promptId){ JSONArray rows=a.app.workspaceArray("prompt_favorites"); for(int i=0;i<rows.length();i++) if(promptId.equals(rows.optString(i))) return true; return false; }
 /**
  * Toggles the id: it copies every other id, then appends this one only if it was absent. Any
  * duplicate copies of the id are dropped either way, so ["a","b","a"] toggled with "a" becomes
  * ["b"].
  */
 static void favorite(MainActivity a,String promptId){ try{JSONArray old=a.app.workspaceArray("prompt_favorites"); JSONArray next=new JSONArray(); boolean wasSaved=isFavorite(a,promptId); for(int i=0;i<old.length();i++) if(!promptId.equals(old.optString(i))) next.put(old.optString(i)); if(!wasSaved) next.put(promptId); a.app.workspace.put("prompt_favorites",next); a.app.saveLocal();}catch(Exception error){a.toast("ذخیره انجام نشد.");}}
 /**
  * The preview starts with raw prompt_fa until the first refresh. value reads every field again
  * and asks LibraryData.prepare for the chosen language. The favorite button gets a no-op action
  * first, so its real listener can update its own label. Saving is refused at 100 prompts, and the
  * stored photo flag decides which saved list shows the entry.
  */
 static void editor(MainActivity a,JSONObject prompt,Runnable back){ long id=uid(a),epoch=a.app.accountEpoch; if(!permitted(a,id,epoch)||!LibraryData.hasText(prompt))return; LinearLayout c=panel(a,LibraryData.title(prompt)); a.add(c,a.button("بازگشت",false,back)); a.gap(c,12); a.add(c,a.text(LibraryData.description(prompt),13,a.muted)); Switch english=new Switch(a); english.setText("پرامپت انگلیسی"); english.setTypeface(a.font); english.setTextColor(a.ink); a.add(c,english); JSONArray defs=LibraryData.rows(prompt,"fields"); ArrayList<EditText> fields=new ArrayList<>(); TextView preview=a.text(prompt.optString("prompt_fa"),13,a.ink); preview.setTextIsSelectable(true); for(int i=0;i<defs.length();i++){JSONObject def=defs.optJSONObject(i); a.gap(c,12); a.add(c,a.text(def.optString("fa"),12,a.muted)); EditText field=a.field(def.optString("placeholder_fa"),false); field.setSingleLine(false); field.setMaxLines(4); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1500)}); a.add(c,field); fields.add(field);} java.util.function.Supplier<String> value=()->{ArrayList<String> values=new ArrayList<>(); for(EditText field:fields)values.add(field.getText().toString()); return LibraryData.prepare(prompt,english.isChecked()?"en":"fa",values);}; Runnable refresh=()->{preview.setText(value.get()); preview.setTextDirection(english.isChecked()?View.TEXT_DIRECTION_LTR:View.TEXT_DIRECTION_RTL);}; english.setOnCheckedChangeListener((button,checked)->refresh.run()); for(EditText field:fields)field.addTextChangedListener(a.watcher(refresh)); a.gap(c,14); a.add(c,a.button("استفاده در گفتگو",true,()->{ if(permitted(a,id,epoch))use(a,value.get(),LibraryData.photoPrompt(prompt));})); a.gap(c,8); a.add(c,a.button("کپی پرامپت",false,()->{ if(permitted(a,id,epoch))ChatTools.copy(a,value.get());})); a.gap(c,8); TextView favoriteButton=a.button(isFavorite(a,prompt.optString("id"))?"حذف از علاقه‌مندی‌ها":"افزودن به علاقه‌مندی‌ها",false,()->{}); favoriteButton.setOnClickListener(v->{if(!permitted(a,id,epoch))return; favorite(a,prompt.optString("id")); favoriteButton.setText(isFavorite(a,prompt.optString("id"))?"حذف از علاقه‌مندی‌ها":"افزودن به علاقه‌مندی‌ها");}); a.add(c,favoriteButton); a.gap(c,8); a.add(c,a.button("ذخیرهٔ پرامپت",false,()->{ if(!permitted(a,id,epoch)||a.app.busy)return; EditText name=a.field("نام پرامپت",false); name.setText(LibraryData.title(prompt)); new AlertDialog.Builder(a.dialogContext()).setTitle("ذخیرهٔ پرامپت").setView(name).setPositiveButton("ذخیره",(dialog,result)->{if(!permitted(a,id,epoch))return; try{if(a.app.workspaceArray("saved_prompts").length()>=100){a.toast("حداکثر ۱۰۰ پرامپت ذخیره می‌شود.");return;} a.app.addWorkspace("saved_prompts",new JSONObject().put("id",UUID.randomUUID().toString()).put("source_id",prompt.optString("id")).put("title",name.getText().toString().trim()).put("text",value.get()).put("photo",LibraryData.photoPrompt(prompt))); a.app.saveLocal(); a.toast("ذخیره شد.");}catch(Exception error){a.toast("ذخیره انجام نشد.");}}).setNegativeButton("انصراف",null).show();})); a.gap(c,16); a.add(c,preview);}
 /**
  * capture runs first, so the composer's current text is in the draft before the merge. A merged
  * result over 12000 characters leaves the draft unchanged. Photo prompts switch the app to image
  * mode, then the chat tab is rendered and the composer is focused.
  */
 static void use(MainActivity a,String value,boolean photo){ if(a.app.busy)return; a.capture(); String merged=LibraryData.mergedDraft(a.app.draft,value); if (merged.length()>12000){a.toast("متن فعلی را کوتاه‌تر کنید."); return;} a.app.draft=merged; if(photo)a.app.image=true; if(a.activePanel!=null)a.activePanel.dismiss(); a.tab=0; a.render(); if(a.composer!=null)a.composer.requestFocus(); }
 /**
  * Lists only items whose photo flag matches the caller's mode. Editing writes the new text into
  * the item and calls saveLocal. Deleting removes the item by id and reopens this list so it is
  * rebuilt without it.
  */
 static void saved(MainActivity a,boolean photo,Runnable back){ long id=uid(a),epoch=a.app.accountEpoch; if(!permitted(a,id,epoch))return; LinearLayout c=panel(a,"ذخیره‌شده‌ها"); a.add(c,a.button("بازگشت",false,back)); JSONArray list=a.app.workspaceArray("saved_prompts"); int shown=0; for(int i=0;i<list.length();i++){JSONObject item=list.optJSONObject(i); if(item==null||item.optBoolean("photo")!=photo)continue; shown++; a.gap(c,12); LinearLayout card=a.card(); a.add(card,a.bold(item.optString("title"),16)); a.add(card,a.button("باز کردن",false,()->{ if(!permitted(a,id,epoch))return; LinearLayout panel=panel(a,item.optString("title")); EditText text=a.field("متن پرامپت",false); text.setSingleLine(false); text.setMinLines(5); text.setText(item.optString("text")); a.add(panel,text); a.gap(panel,12); a.add(panel,a.button("استفاده در گفتگو",true,()->{ if(permitted(a,id,epoch))use(a,text.getText().toString(),photo);})); a.gap(panel,8); a.add(panel,a.button("کپی",false,()->{ if(permitted(a,id,epoch))ChatTools.copy(a,text.getText().toString());})); a.gap(panel,8); a.add(panel,a.button("ذخیرهٔ ویرایش",false,()->{ if(!permitted(a,id,epoch)||a.app.busy)return; try{item.put("text",text.getText().toString()); a.app.saveLocal(); a.toast("ذخیره شد.");}catch(Exception error){a.toast("ذخیره انجام نشد.");} })); a.gap(panel,8); a.add(panel,a.button("حذف",false,()->{ if(!permitted(a,id,epoch)||a.app.busy)return; new AlertDialog.Builder(a.dialogContext()).setTitle("پرامپت حذف شود؟").setPositiveButton("حذف",(d,w)->{if(!permitted(a,id,epoch))return; try{a.app.removeWorkspace("saved_prompts",item.optString("id")); saved(a,photo,back);}catch(Exception error){a.toast("حذف انجام نشد.");}}).setNegativeButton("انصراف",null).show();})); a.gap(panel,12); a.add(panel,a.button("بازگشت",false,()->saved(a,photo,back))); }));
  // shown counts only the matching items, so an account holding only prompts of the other mode
  // still gets the empty message.
  a.add(c,card);} if(shown==0){a.gap(c,20); a.add(c,a.text("هنوز پرامپتی ذخیره نشده است.",14,a.muted));} }
}
