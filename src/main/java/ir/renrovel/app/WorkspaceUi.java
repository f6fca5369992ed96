/*
 * Builds the app's dialog screens: a navigation drawer, a shared titled-panel frame, and the
 * project, assistant, knowledge, file, settings, access and usage panels that open from them.
 * Every panel goes through panel() or navigation(), which store the dialog in a.activePanel, so
 * opening one first dismisses whatever panel is showing. List panels read JSON arrays from a.app.
 * Their create, rename and delete buttons go through edit() and remove(), which change the
 * workspace data and then run a callback that reopens the list so it shows the change. Many
 * actions check a.app.busy first and do nothing, or show a toast, while it is set.
 */
package ir.renrovel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers that take the activity as their first argument and keep no state of
 * their own; shared state lives on MainActivity and its app object.
 */
final class WorkspaceUi {
    static LinearLayout panel(MainActivity a, String title, boolean side) {
        // Only one panel is tracked at a time: an open one is dismissed before the new dialog
        // replaces it in a.activePanel.
        if (a.activePanel!=null) a.activePanel.dismiss();
        Dialog d=new Dialog(a.dialogContext()); a.activePanel=d;
        // Side panels, which are pinned to the top right, get corner radius 0; centred panels get
        // radius 22.
        LinearLayout root=a.col(); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackground(a.shape(a.surface,side?0:22,0)); a.pad(root,18,18);
        // The decorative dots are laid out left to right even inside the right-to-left root, and
        // they and their children are hidden from accessibility services.
        LinearLayout head=a.row(); LinearLayout dots=a.row(); dots.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); dots.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        int[] colors={0xffff6058,0xffffbd2e,0xff28c840}; for(int color:colors){View dot=new View(a); dot.setBackground(a.shape(color,4,0)); LinearLayout.LayoutParams lp=a.lp(8,8); lp.rightMargin=a.dp(5); dots.addView(dot,lp);} dots.setTag("window-dots");
        head.addView(dots,a.lp(ViewGroup.LayoutParams.WRAP_CONTENT,24));
        // Zero width with weight 1 gives the title whatever space the dots and close button leave;
        // a longer title is cut to one line with an ellipsis.
        TextView heading=a.bold(title,19); heading.setMaxLines(1); heading.setEllipsize(TextUtils.TruncateAt.END); a.pad(heading,8,0); head.addView(heading,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        head.addView(a.icon("close","بستن "+title,d::dismiss),a.lp(44,44)); a.add(root,head); a.gap(root,12);
        // Height 0 with weight 1 lets the scroll view fill the height left under the header;
        // callers fill the returned column, which scrolls once it grows past that.
        ScrollView scroll=new ScrollView(a); LinearLayout content=a.col(); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // The window is set up after show(). The transparent background lets the root's own
        // rounded drawable define the visible corners.
        d.setContentView(root); d.show(); Window w=d.getWindow(); if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the smaller of screen width minus a margin and a fixed cap. For example,
            // with widthPixels 1080, a.dp(24) returning 72 and a.dp(460) returning 1380, a centred
            // panel is min(1008, 1380) = 1008 pixels wide. Height is screen height less a.dp(64).
            w.setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels-a.dp(side?28:24),a.dp(side?360:460)),
                    a.getResources().getDisplayMetrics().heightPixels-a.dp(64));
            w.setGravity(side?Gravity.TOP|Gravity.RIGHT:Gravity.CENTER);} return content;
    }

    static void entry(MainActivity a, LinearLayout parent, String icon, String label, Runnable action) {
        LinearLayout row=a.row(); a.pad(row,8,8); row.addView(new Glyph(a,icon,a.muted),a.lp(23,23));
        TextView text=a.text(label,14,a.ink); a.pad(text,12,4); row.addView(text,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        row.setMinimumHeight(a.dp(48)); row.setContentDescription(label); row.setBackground(a.shape(a.surface,14,0));
        // Entries behind an account feature are gated by its access key.
        String required=label.equals("پروژه‌ها")?"projects":label.equals("دستیارها")?"assistants":label.equals("دانش من")?"knowledge"
                :label.equals("میز کار خروجی‌ها")?"outputs":label.equals("دریافت خروجی گفتگو")?"exports":label.equals("ارتباط")?"contacts":"";
        // The key is picked by exact label text, so renaming one of these labels drops its gating.
        // Any other label maps to an empty key and is never gated.
        if(!required.isEmpty()&&!a.app.allowed(required)) {
            // A blocked row stays in the list with its label marked and is passed to AccessUi.gate
            // with false.
            text.setText(label+" · غیرفعال");
            AccessUi.gate(row,false);
        }
        row.setOnClickListener(v->{
            // The key is checked again on every tap, so the current result of AccessUi.require
            // decides. A refused tap returns before anything is dismissed.
            if(!required.isEmpty()&&!AccessUi.require(a,required)) return;
            // The panel is dismissed before the action runs. An action that opens a new panel
            // therefore leaves that new dialog in a.activePanel, and it is not closed afterwards.
            if(a.activePanel!=null) a.activePanel.dismiss(); action.run();
        });
        a.add(parent,row); a.gap(parent,3);
    }

    static void newChat(MainActivity a, String projectId) {
        // Refused with a toast while a.app.busy is set, so the conversation is not switched
        // mid-reply.
        if(a.app.busy){a.toast("تا پایان پاسخ صبر کنید.");return;}
        // A failure to store the project id is ignored, and the new chat still starts; navigation
        // passes an empty id for a chat outside any project.
        try{a.app.workspace.put("current_project",projectId);}catch(Exception ignored){}
        a.app.saveLocal();
        // capture runs while the old conversation, draft and attachments are still in place. Only
        // after it do the switch to id 0, the cleared draft and attachments, the stopped speech
        // and tab 0 take effect, and render then redraws.
        a.capture();
        a.app.switchConversation(0L);a.app.draft="";a.app.attachments.clear();a.speech.stop();a.tab=0;a.render();}

    static void navigation(MainActivity a) {
        // Without a signed-in user no drawer is built; the screen is only re-rendered.
        if(a.app.user()==null){a.render();return;}
        if(a.activePanel!=null)a.activePanel.dismiss();a.hideKeyboard();
        Dialog d=new Dialog(a.dialogContext());a.activePanel=d;LinearLayout root=a.col();root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);root.setBackgroundColor(a.surface);a.pad(root,14,12);
        LinearLayout head=a.row();LinearLayout dots=a.row();dots.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);dots.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        int[] colors={0xffff6058,0xffffbd2e,0xff28c840};for(int color:colors){View dot=new View(a);dot.setBackground(a.shape(color,4,0));LinearLayout.LayoutParams lp=a.lp(8,8);lp.rightMargin=a.dp(5);dots.addView(dot,lp);}
        dots.setTag("window-dots");head.addView(dots,a.lp(ViewGroup.LayoutParams.WRAP_CONTENT,24));head.addView(a.bold("Nexora",21),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));head.addView(a.icon("close","بستن منو",d::dismiss),a.lp(48,48));a.add(root,head);
        // The entry's action passes an empty project id, so the chat it starts belongs to no
        // project.
        LinearLayout actions=a.row();actions.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);LinearLayout chatRtl=a.col();chatRtl.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);entry(a,chatRtl,"plus","گفتگوی جدید",()->newChat(a,""));actions.addView(chatRtl,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));a.add(root,actions);
        // links and actionsList are matched by index, so both must keep the same length and order.
        // The icon and the whole cell both dismiss the drawer before running the action. Access
        // checks for projects, assistants and knowledge happen inside those methods, not through
        // entry gating.
        LinearLayout shortcuts=a.row();String[][] links={{"folder","پروژه‌ها"},{"spark","دستیارها"},{"file","فایل‌ها"},{"book","دانش من"},{"prompts","کتابخانهٔ پرامپت"}};Runnable[] actionsList={()->projects(a),()->assistants(a),()->files(a),()->knowledge(a),a::promptLibrary};for(int i=0;i<links.length;i++){Runnable action=actionsList[i];LinearLayout cell=a.col();cell.setGravity(Gravity.CENTER);cell.addView(a.icon(links[i][0],links[i][1],()->{d.dismiss();action.run();}),a.lp(44,44));TextView tv=a.center(a.text(links[i][1],10,a.muted));tv.setMaxLines(1);cell.addView(tv);cell.setOnClickListener(v->{d.dismiss();action.run();});shortcuts.addView(cell,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));}a.add(root,shortcuts);
        // The search icon only focuses the field and asks the input method to show the keyboard;
        // filtering is driven by the text watcher.
        EditText search=a.field("جست‌وجوی گفتگوها…",false);LinearLayout historyBar=a.row();historyBar.addView(a.bold("گفتگوهای اخیر",14),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));historyBar.addView(a.icon("search","جست‌وجوی گفتگوهای اخیر",()->{search.requestFocus();((InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(search,InputMethodManager.SHOW_IMPLICIT);}),a.lp(44,44));a.add(root,historyBar);a.add(root,search);a.gap(root,8);
        // The list takes the height left (0 with weight 1) and shows the empty text when the
        // adapter has no rows. The adapter gets the drawer dialog d and is also kept in
        // a.historyAdapter.
        LinearLayout history=a.col();ListView list=new ListView(a);list.setContentDescription("فهرست قابل اسکرول گفتگوها");list.setDivider(null);list.setCacheColorHint(Color.TRANSPARENT);HistoryList adapter=new HistoryList(a,d);a.historyAdapter=adapter;list.setAdapter(adapter);history.addView(list,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));TextView empty=a.center(a.text("اولین گفتگویت را شروع کن.",13,a.muted));a.pad(empty,8,18);a.add(history,empty);list.setEmptyView(empty);root.addView(history,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // The empty text uses the first-chat prompt when the trimmed query is blank and the
        // no-match message otherwise, but the untrimmed query is what goes to filter. Each change
        // scrolls back to the top.
        search.addTextChangedListener(a.watcher(()->{String query=search.getText().toString();empty.setText(query.trim().isEmpty()?"اولین گفتگویت را شروع کن.":"گفتگویی پیدا نشد.");adapter.filter(query);list.setSelection(0);}));
        // The account area and its scroll view both start GONE, and the button toggles them
        // together, hiding the keyboard first when it opens while search has focus. Name and email
        // appear only for a user. The admin role adds a site admin entry, and the back-to-site
        // entry is left out when DistributionPolicy.bazaar() is true.
        LinearLayout account=a.col();account.setVisibility(View.GONE);ScrollView accountScroll=new ScrollView(a);accountScroll.setContentDescription("گزینه‌های حساب و تنظیمات");accountScroll.addView(account);a.add(root,a.button("حساب و تنظیمات  ⌄",false,()->{boolean open=account.getVisibility()!=View.VISIBLE;if(open&&search.hasFocus())((InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(),0);account.setVisibility(open?View.VISIBLE:View.GONE);accountScroll.setVisibility(open?View.VISIBLE:View.GONE);}));accountScroll.setVisibility(View.GONE);root.addView(accountScroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.min(a.dp(220),a.getResources().getDisplayMetrics().heightPixels/3)));JSONObject me=a.app.user();if(me!=null){a.add(account,a.bold(me.optString("name"),15));a.add(account,a.text(me.optString("email"),12,a.muted));}entry(a,account,"user","حساب کاربری",()->{a.tab=3;a.render();});entry(a,account,"settings","تنظیمات گفتگو",()->settings(a));entry(a,account,"plans","دسترسی به ChatGPT6",()->DistributionPolicy.openPlans(a));entry(a,account,"shield","دسترسی ها",()->access(a));entry(a,account,"chat","تیکت‌ها",()->TicketUi.open(a));entry(a,account,"download","به‌روزرسانی نرم‌افزار",()->UpdateUi.open(a));entry(a,account,"bell","اعلان‌ها",()->ChatTools.notifications(a));if("admin".equals(a.app.user().optString("role")))entry(a,account,"settings","پنل مدیریت سایت",()->a.external("https://nexora.example/#admin"));if(!DistributionPolicy.bazaar())entry(a,account,"web","بازگشت به سایت",()->a.external("https://nexora.example"));
        // On short windows hide the shortcut rows and shrink the account area to the space left.
        root.addOnLayoutChangeListener((layoutView,l,t,r,b,ol,ot,orr,ob)->{int h=b-t;if(h<=0)return;boolean compact=h<a.dp(520);actions.setVisibility(compact?View.GONE:View.VISIBLE);shortcuts.setVisibility(compact?View.GONE:View.VISIBLE);int othersHeight=root.getPaddingTop()+root.getPaddingBottom();for(int i=0;i<root.getChildCount();i++){View child=root.getChildAt(i);if(child==history||child==accountScroll||child.getVisibility()==View.GONE)continue;LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)child.getLayoutParams();othersHeight+=child.getMeasuredHeight()+lp.topMargin+lp.bottomMargin;}int shortAccountLimit=Math.min(a.dp(220),h/3);int available=Math.min(shortAccountLimit,Math.max(0,h-othersHeight-a.dp(96)));if(accountScroll.getLayoutParams().height!=available){LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)accountScroll.getLayoutParams();lp.height=available;accountScroll.setLayoutParams(lp);}});
        // The layout listener runs on every layout of root, including after
        // SOFT_INPUT_ADJUST_RESIZE shrinks the window. It adds root's padding and the heights and
        // margins of visible children other than history and accountScroll. The account height is
        // then capped at min(a.dp(220), h/3) and at what remains after a further a.dp(96). With h
        // 1000, others 600, a.dp(96) 288 and a.dp(220) 660, that is min(333, 112) = 112. It sets
        // params only when the height differs, because each set triggers another layout.
        d.setContentView(root);d.show();Window w=d.getWindow();if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);w.setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels-a.dp(24),a.dp(360)),ViewGroup.LayoutParams.MATCH_PARENT);w.setGravity(Gravity.RIGHT);w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}}

    /**
     * Three of these labels are in entry's gating table, so the contact, outputs-workspace and
     * export rows are gated by the contacts, outputs and exports keys; the other two rows are not
     * gated.
     */
    static void access(MainActivity a){LinearLayout c=panel(a,"دسترسی ها",false);entry(a,c,"shield","دسترسی‌های حساب",()->AccessUi.policy(a));entry(a,c,"bell","ارتباط",()->AccessUi.contact(a));entry(a,c,"clock","اطلاعات گفتگو و مصرف",()->usage(a));entry(a,c,"file","میز کار خروجی‌ها",()->OutputWorkspace.open(a));entry(a,c,"download","دریافت خروجی گفتگو",a::exportConversation);}

    /**
     * Toggling dark mode captures state, stores the flag under "dark", re-renders, and then calls
     * settings again so the panel is rebuilt after the change. panel() dismisses the old copy
     * first.
     */
    static void settings(MainActivity a){LinearLayout c=panel(a,"تنظیمات گفتگو",false);ChatTools.settings(a,c);a.gap(c,18);Switch dark=new Switch(a);dark.setText("حالت تاریک");dark.setTypeface(a.font);dark.setTextColor(a.ink);dark.setChecked(a.dark);dark.setOnCheckedChangeListener((v,on)->{a.capture();a.dark=on;a.prefs.edit().putBoolean("dark",on).apply();a.render();settings(a);});a.add(c,dark);a.gap(c,20);
        // The knowledge switch writes use_knowledge straight into the workspace and saves. An
        // exception is swallowed, and the switch keeps its new position.
        Switch knowledge=new Switch(a);knowledge.setText("استفاده از دانش من در گفتگو");knowledge.setTypeface(a.font);knowledge.setTextColor(a.ink);knowledge.setChecked(a.app.workspace.optBoolean("use_knowledge"));knowledge.setOnCheckedChangeListener((v,on)->{try{a.app.workspace.put("use_knowledge",on);a.app.saveLocal();}catch(Exception ignored){}});a.add(c,knowledge);a.gap(c,10);a.add(c,a.text("با فعال‌کردن این گزینه، یادداشت‌های دانش من همراه پیام برای پاسخ‌دادن ارسال می‌شوند.",13,a.muted));a.gap(c,18);a.add(c,a.button("مدیریت دانش من",false,()->knowledge(a)));a.gap(c,12);a.add(c,a.button("انتخاب دستیار",false,()->assistants(a)));a.gap(c,20);a.add(c,a.text("گفتگوها، پروژه‌ها، یادداشت‌ها و فایل‌های این اپ روی همین دستگاه رمزنگاری و نگهداری می‌شوند.",12,a.muted));}

    static void usage(MainActivity a) { usageContent(a,panel(a,"اطلاعات گفتگو و مصرف",false)); }
    /**
     * The column is cleared first so the refresh callback can redraw the same c in place. The
     * message count is 0 when the conversation has no messages array. Only orders whose status is
     * exactly "paid" are shown and counted; with none, a placeholder is shown. Refresh is ignored
     * while busy and hands RefreshUi.panel a callback that rebuilds this column.
     */
    static void usageContent(MainActivity a,LinearLayout c){c.removeAllViews();JSONObject cur=a.app.findConversation(a.app.conversation);a.add(c,a.bold(cur==null?"گفتگویی باز نیست":cur.optString("title"),18));if(cur!=null){JSONArray m=cur.optJSONArray("messages");a.add(c,a.text("تعداد پیام‌های این گفتگو: "+(m==null?0:m.length()),14,a.muted));}a.gap(c,20);a.add(c,a.bold("مصرف ثبت‌شدهٔ حساب",18));a.add(c,a.text("اعداد زیر از سفارش‌ها و سهمیه‌های حساب روی سرور دریافت می‌شوند.",12,a.muted));JSONArray orders=a.app.array("orders");int count=0;for(int i=0;i<orders.length();i++){JSONObject o=orders.optJSONObject(i);if(o==null||!"paid".equals(o.optString("status")))continue;count++;JSONObject p=o.optJSONObject("plan");LinearLayout card=a.card();a.add(card,a.bold(p==null?"بسته":p.optString("name"),16));a.add(card,a.text("توکن ورودی: "+o.optLong("used_input")+"\nتوکن خروجی: "+o.optLong("used_output")+"\nتصویر: "+o.optInt("used_images")+"  •  وب: "+o.optInt("used_search")+"\nاعتبار مصرف‌شده: "+a.money(o.optDouble("used_credit")),13,a.muted));a.gap(c,10);a.add(c,card);} if(count==0)a.add(c,a.text("هنوز بستهٔ خریداری‌شده‌ای ثبت نشده است.",14,a.muted));a.gap(c,16);a.add(c,a.button("تازه‌سازی مصرف حساب",false,()->{if(a.app.busy)return;RefreshUi.panel(a,c,()->usageContent(a,c));}));}

    static void projects(MainActivity a){
        // The access check runs before any panel is built, so a refusal opens nothing new.
        if(!AccessUi.require(a,"projects")) return;
        // Projects are edited with text false, so they carry only a title. Each loop item is a
        // fresh local, so every card's buttons act on their own project. Every callback reopens
        // this list.
        LinearLayout c=panel(a,"پروژه‌ها",false);a.add(c,a.text("گفتگوهای مرتبط را در یک پروژه روی دستگاهت جمع کن.",13,a.muted));a.gap(c,12);a.add(c,a.button("پروژهٔ جدید",true,()->edit(a,"پروژهٔ جدید",null,"projects",false,()->projects(a))));JSONArray arr=a.app.workspaceArray("projects");if(arr.length()==0){a.gap(c,18);a.add(c,a.text("هنوز پروژه‌ای نساخته‌ای.",14,a.muted));}for(int i=0;i<arr.length();i++){JSONObject it=arr.optJSONObject(i);a.gap(c,12);LinearLayout card=a.card();a.add(card,a.button(it.optString("title"),false,()->project(a,it)));a.gap(card,8);a.add(card,a.button("ویرایش نام",false,()->edit(a,"نام پروژه",it,"projects",false,()->projects(a))));a.gap(card,6);a.add(card,a.button("حذف پروژه",false,()->remove(a,"projects",it,()->projects(a))));a.add(c,card);}}

    static void project(MainActivity a,JSONObject p){
        if(!AccessUi.require(a,"projects")) return;
        // The attach button appears only when a conversation is open; it sets project_id, saves
        // and reopens this panel to list the change. Matching conversations are walked from the
        // last index down, so later entries come first. Tapping one is ignored while busy and
        // otherwise switches to it on tab 0.
        LinearLayout c=panel(a,p.optString("title"),false);a.add(c,a.button("زمینه و دستورهای پروژه",false,()->OutputWorkspace.projectContext(a,p)));a.gap(c,10);a.add(c,a.button("گفتگوی جدید در این پروژه",true,()->{a.activePanel.dismiss();newChat(a,p.optString("id"));}));a.gap(c,10);if(a.app.findConversation(a.app.conversation)!=null)a.add(c,a.button("افزودن گفتگوی باز به پروژه",false,()->{try{a.app.findConversation(a.app.conversation).put("project_id",p.getString("id"));a.app.saveLocal();project(a,p);}catch(Exception ignored){}}));JSONArray conversations=a.app.array("conversations");int count=0;for(int i=conversations.length()-1;i>=0;i--){JSONObject conversation=conversations.optJSONObject(i);if(conversation==null||!p.optString("id").equals(conversation.optString("project_id")))continue;count++;a.gap(c,10);a.add(c,a.button(conversation.optString("title"),false,()->{if(a.app.busy)return;a.activePanel.dismiss();a.capture();a.app.switchConversation(conversation.optLong("id"));a.tab=0;a.render();}));}if(count==0){a.gap(c,18);a.add(c,a.text("گفتگوهای این پروژه اینجا نمایش داده می‌شوند.",13,a.muted));}}

    static void assistants(MainActivity a){
        if(!AccessUi.require(a,"assistants")) return;
        // The default button passes an empty id to selectAssistant. Assistant guidance is limited
        // to 1500 characters by edit.
        LinearLayout c=panel(a,"دستیارها",false);a.add(c,a.text("راهنمای دستیار را برای نوع کار خودت تنظیم کن؛ انتخاب آن در پیام‌های همین گفتگو استفاده می‌شود.",13,a.muted));a.gap(c,12);a.add(c,a.button("دستیار جدید",true,()->edit(a,"دستیار جدید",null,"assistants",true,()->assistants(a))));a.gap(c,10);a.add(c,a.button("دستیار پیش‌فرض Nexora",false,()->selectAssistant(a,"")));ChatTools.assistantStarters(a,c);JSONArray arr=a.app.workspaceArray("assistants");for(int i=0;i<arr.length();i++){JSONObject it=arr.optJSONObject(i);a.gap(c,12);LinearLayout card=a.card();a.add(card,a.bold(it.optString("title"),17));a.add(card,a.text(it.optString("text"),13,a.muted));a.gap(card,10);a.add(card,a.button("انتخاب این دستیار",true,()->selectAssistant(a,it.optString("id"))));a.gap(card,6);a.add(card,a.button("ویرایش",false,()->edit(a,"ویرایش دستیار",it,"assistants",true,()->assistants(a))));a.gap(card,6);a.add(card,a.button("حذف",false,()->remove(a,"assistants",it,()->assistants(a))));a.add(c,card);}}

    /**
     * The id is stored both as the workspace default and on the open conversation, if there is
     * one, before saving. Any exception ends the remaining steps without a message.
     */
    static void selectAssistant(MainActivity a,String id){if(a.app.busy)return;try{a.app.workspace.put("assistant",id);JSONObject cur=a.app.findConversation(a.app.conversation);if(cur!=null)cur.put("assistant",id);a.app.saveLocal();a.activePanel.dismiss();a.tab=0;a.render();a.toast("دستیار انتخاب شد.");}catch(Exception ignored){}}

    static void knowledge(MainActivity a){
        if(!AccessUi.require(a,"knowledge")) return;
        // The card shows at most four lines of the note, but "add to message" passes the full text
        // to ChatTools.insert.
        LinearLayout c=panel(a,"دانش من",false);a.add(c,a.text("یادداشت‌های مرجع خودت را ذخیره کن. استفاده در پاسخ‌ها از تنظیمات گفتگو فعال می‌شود.",13,a.muted));a.gap(c,12);a.add(c,a.button("یادداشت جدید",true,()->edit(a,"دانش من",null,"knowledge",true,()->knowledge(a))));JSONArray arr=a.app.workspaceArray("knowledge");for(int i=0;i<arr.length();i++){JSONObject it=arr.optJSONObject(i);a.gap(c,12);LinearLayout card=a.card();a.add(card,a.bold(it.optString("title"),17));TextView body=a.text(it.optString("text"),13,a.muted);body.setMaxLines(4);a.add(card,body);a.gap(card,10);a.add(card,a.button("ویرایش یادداشت",false,()->edit(a,"ویرایش دانش",it,"knowledge",true,()->knowledge(a))));a.gap(card,6);a.add(card,a.button("افزودن به پیام",false,()->ChatTools.insert(a,it.optString("text"))));a.gap(card,6);a.add(card,a.button("حذف یادداشت",false,()->remove(a,"knowledge",it,()->knowledge(a))));a.add(c,card);}}

    /**
     * Files are listed from the last index down. Size is bytes/1024 with one decimal in the
     * Persian locale; for example, 1536 bytes gives 1.5. Attaching is ignored while busy. Its work
     * returns an empty object that the callback ignores before showing the chat tab. Deletion asks
     * for confirmation, then reopens this panel.
     */
    static void files(MainActivity a){LinearLayout c=panel(a,"فایل‌ها",false);a.add(c,a.text("پیوست‌ها و عکس‌های دوربین روی همین دستگاه رمزنگاری می‌شوند. برای ارسال دوباره، فایل را انتخاب کن.",13,a.muted));a.gap(c,12);a.add(c,a.button("افزودن فایل",true,()->{a.activePanel.dismiss();a.pick();}));JSONArray arr=a.app.workspaceArray("files");if(arr.length()==0){a.gap(c,18);a.add(c,a.text("هنوز فایلی اضافه نشده است.",14,a.muted));}for(int i=arr.length()-1;i>=0;i--){JSONObject it=arr.optJSONObject(i);a.gap(c,12);LinearLayout card=a.card();a.add(card,a.bold(it.optString("name"),15));a.add(card,a.text(String.format(new Locale("fa"),"%.1f کیلوبایت",it.optLong("bytes")/1024.0),12,a.muted));a.gap(card,10);a.add(card,a.button("پیوست به گفتگو",true,()->{if(a.app.busy)return;a.activePanel.dismiss();a.app.execute("در حال آماده‌کردن فایل…",()->{a.app.attachStored(it);return new JSONObject();},r->{a.tab=0;a.render();});}));a.gap(card,6);a.add(card,a.button("گفتگوی مرتبط",false,()->ChatTools.openFileConversation(a,it)));a.gap(card,6);a.add(card,a.button("دریافت فایل",false,()->ChatTools.downloadStored(a,it)));a.gap(card,6);a.add(card,a.button("حذف از دستگاه",false,()->new AlertDialog.Builder(a.dialogContext()).setTitle("فایل حذف شود؟").setPositiveButton("حذف",(d,w)->a.app.execute("در حال حذف فایل…",()->{a.app.deleteStored(it);return new JSONObject();},r->files(a))).setNegativeButton("انصراف",null).show()));a.add(c,card);}}

    static void prompts(MainActivity a){PromptLibrary.open(a);}
    /**
     * The editor gets a callback that reopens the prompt library.
     */
    static void prompt(MainActivity a,JSONObject it){PromptLibrary.editor(a,it,()->PromptLibrary.open(a));}
    /**
     * The save listener is installed in the show listener so it replaces the button's
     * auto-dismiss; invalid input keeps the dialog open. Checks run in order: busy, blank title,
     * then blank body when text is true. The body limit is 1500 for assistants and 5000 otherwise.
     * New items get a random UUID id and are refused once the list holds 100. Existing items are
     * edited in place and not added again. The title keeps at most 80 characters, so a
     * 100-character title stores its first 80.
     */
    static void edit(MainActivity a,String title,JSONObject it,String key,boolean text,Runnable later){LinearLayout f=a.col();a.pad(f,18,12);EditText t=a.field("عنوان",false);EditText b=a.field("راهنما یا متن یادداشت",false);t.setText(it==null?"":it.optString("title"));a.add(f,t);if(text){a.gap(f,10);b.setSingleLine(false);b.setMinLines(4);b.setMaxLines(8);b.setFilters(new InputFilter[]{new InputFilter.LengthFilter(key.equals("assistants")?1500:5000)});b.setText(it==null?"":it.optString("text"));a.add(f,b);}AlertDialog dialog=new AlertDialog.Builder(a.dialogContext()).setTitle(title).setView(f).setPositiveButton("ذخیره",null).setNegativeButton("انصراف",null).create();dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(a.app.busy){a.toast("تا پایان درخواست صبر کنید.");return;}String newTitle=t.getText().toString().trim();if(newTitle.isEmpty()){t.setError("عنوان را وارد کنید.");return;}if(text&&b.getText().toString().trim().isEmpty()){b.setError("متن را وارد کنید.");return;}try{JSONObject item=it==null?new JSONObject().put("id",UUID.randomUUID().toString()):it;item.put("title",newTitle.substring(0,Math.min(80,newTitle.length())));if(text)item.put("text",b.getText().toString().trim());if(it==null){if(a.app.workspaceArray(key).length()>=100){a.toast("تعداد موارد به سقف رسیده است.");return;}a.app.addWorkspace(key,item);}a.app.saveLocal();dialog.dismiss();later.run();}catch(Exception ex){a.toast("ذخیره انجام نشد.");}}));dialog.show();}

    /**
     * Deletion is ignored while busy. For a project, every conversation whose project_id matches
     * loses that field, and a matching current_project is cleared, before the item is removed by
     * id. If getJSONObject or getString throws, the toast shows, and conversations already visited
     * stay unlinked.
     */
    static void remove(MainActivity a,String key,JSONObject it,Runnable later){if(a.app.busy)return;new AlertDialog.Builder(a.dialogContext()).setTitle("این مورد حذف شود؟").setPositiveButton("حذف",(d,w)->{try{if(key.equals("projects")){JSONArray conversations=a.app.array("conversations");for(int i=0;i<conversations.length();i++){JSONObject c=conversations.getJSONObject(i);if(it.optString("id").equals(c.optString("project_id")))c.remove("project_id");}if(it.optString("id").equals(a.app.workspace.optString("current_project")))a.app.workspace.remove("current_project");}a.app.removeWorkspace(key,it.getString("id"));later.run();}catch(Exception e){a.toast("حذف انجام نشد.");}}).setNegativeButton("انصراف",null).show();}
}
