/*
 * Tests the advertising features against the stub site: native ad cards under answers, the
 * free-message quota with its rewarded video, and maintenance mode. SiteAds exposes server-side
 * counters and switches that the tests read or flip, and Robolectric shadows stand in for the
 * popup menu, toasts, the video view and the media player. Asynchronous work is awaited with until
 * or settle before each check. The helpers find views by tag, press the popup's Hide ad entry, and
 * build a prepared MediaPlayer of a chosen length.
 */
package ir.renrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import stubs.Site;
import stubs.SiteAds;

public class AdsTest extends Screen {
    @Test public void anAnswerCarriesAnAdThatCountsItsViewAndClickAndHidesFromItsMenu() throws Exception {
        launch();
        Site.Account account = signIn("Ava");
        send("یک رمان و کتاب شعر پیشنهاد بده");
        JSONObject answer = messages().getJSONObject(1);
        // The ad card is found by tag inside the answer's own message view.
        View card = tagged(activity.messageViews.get(answer.getLong("id")), "native-saved-ad");
        assertTrue(card.isShown() && card.getContentDescription().toString().contains("کتاب‌های تازهٔ داستان و شعر"));
        // The app's native ad record for the answer carries token196, which keys the stub's served
        // record with its view and click counters.
        JSONObject served = SiteAds.of(site).served.get(activity.app.nativeAds.get(answer.getLong("id")).getString("token196"));
        // The view is counted asynchronously, so the test polls until the counter reaches one.
        until(() -> served.getInt("views") == 1);
        ImageView image = (ImageView) ((ViewGroup) tagged(card, "ad-media")).getChildAt(0);
        until(() -> image.getDrawable() != null);
        card.performClick();
        until(() -> served.getInt("clicks") == 1);
        assertEquals("https://www.ketabsara.example/new", shadowOf(activity).getNextStartedActivity().getDataString());
        // The menu's Hide ad after the session ended hides nothing.
        tagged(card, "ad-menu").performClick();
        // The latest popup window is the ad menu just opened.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Setting the stub session's user to 0 ends the session before Hide is pressed, so hiding
        // must fail quietly with no toast.
        session().user = 0;
        activity.app.refresh();
        settle();
        hide(menu);
        assertNull(ShadowToast.getTextOfLatestToast());
        session().user = account.id;
        activity.app.refresh();
        settle();
        // After the session returns, switching to the first conversation and rendering rebuilds
        // the message views, so the card is looked up again.
        activity.app.switchConversation(activity.app.array("conversations").getJSONObject(0).getLong("id"));
        activity.render();
        settle();
        card = tagged(activity.messageViews.get(answer.getLong("id")), "native-saved-ad");
        tagged(card, "ad-menu").performClick();
        hide(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertFalse(card.isShown());
        assertEquals("این تبلیغ از گفت\u200cوگوی شما مخفی شد.", ShadowToast.getTextOfLatestToast());
        activity.render();
        settle();
        // After a fresh render the card is gone, so the hide outlived the view that showed it.
        assertNull(tagged(activity.messageViews.get(answer.getLong("id")), "native-saved-ad"));
    }

    @Test public void aUsedUpQuotaShowsItsCardTellsItOnceAndAFullVideoResetsIt() throws Exception {
        launch();
        signIn("Dara");
        // Five sends use up the free quota, which brings up the quota card and one toast.
        for (int i = 1; i <= 5; i++) send("پرسش شمارهٔ " + i);
        assertNotNull(tagged(activity.root, "quota-card"));
        assertEquals("سهمیهٔ رایگان پیام تمام شد.", ShadowToast.getTextOfLatestToast());
        // The toast record is cleared so the next check can prove a refresh brings back the card
        // without a second toast.
        ShadowToast.reset();
        activity.app.refresh();
        settle();
        assertNotNull(tagged(activity.root, "quota-card"));
        assertNull(ShadowToast.getTextOfLatestToast());
        send("پرسش ششم");
        assertEquals(ChatQuota.message(activity.app.state.getJSONObject("advertising_status")), activity.app.error);
        // Ten messages are the five question and answer pairs; the refused sixth question adds
        // nothing.
        assertEquals(10, messages().length());
        tap("دیدن ویدیو و ریست مصرف");
        View dialog = activity.videoDialog.getWindow().getDecorView();
        VideoView video = null;
        for (View v : views(dialog)) if (v instanceof VideoView) video = (VideoView) v;
        ShadowVideoView player = shadowOf(video);
        // The reward video is served by the local stub over https.
        assertTrue(player.getVideoURIString().startsWith("https://127.0.0.1:"));
        // The player reports a 15-second video, so the claim button can tell an early claim from a
        // finished one.
        player.getOnPreparedListener().onPrepared(media(15000));
        TextView claim = (TextView) tagged(dialog, "reward-claim");
        // Claiming before the video ended resets nothing.
        claim.performClick();
        settle();
        // The dialog stays open, no error appears and the quota is still exhausted.
        assertTrue(activity.videoDialog.isShowing() && activity.app.error.isEmpty() && activity.app.state.getJSONObject("advertising_status").getBoolean("exhausted"));
        player.getOnCompletionListener().onCompletion(null);
        // Completion enables the claim button asynchronously.
        until(claim::isEnabled);
        claim.performClick();
        settle();
        assertNull(activity.videoDialog);
        assertNull(tagged(activity.root, "quota-card"));
        // The refused sixth question is still in the composer, so tapping send adds one more pair
        // and makes 12 messages.
        tap("ارسال پیام");
        assertEquals(12, messages().length());
    }

    @Test public void maintenanceRefusesChatAndSendingWaitsUntilItEnds() throws Exception {
        launch();
        signIn("Kian");
        String notice = "گفتگو تا یک ساعت دیگر در حال به‌روزرسانی است.";
        SiteAds.of(site).maintenance(true, notice);
        try {
            send("سلام");
            assertEquals(notice, activity.app.error);
            // The refused message stays in the list, flagged failed.
            assertTrue(messages().getJSONObject(0).getBoolean("failed"));
            // Sending again during maintenance stays on the device.
            send("سلام دوباره");
            assertEquals(notice, activity.app.error);
            // The second send never reaches the list and its text stays in the composer.
            assertEquals(1, messages().length());
            assertEquals("سلام دوباره", field("متن پیام").getText().toString());
        } finally {
            // Maintenance is switched off in finally so it cannot leak into other tests that share
            // the stub site.
            SiteAds.of(site).maintenance(false, "");
        }
        activity.app.refresh();
        settle();
        tap("ارسال پیام");
        // The one failed message plus the new question and its answer make three.
        assertEquals(3, messages().length());
        assertTrue(messages().getJSONObject(2).getString("text").contains("سلام دوباره"));
    }

    void hide(PopupWindow menu) {
        // A null content description is treated as empty; every view described as Hide ad is
        // clicked, and settle then lets the hide finish.
        for (View v : views(menu.getContentView())) if ("Hide ad".contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) v.performClick();
        settle();
    }

    View tagged(View from, String tag) {
        // Returns the first view carrying the tag in the order views walks them, or null if none
        // does.
        for (View v : views(from)) if (tag.equals(v.getTag())) return v;
        return null;
    }

    static MediaPlayer media(int millis) throws Exception {
        // Registers a fake media length for the data source "reward" (prepare delay 0), so
        // preparing a real MediaPlayer from it reports that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("reward"), new ShadowMediaPlayer.MediaInfo(millis, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource("reward");
        media.prepare();
        return media;
    }
}
