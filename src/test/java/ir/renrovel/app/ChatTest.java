package ir.renrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.Site;

public class ChatTest extends Screen {
    @Test public void sendShowsTheStreamedAnswerAndKeepsIt() throws Exception {
        launch();
        Site.Account account = signIn("Sara");
        type("سلام دنیای روشن");
        press("ارسال پیام");
        until(() -> activity.streamView != null && activity.streamView.getText().toString().startsWith("پیام شما"));
        assertTrue(activity.app.busy && activity.streamView.isShown());
        settle();
        JSONArray messages = messages();
        assertEquals(2, messages.length());
        assertEquals("سلام دنیای روشن", shown(messages.getJSONObject(0)));
        assertTrue(shown(messages.getJSONObject(1)).startsWith("پیام شما 3 واژه دارد: «سلام دنیای روشن»."));
        String saved = new String(activity.app.vault.get("private_conversations_" + account.id), StandardCharsets.UTF_8);
        assertTrue(saved.contains("پیام شما 3 واژه دارد"));
    }

    // ---- helpers ----

    void type(String text) { field("متن پیام").setText(text); }

    /** Clicks the shown view with this content description. */
    void press(String description) {
        for (View v : views(activity.getWindow().getDecorView()))
            if (description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription()) && v.isShown()) { v.performClick(); return; }
        throw new AssertionError("no " + description + " on screen");
    }

    /** Runs the main looper a task at a time until the condition holds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain");
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(2); else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    JSONArray messages() { return activity.app.findConversation(activity.app.conversation).optJSONArray("messages"); }

    /** The texts shown in a message's view, one a line. */
    String shown(JSONObject message) {
        StringBuilder out = new StringBuilder();
        for (View v : views(activity.messageViews.get(message.optLong("id"))))
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(out.length() == 0 ? "" : "\n").append(((TextView) v).getText());
        return out.toString();
    }
}
