/*
 * This base class drives the app through its real launcher entry against the Site server. The
 * class setup installs the device key store and the public web server, starts the Site and the
 * update server once per JVM, and publishes the site address as a system property before any test
 * launches. Per test, update connections are routed to the update server and cookies are dropped
 * afterwards. Tests then launch, sign in, and act by visible label; each action that may start
 * background work is followed by settle, which blocks until app.busy is false and the main looper
 * is idle.
 */
package ir.renrovel.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.CookieHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.DeviceKeyStore;
import stubs.PublicWeb;
import stubs.Site;
import stubs.UpdateServer;

/** Drives the app as a person would: launched by the launcher, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {
    /**
     * Static and created only when null, so every test class in the JVM shares one Site and one
     * UpdateServer.
     */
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

    /**
     * Runs before each test, because each test gets a fresh application whose update connections
     * must point at the update server again.
     */
    @Before public void updateServer() { ((TimesApp) RuntimeEnvironment.getApplication()).updates.connections = updates::open; }

    /**
     * Resets the default cookie handler after each test, so no session cookie carries over to the
     * next.
     */
    @After public void forgetCookies() { CookieHandler.setDefault(null); }

    MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ir.renrovel.app");
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Signs a new account in behind the screen (its session on the site), then refreshes. */
    Site.Account signIn(String name) {
        // site.nextId keeps e-mails unique when names repeat; for example, "Sara" becomes sara,
        // then the id, then @example.com.
        Site.Account account = site.createAccount(name, name.toLowerCase().replace(' ', '.') + site.nextId() + "@example.com", "password-" + name);
        account.verified = true;
        // The account is attached to the app's existing session on the server, found by its csrf
        // token, so the app is signed in without using the sign-in screen.
        session().user = account.id;
        activity.app.refresh();
        settle();
        return account;
    }

    /** The app's session on the site. */
    Site.Session session() {
        // Matches on the csrf token held in the app state and fails the test if no session has
        // that token.
        for (Site.Session s : site.sessions.values()) if (s.csrf.equals(activity.app.state.optString("csrf"))) return s;
        throw new AssertionError("the app has no session");
    }

    /** Runs the main looper until the app's background work has finished. */
    void settle() {
        // The wait is measured in wall-clock time because background threads run on real time, not
        // on the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.app.busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
                shadowOf(Looper.getMainLooper()).idle();
                // After a quiet moment the looper is idled again, and the method returns only if
                // no work started in between; otherwise it keeps polling until 20 seconds have
                // passed.
                if (!activity.app.busy) return;
            }
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (System.currentTimeMillis() < end);
        // The failure names app.operation, which is the work still in progress.
        throw new AssertionError("the app stayed busy: " + activity.app.operation);
    }

    List<View> views(View from) {
        List<View> all = new ArrayList<>();
        all.add(from);
        // Depth-first and parent before children, so lookups follow the on-screen tree order.
        if (from instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) from).getChildCount(); i++) all.addAll(views(((ViewGroup) from).getChildAt(i)));
        return all;
    }

    /** Views of the shown dialogs, the newest dialog first, then the activity's. */
    List<View> shown() {
        List<View> all = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest dialog first, skipping dismissed ones, so a label on a dialog wins over the same
        // label on the screen beneath it.
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) all.addAll(views(dialogs.get(i).getWindow().getDecorView()));
        all.addAll(views(activity.getWindow().getDecorView()));
        return all;
    }

    /**
     * Null-safe, and contentEquals compares against any CharSequence, including styled text.
     */
    static boolean sameText(String label, CharSequence text) { return text != null && label.contentEquals(text); }

    /** The first shown view of this kind whose content description, text or hint is the label, or null. */
    <T extends View> T find(Class<T> kind, String label) {
        for (View v : shown())
            if (kind.isInstance(v) && v.isShown() && (sameText(label, v.getContentDescription())
                    || v instanceof TextView && (sameText(label, ((TextView) v).getText()) || sameText(label, ((TextView) v).getHint())))) return kind.cast(v);
        return null;
    }

    /** The shown view whose content description, text or hint is the label (on the dialogs first, then the screen), or null. */
    View find(String label) { return find(View.class, label); }

    /** The shown text field whose hint or content description is the label, or null. */
    EditText field(String label) { return find(EditText.class, label); }

    /** Types the text into the shown field with this hint or description, then lets the app settle. */
    void type(String label, String text) {
        EditText field = field(label);
        assertNotNull("no field " + label, field);
        field.setText(text);
        settle();
    }

    /** Clicks the view with this label, or its nearest clickable ancestor, and returns while the app may still be working. */
    void press(String label) {
        View view = find(label);
        assertNotNull("no " + label + " on screen", view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** Presses the view with this label, then lets the app settle. */
    void tap(String label) {
        press(label);
        settle();
    }

    /** Types the text into the composer and sends it. */
    void send(String text) {
        type("متن پیام", text);
        tap("ارسال پیام");
    }

    /** The open conversation's messages. */
    JSONArray messages() { return activity.app.findConversation(activity.app.conversation).optJSONArray("messages"); }

    /** Runs the main looper a task at a time, its clock moving on while nothing is due, until the condition holds. */
    void until(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain");
            // Pending tasks run one at a time. When the looper is idle, its clock moves on 10 ms
            // and the thread sleeps 2 ms so background threads can post results, with a 10-second
            // wall-clock limit.
            if (!looper.isIdle()) looper.runOneTask();
            else { looper.idleFor(Duration.ofMillis(10)); Thread.sleep(2); }
        }
    }
}
