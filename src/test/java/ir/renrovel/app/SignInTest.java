/*
 * Drives each signed-out path on the sign-in screen through visible labels only: registration with
 * email verification, profile completion, email, Google and SMS login, password reset and logout.
 * Each test then checks both the screen and the site's records. register and verify read the
 * mailed code straight from the account's data map. Addresses are numbered with site.nextId to
 * keep accounts apart.
 */
package ir.renrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.Site;
import stubs.SiteAuth;

/** Everything a signed-out person does on the sign-in screen, against the site stand-in. */
public class SignInTest extends Screen {
    /** Registers a new address through the screen; the verify step is then shown. */
    String register() {
        // Launches afresh on each call, so it also works after earlier steps in the same test, as
        // in the first test.
        launch();
        tap("حساب ندارم؛ ثبت‌نام");
        String email = "new" + site.nextId() + "@example.com";
        type("نام شما", "Mina");
        type("ایمیل", email);
        type("رمز عبور", "long-secret");
        ((CheckBox) views(activity.getWindow().getDecorView()).stream().filter(v -> v instanceof CheckBox).findFirst().get()).performClick();
        tap("ساخت حساب");
        return email;
    }

    /**
     * Reads a code from the site's data map for the account instead of any real mail, such as
     * email_code after registering or resending.
     */
    String mailed(String email, String key) { return (String) site.account(email).data.get(key); }

    void verify(String email) {
        type("کد تأیید ایمیل", mailed(email, "email_code"));
        tap("تأیید کد");
    }

    /** The shown view whose text, not only its description, is this label, or null. */
    TextView textOnly(String label) {
        for (View v : shown()) if (v instanceof TextView && v.isShown() && sameText(label, ((TextView) v).getText())) return (TextView) v;
        return null;
    }

    boolean signedInScreen() { return find("گفتگو") != null && activity.body != null; }

    @Test public void registerWithEmailAsksForTheCodeAndRefusesAShortPassword() {
        launch();
        tap("حساب ندارم؛ ثبت‌نام");
        String email = "short" + site.nextId() + "@example.com";
        type("نام شما", "Mina");
        type("ایمیل", email);
        // Nine characters, one short of the ten the error asks for, so the form refuses it and no
        // account appears at the site.
        type("رمز عبور", "123456789");
        tap("ساخت حساب");
        assertEquals("رمز عبور باید حداقل ۱۰ کاراکتر باشد", field("رمز عبور").getError().toString());
        assertNull(site.account(email));

        email = register();
        assertNotNull(find("ایمیلت را تأیید کن"));
        assertNotNull(find("کد شش‌رقمی ارسال‌شده به " + email));
        assertFalse(site.account(email).verified);
        assertTrue(mailed(email, "email_code").matches("[0-9]{6}"));
        assertNull(activity.app.user());
    }

    @Test public void verifyTheCodeAfterAResendAndRefuseFiveDigits() throws Exception {
        // A one-second resend wait for this registration only; it goes back to 60 before the rest
        // of the test.
        SiteAuth.of(site).resendIn = 1;
        String email = register();
        SiteAuth.of(site).resendIn = 60;
        String first = mailed(email, "email_code");
        type("کد تأیید ایمیل", first.substring(0, 5));
        tap("تأیید کد");
        assertEquals("کد شش‌رقمی وارد کنید", field("کد تأیید ایمیل").getError().toString());
        assertFalse(site.account(email).verified);

        // While the wait runs, the resend label must not appear as visible text; textOnly ignores
        // a view that carries it only as a description.
        assertNull(textOnly("ارسال مجدد کد"));
        // The sleep lets a real second pass and idleFor advances the main looper by a second, so
        // the wait has run out on both clocks before the tap.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap("ارسال مجدد کد");
        assertEquals("کد جدید ارسال شد", ShadowToast.getTextOfLatestToast());
        assertNotEquals(first, mailed(email, "email_code"));
        verify(email);
        assertTrue(site.account(email).verified);
        assertEquals(email, activity.app.user().optString("email"));
        assertNotNull(find("تکمیل اطلاعات حساب"));
    }

    @Test public void completeTheProfileWithAMobileNumber() {
        String email = register();
        verify(email);
        assertTrue(activity.app.user().optBoolean("phone_required"));
        // Too few digits for a mobile number; the account's phone stays the empty string.
        type("شمارهٔ موبایل", "0912 12");
        tap("تکمیل عضویت");
        assertEquals("شمارهٔ موبایل معتبر وارد کنید", field("شمارهٔ موبایل").getError().toString());
        assertEquals("", site.account(email).phone);

        // The remainder plus 1000000 is a seven-digit number (1000000 to 9999999 for a
        // non-negative id), so the number has eleven digits; id 42 gives 09121000042.
        String phone = "0912" + (site.nextId() % 9000000 + 1000000);
        // Typed with a space and a dash, as in 0912 100-0042, while the user record must hold the
        // bare digits.
        type("شمارهٔ موبایل", phone.substring(0, 4) + " " + phone.substring(4, 7) + "-" + phone.substring(7));
        tap("تکمیل عضویت");
        assertEquals(phone, activity.app.user().optString("phone"));
        assertTrue(signedInScreen());
    }

    @Test public void logInWithEmailAfterAWrongPasswordAndAnInvalidAddress() {
        Site.Account account = site.createAccount("Ali", "ali" + site.nextId() + "@example.com", "correct-horse");
        account.verified = true;
        launch();
        // This malformed address is refused on the device: the field gets an error and app.error
        // stays empty.
        type("ایمیل", "ali-at-example");
        type("رمز عبور", "correct-horse");
        tap("ورود");
        assertEquals("ایمیل معتبر وارد کنید", field("ایمیل").getError().toString());
        assertEquals("", activity.app.error);

        type("ایمیل", account.email);
        type("رمز عبور", "wrong-horse");
        tap("ورود");
        assertNotNull(find("ایمیل یا رمز عبور نادرست است."));
        assertNull(activity.app.user());

        type("رمز عبور", "correct-horse");
        tap("ورود");
        assertEquals(account.id, activity.app.user().optLong("id"));
        assertTrue(signedInScreen());
    }

    @Test public void forgottenPasswordSendsALinkAndReturnsToLogin() {
        Site.Account account = site.createAccount("Reza", "reza" + site.nextId() + "@example.com", "correct-horse");
        launch();
        tap("رمز عبور را فراموش کردم");
        assertNotNull(find("بازیابی رمز عبور"));
        assertNull(field("رمز عبور"));
        type("ایمیل", account.email);
        tap("ارسال لینک بازیابی");
        assertEquals("اگر این ایمیل ثبت شده باشد، لینک بازیابی ارسال می‌شود.", ShadowToast.getTextOfLatestToast());
        // The site kept a reset token in the account's data; the toast is worded the same whether
        // or not the address is registered.
        assertNotNull(account.data.get("reset_token"));
        assertNotNull(find("خوش آمدی به Orbit"));
        assertNull(activity.app.user());
    }

    /** Taps the Google button, returns the address the app opened in the browser. */
    String google() {
        tap("ادامه با گوگل");
        // The Google button opens an ACTION_VIEW intent whose data string is the address a browser
        // would visit.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    /** Opens the address as the browser would; returns the HTTP status. */
    int browse(String address) throws Exception {
        // A plain HTTP request from the test, standing in for the person opening the address; only
        // the status code is read.
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try { return c.getResponseCode(); } finally { c.disconnect(); }
    }

    @Test public void googleSignInAndItsCancel() throws Exception {
        launch();
        String cancelled = google();
        // While the browser step is pending the app holds a non-empty googleVerifier; cancelling
        // clears it and hides the finish button.
        assertFalse(activity.app.googleVerifier.isEmpty());
        tap("لغو ورود با گوگل");
        assertEquals("", activity.app.googleVerifier);
        assertNull(find("تکمیل ورود با گوگل"));
        assertEquals(410, browse(cancelled));

        String address = google();
        tap("تکمیل ورود با گوگل");
        // Finishing before the address has been opened gives a toast and no user; after browse
        // returns 200 the same tap signs in.
        assertEquals("ورود در مرورگر هنوز تأیید نشده است.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.app.user());
        assertEquals(200, browse(address));
        tap("تکمیل ورود با گوگل");
        assertTrue(activity.app.user().optString("email").endsWith("@gmail.example"));
        assertEquals("", activity.app.googleVerifier);
        assertTrue(signedInScreen());
    }

    @Test public void phoneLoginWithAnSmsCode() {
        Site.Account account = site.createAccount("Sina", "sina" + site.nextId() + "@example.com", "correct-horse");
        account.verified = true;
        account.phone = "0935" + (site.nextId() % 9000000 + 1000000);
        launch();
        tap("ورود با شمارهٔ موبایل");
        type("شمارهٔ موبایل", "0935123");
        tap("ارسال کد");
        assertEquals("شمارهٔ موبایل معتبر وارد کنید", field("شمارهٔ موبایل").getError().toString());
        assertNull(account.data.get("sms_code"));

        type("شمارهٔ موبایل", "+98" + account.phone.substring(1));
        tap("ارسال کد");
        String sms = (String) account.data.get("sms_code");
        type("کد پیامکی", sms.substring(1));
        tap("ورود");
        assertEquals("کد شش‌رقمی وارد کنید", field("کد پیامکی").getError().toString());
        type("کد پیامکی", sms);
        tap("ورود");
        assertEquals(account.id, activity.app.user().optLong("id"));
        assertTrue(signedInScreen());
    }

    @Test public void logOutFromTheAccountTabKeepsTheAccountsWorkspace() throws Exception {
        launch();
        Site.Account account = signIn("Lale");
        // Set before logging out, so the test can see the value come back after this account signs
        // in again.
        activity.app.workspace.put("current_project", "p1");
        long epoch = activity.app.accountEpoch;
        tap("حساب");
        tap("خروج از حساب");
        assertNull(activity.app.user());
        // Logout clears the user both in the app and in the site session, empties the in-memory
        // workspace and raises accountEpoch.
        assertEquals(0, session().user);
        assertFalse(activity.app.workspace.has("current_project"));
        assertTrue(activity.app.accountEpoch > epoch);
        assertNotNull(field("ایمیل"));

        type("ایمیل", account.email);
        type("رمز عبور", account.password);
        tap("ورود");
        assertEquals("p1", activity.app.workspace.optString("current_project"));
    }
}
