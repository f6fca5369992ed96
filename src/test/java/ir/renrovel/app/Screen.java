package ir.renrovel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.DeviceKeyStore;
import stubs.PublicWeb;
import stubs.Site;
import stubs.UpdateServer;

/** Drives the app as a person would: launched by the launcher, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {
    static Site site;
    static UpdateServer updates;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass public static void standIns() throws Exception {
        DeviceKeyStore.install();
        PublicWeb.start();
        if (site == null) site = Site.start();
        System.setProperty("renrovel.site", site.address());
        if (updates == null) updates = UpdateServer.start();
    }

    @Before public void updateServer() { ((TimesApp) RuntimeEnvironment.getApplication()).updates.connections = updates::open; }

    @After public void forgetCookies() { CookieHandler.setDefault(null); }

    MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ir.renrovel.app");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Signs a new account in behind the screen (its session on the site), then refreshes. */
    Site.Account signIn(String name) {
        Site.Account account = site.createAccount(name, name.toLowerCase().replace(' ', '.') + site.nextId() + "@example.com", "password-" + name);
        account.verified = true;
        session().user = account.id;
        activity.app.refresh();
        settle();
        return account;
    }

    /** The app's session on the site. */
    Site.Session session() {
        for (Site.Session s : site.sessions.values()) if (s.csrf.equals(activity.app.state.optString("csrf"))) return s;
        throw new AssertionError("the app has no session");
    }

    /** Runs the main looper until the app's background work has finished. */
    void settle() {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.app.busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
                shadowOf(Looper.getMainLooper()).idle();
                if (!activity.app.busy) return;
            }
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the app stayed busy: " + activity.app.operation);
    }

    List<View> views(View from) {
        List<View> all = new ArrayList<>();
        all.add(from);
        if (from instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) from).getChildCount(); i++) all.addAll(views(((ViewGroup) from).getChildAt(i)));
        return all;
    }

    /** The shown view whose text is exactly this, or null. */
    TextView text(String text) {
        for (View v : views(activity.getWindow().getDecorView())) if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
        return null;
    }

    EditText field(String description) {
        for (View v : views(activity.getWindow().getDecorView())) if (v instanceof EditText && description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription()) && v.isShown()) return (EditText) v;
        return null;
    }

    void click(String text) {
        TextView view = text(text);
        if (view == null) throw new AssertionError("no " + text + " on screen");
        view.performClick();
        settle();
    }
}
