// Stand-in for the site's sign-in part: email registration with a six-digit code (the code it
// "sends" is kept in the account's data under "email_code", where a test reads it), profile
// completion with a mobile number, login, a forgotten-password link ("reset_token"), logout, login
// by mobile number with an SMS code ("sms_code"), and a stand-in for Google's sign-in: a consent
// address that, opened by a browser's GET, approves the app's verifier for a Google identity.
package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class SiteAuth {
    static final Map<Site, SiteAuth> parts = new ConcurrentHashMap<>();
    /** Seconds the site asks the app to wait before it sends a code again; a test may shorten it. */
    public volatile int resendIn = 60;

    /** A Google sign-in waiting for its consent: the app's verifier and, once approved, the identity. */
    static final class Pending {
        final String verifier;
        volatile String email = "";

        Pending(String verifier) { this.verifier = verifier; }
    }

    /** The terms version Site's state offers. */
    static final String TERMS = "2026-01";
    static final String MOBILE = "(?:09[0-9]{9}|(?:98|0098)9[0-9]{9}|\\+[1-9][0-9]{7,14})";

    public static SiteAuth of(Site site) { return parts.get(site); }

    static void register(Site site) throws Exception {
        SiteAuth part = new SiteAuth();
        parts.put(site, part);
        Map<String, Pending> google = new ConcurrentHashMap<>();
        site.loginMethods.put("phone", true);
        site.actions.put("login", r -> {
            Site.Account a = site.account(r.field("email").trim());
            if (a == null || a.password == null || !a.password.equals(r.field("password"))) throw new Site.Refusal(403, "invalid_credentials", "ایمیل یا رمز عبور نادرست است.");
            if (!a.verified) throw new Site.Refusal(403, "email_not_verified", "ابتدا ایمیل خود را تأیید کنید.");
            return signIn(r, a);
        });
        site.actions.put("register", r -> {
            String email = r.field("email").trim(), name = r.field("name").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Site.Refusal(400, "invalid_email", "ایمیل معتبر نیست.");
            if (r.field("password").length() < 10) throw new Site.Refusal(400, "weak_password", "رمز عبور باید حداقل ۱۰ کاراکتر باشد.");
            if (name.length() < 2) throw new Site.Refusal(400, "invalid_name", "نام خود را وارد کنید.");
            if (!"true".equals(r.field("accept_terms")) || !TERMS.equals(r.field("terms_version"))) throw new Site.Refusal(400, "terms", "شرایط و قوانین را بپذیرید.");
            Site.Account a = site.account(email);
            if (a != null && a.verified) throw new Site.Refusal(409, "email_taken", "این ایمیل قبلاً ثبت شده است.");
            if (a == null) a = site.createAccount(name, email, r.field("password"));
            a.name = name; a.password = r.field("password");
            // A new account gives its mobile number after the email is verified.
            a.phoneRequired = true;
            return part.sendEmailCode(site, a);
        });
        site.actions.put("register_resend_code", r -> {
            Site.Account a = site.account(r.field("email").trim());
            if (a == null || a.verified) throw new Site.Refusal(400, "no_pending", "ثبت‌نامی در انتظار تأیید برای این ایمیل نیست.");
            return part.sendEmailCode(site, a);
        });
        site.actions.put("register_verify_email", r -> {
            Site.Account a = site.account(r.field("email").trim());
            if (a == null || a.verified || !r.field("code").equals(a.data.get("email_code"))) throw new Site.Refusal(400, "invalid_code", "کد تأیید درست نیست.");
            a.verified = true;
            a.data.remove("email_code");
            JSONObject answer = signIn(r, a);
            return a.phoneRequired && a.phone.isEmpty() ? answer.put("profile_completion_required", true) : answer;
        });
        site.actions.put("complete_registration_phone", r -> {
            Site.Account a = r.signedIn();
            String phone = mobile(r.field("phone"));
            if (phone == null) throw new Site.Refusal(400, "invalid_phone", "شمارهٔ موبایل معتبر نیست.");
            if (byPhone(site, phone) != null) throw new Site.Refusal(409, "phone_taken", "این شماره برای حساب دیگری ثبت شده است.");
            a.phone = phone;
            return new JSONObject().put("ok", true);
        });
        site.actions.put("forgot_password", r -> {
            Site.Account a = site.account(r.field("email").trim());
            // The same answer whether or not the address has an account.
            if (a != null) a.data.put("reset_token", site.token(16));
            return new JSONObject().put("ok", true);
        });
        site.actions.put("logout", r -> {
            r.session.user = 0;
            return new JSONObject().put("ok", true);
        });
        site.actions.put("phone_login_request", r -> {
            String phone = mobile(r.field("phone"));
            if (phone == null) throw new Site.Refusal(400, "invalid_phone", "شمارهٔ موبایل معتبر نیست.");
            Site.Account a = byPhone(site, phone);
            if (a == null) throw new Site.Refusal(404, "phone_unknown", "حسابی با این شمارهٔ موبایل پیدا نشد.");
            a.data.put("sms_code", code(site));
            return new JSONObject().put("ok", true).put("resend_in", part.resendIn);
        });
        site.actions.put("phone_login_verify", r -> {
            String phone = mobile(r.field("phone"));
            Site.Account a = phone == null ? null : byPhone(site, phone);
            if (a == null || !r.field("code").equals(a.data.get("sms_code"))) throw new Site.Refusal(400, "invalid_code", "کد پیامک‌شده درست نیست.");
            a.data.remove("sms_code");
            return signIn(r, a);
        });
        site.actions.put("google_start", r -> {
            String state = site.token(16), verifier = site.token(32);
            google.put(state, new Pending(verifier));
            return new JSONObject().put("url", site.address() + "/api.php?google_consent=" + state).put("verifier", verifier);
        });
        // What Google's consent page does once the person picks their Google account in the browser.
        site.actions.put("GET google_consent", r -> {
            Pending p = google.get(r.field("google_consent"));
            if (p == null) throw new Site.Refusal(410, "google_expired", "این ورود با گوگل لغو شده یا منقضی شده است.");
            // Each approval here makes up a new address from the site's next id and ignores who is
            // at the browser, unlike Google's sign-in, which returns the Google account the person
            // actually picks, so two approvals here give two different accounts rather than the
            // same one.
            p.email = "google." + site.nextId() + "@gmail.example";
            return new JSONObject().put("ok", true).put("email", p.email);
        });
        site.actions.put("google_check", r -> {
            Map.Entry<String, Pending> e = pending(google, r.field("verifier"));
            if (e == null) throw new Site.Refusal(404, "google_unknown", "ورود با گوگل پیدا نشد؛ دوباره تلاش کنید.");
            if (e.getValue().email.isEmpty()) return new JSONObject().put("ok", true).put("signed_in", false);
            google.remove(e.getKey());
            Site.Account a = site.account(e.getValue().email);
            if (a == null) a = site.createAccount("کاربر گوگل", e.getValue().email, null);
            a.verified = true;
            return signIn(r, a).put("signed_in", true);
        });
        site.actions.put("google_cancel", r -> {
            Map.Entry<String, Pending> e = pending(google, r.field("verifier"));
            if (e != null) google.remove(e.getKey());
            return new JSONObject().put("ok", true);
        });
    }

    static JSONObject signIn(Site.Request r, Site.Account a) throws Exception {
        r.session.user = a.id;
        return new JSONObject().put("ok", true);
    }

    JSONObject sendEmailCode(Site site, Site.Account a) throws Exception {
        a.data.put("email_code", code(site));
        return new JSONObject().put("verification_required", true).put("resend_in", resendIn);
    }

    static String code(Site site) { return String.format("%06d", site.random.nextInt(1000000)); }

    /** The number in one form (09…), or null when it is no mobile number. */
    static String mobile(String phone) {
        if (!phone.matches(MOBILE)) return null;
        return phone.startsWith("+98") ? "0" + phone.substring(3) : phone.startsWith("0098") ? "0" + phone.substring(4) : phone.startsWith("98") ? "0" + phone.substring(2) : phone;
    }

    static Site.Account byPhone(Site site, String phone) {
        for (Site.Account a : site.accounts.values()) if (phone.equals(a.phone)) return a;
        return null;
    }

    static Map.Entry<String, Pending> pending(Map<String, Pending> google, String verifier) {
        for (Map.Entry<String, Pending> e : google.entrySet()) if (e.getValue().verifier.equals(verifier)) return e;
        return null;
    }
}
