/*
 * Builds the account screen for the email-based auth modes (login, register, verify, phone
 * completion, password recovery) and hands any mode PhoneLogin claims to PhoneLogin. render
 * rebuilds the whole view tree each time from MainActivity fields. Text watchers copy every
 * keystroke back into those fields, so typed values survive a redraw. One submit runnable checks
 * the inputs for the current mode and posts a single JSON action through m.app.execute. The
 * result, or a link button, then changes m.authMode, and the link buttons call m.render() to
 * redraw.
 */
package ir.renrovel.app;

import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class AuthUi {
    // Adds a caption above the given view, followed by spacing.
    static void labelled(MainActivity m, LinearLayout layout, String label, View view) { m.add(layout, m.text(label, 12, m.muted)); m.gap(layout, 6); m.add(layout, view); m.gap(layout, 14); }

    /**
     * Creates fresh views on every call and gives the new root to m.install. Anything that must
     * persist between calls lives in MainActivity fields, not in the views.
     */
    static void render(MainActivity m) {
        // Stores the login_methods object as text, so the record shows which method list this
        // render used. The value is empty when the state has no such object.
        m.renderedLoginMethods = m.app.state.optJSONObject("login_methods") == null ? "" : m.app.state.optJSONObject("login_methods").toString();
        // PhoneLogin draws its own modes completely, and nothing below runs for them.
        if (PhoneLogin.ownMode(m.authMode)) { PhoneLogin.render(m); return; }
        boolean reg = m.authMode.equals("register");

        // login and reg control the sign-in method options, the password field and the password
        // checks. The verify, phone and forgot_password modes reuse the same card with other
        // fields.
        boolean login = m.authMode.equals("login");
        LinearLayout root = m.col(); m.install(root);
        ScrollView scroll = new ScrollView(m); scroll.setFillViewport(true);
        // The scroll view lets long forms scroll on short screens. submit scrolls it back to the
        // top so the unticked terms checkbox comes into view.
        LinearLayout page = m.col(); m.pad(page, 24, 24); scroll.addView(page); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Only phone mode draws the card frame. Width is min(screen − 48dp, 440dp), so a 360dp
        // screen gives 312dp.
        FrameLayout authCenterer = new FrameLayout(m); LinearLayout card = m.col(); if (m.authMode.equals("phone")) { m.pad(card, 20, 22); card.setBackground(m.shape(m.surface, 24, m.line)); card.setElevation(m.dp(3)); } int authCardWidth = Math.min(m.getResources().getDisplayMetrics().widthPixels - m.dp(48), m.dp(440)); authCenterer.addView(card, new FrameLayout.LayoutParams(authCardWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL)); m.add(page, authCenterer);
        card.addView(m.logo(56)); m.gap(card,18);
        // Any mode not matched here, including login, gets the welcome heading. The
        // accessibility-heading flag is set only on API 28 and above, where that method exists.
        TextView heading = m.bold(reg ? "یک شروع تازه" : m.authMode.equals("verify") ? "ایمیلت را تأیید کن" : m.authMode.equals("phone") ? "تکمیل اطلاعات حساب" : m.authMode.equals("forgot_password") ? "بازیابی رمز عبور" : "خوش آمدی به Orbit", 25); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true); m.add(card, heading);
        m.gap(card,8); m.add(card,m.text(m.authMode.equals("verify")?"کد شش‌رقمی ارسال‌شده به "+m.authEmail:m.authMode.equals("phone")?"برای بهبود در خدمت رسانی در اوربیت لطفا شماره ی همراه خود را وارد نمایید.":"فضایی برای سؤال، ایده و کارهای بزرگت.",14,m.muted)); m.gap(card,22);
        // The Google option appears when login_methods.google is true, or, if that key is absent,
        // when the google_oauth_enabled feature is on. If the server turns email sign-in off and
        // forceEmail is unset, render stops here after one button. That button sets forceEmail and
        // re-enters login, so the email fields are drawn on the next pass.
        if(reg){CheckBox accept=new CheckBox(m);accept.setText("شرایط و قوانین را خوانده‌ام و می‌پذیرم");accept.setTextColor(m.ink);accept.setTextSize(13);accept.setTypeface(m.font);accept.setMinimumHeight(m.dp(48));accept.setChecked(m.accepted);accept.setEnabled(!m.app.busy);accept.setOnCheckedChangeListener((b,c)->m.accepted=c);m.add(card,accept);TextView terms=m.text("مطالعهٔ شرایط و قوانین",12,m.accent);terms.setMinHeight(m.dp(40));terms.setGravity(Gravity.CENTER_VERTICAL);terms.setOnClickListener(v->m.external("https://orbit.example/terms"));terms.setFocusable(true);m.add(card,terms);m.gap(card,10);}        if(login||reg){boolean google = PhoneLogin.methods(m).optBoolean("google", m.app.feature("google_oauth_enabled")); if(google){m.add(card,UiPolish.googleButton(m,reg?"ثبت‌نام با گوگل":"ادامه با گوگل"));m.gap(card,18);LinearLayout div=m.row();View l=new View(m),r=new View(m);l.setBackgroundColor(m.line);r.setBackgroundColor(m.line);div.addView(l,new LinearLayout.LayoutParams(0,m.dp(1),1));TextView t=m.text("یا با ایمیل ادامه بده",12,m.muted);m.pad(t,12,0);div.addView(t);div.addView(r,new LinearLayout.LayoutParams(0,m.dp(1),1));m.add(card,div);m.gap(card,18);} PhoneLogin.options(m, card); if(!PhoneLogin.methods(m).optBoolean("email",true)&&!m.forceEmail){m.add(card,m.button("ورود ایمیلی مدیر", false,()->{m.forceEmail=true;m.auth("login");}));return;}}
        // A non-empty googleVerifier means a Google sign-in is still pending, so the screen offers
        // to finish it or to clear it through execute. All five fields are always created, even
        // though each mode shows only some of them, because the listeners and submit refer to all
        // of them.
        if(!m.app.googleVerifier.isEmpty()){TextView g=m.button("تکمیل ورود با گوگل",false,m::checkGoogle);g.setEnabled(!m.app.busy);m.add(card,g);m.gap(card,8);TextView cancelGoogle=m.button("لغو ورود با گوگل",false,()->m.app.execute("در حال لغو…",()->{m.app.clearGoogle();return new JSONObject();},null));cancelGoogle.setEnabled(!m.app.busy);m.add(card,cancelGoogle);m.gap(card,18);}        EditText name=m.field("نام شما",false), email=m.field("name@example.com",false), password=m.field("رمز عبور",true), code=m.field("کد ۶ رقمی",false), phone=m.field("09121234567",false);
        UiPolish.field(m,name,"نام شما",m.authName,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME,"name",false);UiPolish.field(m,email,"ایمیل",m.authEmail,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,"emailAddress",m.authMode.equals("forgot_password"));
        // Register uses the newPassword autofill hint, so password managers treat the entry as a
        // new credential rather than a saved one.
        UiPolish.field(m,password,"رمز عبور",m.authPassword,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,reg?"newPassword":"password",true);UiPolish.field(m,code,"کد تأیید ایمیل",m.authCode,InputType.TYPE_CLASS_NUMBER,null,true);
        code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        UiPolish.field(m,phone,"شمارهٔ موبایل",m.authPhone,InputType.TYPE_CLASS_PHONE,"phone",true);
        // Email, password, code and phone are forced to left-to-right, so Latin text and digits
        // line up properly inside the right-to-left layout.
        for (EditText field : new EditText[]{email, password, code, phone}) { field.setTextDirection(View.TEXT_DIRECTION_LTR); field.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); field.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); }
        // The caps allow 254 characters for an email address and 6 for the code. The phone cap of
        // 18 leaves room for a plus sign, up to 15 digits and separators.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)}); email.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)}); password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)}); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        // submit reads only these m.auth* copies and never the EditTexts themselves. This is why
        // the watchers must stay attached.
        name.addTextChangedListener(m.watcher(()->m.authName=name.getText().toString()));email.addTextChangedListener(m.watcher(()->m.authEmail=email.getText().toString()));password.addTextChangedListener(m.watcher(()->m.authPassword=password.getText().toString()));code.addTextChangedListener(m.watcher(()->m.authCode=code.getText().toString()));phone.addTextChangedListener(m.watcher(()->m.authPhone=phone.getText().toString()));
        if(reg)labelled(m,card,"نام شما",name);
        // The eye toggle keeps the cursor where it was, clamped to the text length. For example, a
        // cursor at 5 in an 8-character password stays at 5. Child 1 of the row is the eye, so its
        // description flips with the current state. The password's own background is transparent,
        // so the focus listener recolours the row's border instead.
        if(m.authMode.equals("verify"))labelled(m,card,"کد تأیید",code); else if(m.authMode.equals("phone"))labelled(m,card,"شمارهٔ موبایل",phone); else{labelled(m,card,"ایمیل",email); if(!m.authMode.equals("forgot_password")){LinearLayout passwordRow=m.row();passwordRow.setBackground(UiPolish.fieldBackground(m));password.setBackgroundColor(Color.TRANSPARENT);passwordRow.addView(password,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));View eye=m.icon("eye","نمایش رمز عبور",()->{int selection=password.getSelectionStart();boolean hidden=password.getTransformationMethod() instanceof PasswordTransformationMethod;password.setTransformationMethod(hidden?null:PasswordTransformationMethod.getInstance());password.setSelection(Math.max(0,Math.min(selection,password.length())));passwordRow.getChildAt(1).setContentDescription(hidden?"پنهان‌کردن رمز عبور":"نمایش رمز عبور");});eye.setEnabled(!m.app.busy);passwordRow.addView(eye,m.lp(48,48));password.setOnFocusChangeListener((v,focused)->passwordRow.setBackground(m.shape(m.surface,14,focused?m.accent:m.line)));labelled(m,card,"رمز عبور",passwordRow);if(reg){m.add(card,m.text("حداقل ۱۰ کاراکتر",12,m.muted));m.gap(card,12);}}}
        // The mode is captured once, so submit acts for the mode this screen was built in. The
        // action sent is register_verify_email for verify, complete_registration_phone for phone,
        // and otherwise the mode name itself.
        String mode=m.authMode; boolean isVerify=mode.equals("verify"), isForgot=mode.equals("forgot_password");
        // The checks run in order, and the first failure stops the submit. When offline, submit
        // only refreshes. The email must be valid in every mode except phone; verify and forgot
        // also send the remembered address. The phone is normalized before matching, so "0912
        // 123-4567" becomes 09121234567. On success the password and code are always cleared.
        // verification_required switches to verify, with resendAt set to now plus resend_in
        // seconds (60 by default).
        Runnable submit=()->{ if(m.app.busy)return; if(!m.app.online){m.app.refresh();return;} String e=m.authEmail.trim(), p=m.authPassword; if(!mode.equals("phone") && !Patterns.EMAIL_ADDRESS.matcher(e).matches()){UiPolish.error(email,"ایمیل معتبر وارد کنید");return;} if((login||reg) && (p.isEmpty()||(reg&&p.length()<10))){ UiPolish.error(password,reg?"رمز عبور باید حداقل ۱۰ کاراکتر باشد":"رمز عبور را وارد کنید");return; } if(reg&&m.authName.trim().length()<2){UiPolish.error(name,"نام خود را وارد کنید");return;} if(reg&&!m.accepted){m.toast("شرایط و قوانین را بپذیرید");scroll.smoothScrollTo(0,0);return;} String verificationCode=UiPolish.digits(m.authCode).trim(); if(isVerify&&!verificationCode.matches("[0-9]{6}")){UiPolish.error(code,"کد شش‌رقمی وارد کنید");return;} String normalizedPhone=UiPolish.digits(m.authPhone).replaceAll("[\\s().\\-]",""); if(mode.equals("phone")&&!normalizedPhone.matches("(?:09[0-9]{9}|(?:98|0098)9[0-9]{9}|\\+[1-9][0-9]{7,14})")){UiPolish.error(phone,"شمارهٔ موبایل معتبر وارد کنید");return;} JSONObject legalState=m.app.state.optJSONObject("legal"); JSONObject body=m.j("action",isVerify?"register_verify_email":mode.equals("phone")?"complete_registration_phone":mode,"email",e,"password",p,"name",m.authName.trim(),"code",verificationCode,"phone",normalizedPhone,"accept_terms",m.accepted,"terms_version",legalState==null?"":legalState.optString("terms_version")); m.hideKeyboard(); m.app.execute("در حال بررسی…",()-> {JSONObject r=m.app.post(body); m.app.refreshNow(); return r;},r->{m.authPassword="";m.authCode=""; if(r.optBoolean("verification_required")){m.authMode="verify"; m.resendAt=System.currentTimeMillis()+r.optLong("resend_in",60)*1000;} else if(r.optBoolean("profile_completion_required")){m.authMode="phone";} else if(isForgot){m.authMode="login"; m.toast("اگر این ایمیل ثبت شده باشد، لینک بازیابی ارسال می‌شود.");} else {m.reauth=false;m.authMode="login"; m.tab=0;}});};
        // While busy, the main button shows the running operation and is disabled. Pressing Done
        // on any of the four fields runs the same submit, so the keyboard path passes the same
        // checks.
        String primary=m.app.busy?m.app.operation:reg?"ساخت حساب":isVerify?"تأیید کد":m.authMode.equals("phone")?"تکمیل عضویت":m.authMode.equals("forgot_password")?"ارسال لینک بازیابی":"ورود"; TextView action=m.button(primary,true,submit); action.setEnabled(!m.app.busy); action.setAlpha(m.app.busy?.5f:1); m.add(card,action); for(EditText f:new EditText[]{password,code,phone,email})f.setOnEditorActionListener((v,id,ev)->{if(id==EditorInfo.IME_ACTION_DONE){submit.run();return true;}return false;});
        // Next on the email field moves to the password only in login and register, because no
        // other mode shows a password.
        name.setOnEditorActionListener((v,id,ev)->{if(id==EditorInfo.IME_ACTION_NEXT){email.requestFocus();return true;}return false;}); if(login||reg)email.setOnEditorActionListener((v,id,ev)->{if(id==EditorInfo.IME_ACTION_NEXT){password.requestFocus();return true;}return false;});
        if(m.app.busy){m.gap(card,14);card.addView(m.rotatingLogo(32),m.lp(32,32));}
        // Each tick rounds the remaining time up to whole seconds: 1500 ms left gives
        // (1500+999)/1000 = 2. The tick re-posts itself every second while time remains. It stops
        // when the button leaves the window or the activity is destroyed, and the detach listener
        // also removes any pending tick. Each mode link clears m.app.error before re-rendering, so
        // an old error does not carry over to the new mode.
        m.gap(card,16); if(isVerify){TextView resend=m.button("ارسال مجدد کد",false,()->{if(m.app.busy||System.currentTimeMillis()<m.resendAt)return;m.app.execute("ارسال کد…",()->m.app.post(m.j("action","register_resend_code","email",m.authEmail)),resp->{m.resendAt=System.currentTimeMillis()+resp.optLong("resend_in",60)*1000;m.toast("کد جدید ارسال شد");});});resend.setContentDescription("ارسال مجدد کد");m.add(card,resend);m.gap(card,10);Runnable tick=new Runnable(){public void run(){if(!resend.isAttachedToWindow()||m.isDestroyed())return;long sec=Math.max(0,(m.resendAt-System.currentTimeMillis()+999)/1000);resend.setText(sec>0?"ارسال مجدد کد · "+sec+" ثانیه":"ارسال مجدد کد");resend.setEnabled(sec==0&&!m.app.busy);resend.setAlpha(resend.isEnabled()?1:.5f);if(sec>0)resend.postDelayed(this,1000);}};resend.post(tick);resend.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){}public void onViewDetachedFromWindow(View v){resend.removeCallbacks(tick);}});}        if(login){m.add(card,m.button("حساب ندارم؛ ثبت‌نام",false,()->{m.hideKeyboard();m.authMode="register";m.app.error="";m.render();}));m.gap(card,10);m.add(card,m.button("رمز عبور را فراموش کردم",false,()->{m.hideKeyboard();m.authMode="forgot_password";m.app.error="";m.render();}));}
        else if(!m.authMode.equals("phone"))m.add(card,m.button("بازگشت به ورود",false,()->{m.hideKeyboard();m.authMode="login";m.app.error="";m.render();}));
        // The update entry appears on every email-based screen. Its label changes when an update
        // is already available.
        m.gap(card,14);m.add(card,m.button(m.app.updates.available()?"نسخهٔ جدید آماده است · به‌روزرسانی":"به‌روزرسانی نرم‌افزار",false,()->UpdateUi.open(m)));
        m.gap(card,24);m.add(card,m.center(m.text("اوربیت · همراه هوشمند شما",12,m.muted)));
    }
}
