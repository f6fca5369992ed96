/*
 * These Robolectric tests cover the prompt library and the photo atelier. Each test launches
 * MainActivity, signs a fresh account in on the Site server and then drives the screen by visible
 * label through the Screen helpers. Assertions check both what the screen shows and what landed in
 * the account's server-side data map, so a UI action and the request it should or should not send
 * are verified together. The deliver helper answers an activity-for-result that the app has
 * already started, so it can only follow the tap that starts one.
 */
package ir.renrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Site;

/** Work prompts and saved prompts; the photo atelier. */
public class LibraryTest extends Screen {
    /** Signs in and opens the atelier from the library panel. */
    Site.Account atelier(String name) {
        launch();
        Site.Account account = signIn(name);
        // promptLibrary is called on the activity directly instead of through navigation, so the
        // entry tapped next must be on the panel that call shows.
        activity.promptLibrary();
        tap("ورود به آتلیهٔ من");
        return account;
    }

    @Test public void workPromptsFillSaveAndUseASavedPrompt() {
        launch();
        signIn("Sara");
        WorkspaceUi.navigation(activity);
        tap("کتابخانهٔ پرامپت");
        tap("ورود به پرامپت‌های کاری");
        assertNotNull(find("6 پرامپت"));
        assertNotNull(find("قفل · دسترسی به ChatGPT6"));
        // type settles before returning, so the count label read next already reflects the filter:
        // six prompts before it, one after.
        type("جست‌وجو در پرامپت‌ها…", "بازبینی");
        assertNotNull(find("1 پرامپت"));
        tap("انتخاب پرامپت");
        type("کد را بنویسید", "x = 1");
        assertNotNull(find("این کد را بازبینی کن و اشکال‌هایش را بگو: x = 1"));
        tap("ذخیرهٔ پرامپت");
        // The save is confirmed in an AlertDialog whose positive button is clicked through the
        // shadow, and settle then waits for the save to finish before going back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        tap("بازگشت");
        tap("ذخیره‌شده‌ها");
        assertNotNull(find("بازبینی کد"));
        tap("باز کردن");
        tap("استفاده در گفتگو");
        // Using the saved prompt copies its filled text into the app's draft, switches to tab 0
        // and closes the panel.
        assertEquals("این کد را بازبینی کن و اشکال‌هایش را بگو: x = 1", activity.app.draft);
        assertEquals(0, activity.tab);
        assertFalse(activity.activePanel.isShowing());
    }

    @Test public void atelierPicksAPhotoGeneratesAndSaves() throws Exception {
        atelier("Nika");
        assertNotNull(find("4 از 8 پرامپت باز"));
        tap("پرتره · 1 / 2");
        tap("انتخاب");
        assertNotNull(find("پرترهٔ کلاسیک"));
        tap("انتخاب عکس");
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // A 64x48 picture whose left half is 0x2050E0 and right half 0xF0F0F0, so it is not square
        // and its right side carries no tint of its own.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) picture.setRGB(x, y, x < 32 ? 0x2050E0 : 0xF0F0F0);
        File photo = File.createTempFile("reference", ".jpg"), saved = File.createTempFile("atelier", ".jpg");
        ImageIO.write(picture, "jpg", photo);
        // deliver fails unless the pending request uses PhotoStudio.PICK, then hands back the temp
        // JPEG as the chosen photo.
        deliver(PhotoStudio.PICK, Uri.fromFile(photo));
        assertNotNull(find("عکسم را بساز"));
        tap("عکسم را بساز");
        assertEquals("عکس شما آماده است.", ShadowToast.getTextOfLatestToast());
        tap("ذخیرهٔ عکس");
        // The save step must have started a request with code 105; answering it with the second
        // temp file's uri makes the app write the result there.
        deliver(105, Uri.fromFile(saved));
        BufferedImage made = ImageIO.read(saved);
        // The result is square even though the 64x48 input was not.
        assertEquals(made.getWidth(), made.getHeight());
        int rgb = made.getRGB(made.getWidth() - 2, made.getHeight() / 2);
        // The sample sits at the right edge at mid-height, where the input was near neutral, so a
        // red channel more than 30 above blue can only come from the applied tint.
        assertTrue("recoloured in the classic tint", (rgb >> 16 & 255) > (rgb & 255) + 30);
        tap("اشتراک عکس");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream must be a content uri under the app's studio authority, not the file
        // uri the image was saved to.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://ir.renrovel.app.studio/"));
    }

    /** Answers the activity the app started for a result with this uri. */
    void deliver(int requestCode, Uri uri) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Checking the request code makes an unexpected launch fail here, not at a later
        // assertion.
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    @Test public void anElevenCharacterInviteCodeIsRefusedBeforeItIsSent() {
        Site.Account friend = site.createAccount("Dara", "dara" + site.nextId() + "@example.com", "password-dara");
        // The friend's 12-character code is written straight into the server data, so only the
        // client-side length check can refuse the 11-character attempt.
        friend.data.put("invite_code", "0A1B2C3D4E5F");
        Site.Account me = atelier("Roya");
        type("کد دعوت", "0A1B2C3D4E5");
        tap("ثبت کد دعوت");
        assertEquals("کد دعوت ۱۲رقمی را وارد کنید.", ShadowToast.getTextOfLatestToast());
        // invited_by staying null shows the short code never reached the server.
        assertNull(me.data.get("invited_by"));
        type("کد دعوت", "0A1B2C3D4E5F");
        tap("ثبت کد دعوت");
        assertEquals("۲ پرامپت جدید برای تو و دوستت باز شد.", ShadowToast.getTextOfLatestToast());
        // A valid code raises the unlocked count from 4 to 5 of 8.
        assertNotNull(find("5 از 8 پرامپت باز"));
    }

    @Test public void generatingWithNoPhotoSendsNothing() {
        Site.Account me = atelier("Kian");
        tap("سینمایی · 1 / 2");
        tap("انتخاب");
        assertFalse(find("عکسم را بساز").isEnabled());
        // The tap still calls performClick on the disabled button; the next two assertions show no
        // studio request was recorded and no ready message appeared.
        tap("عکسم را بساز");
        assertNull(me.data.get("studio_requests"));
        assertNull(find("عکس شما آماده است"));
    }

    @Test public void aDeepLinkToAnotherHostIsIgnored() {
        launch();
        signIn("Leila");
        // The host only contains the expected name as a suffix label, and the intent must leave
        // activePanel null.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pixora.evil.example/studio.php?style=atelier-neon")));
        settle();
        assertNull(activity.activePanel);
        // The same path and query on the expected host opens the requested style.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pixora.example/studio.php?style=atelier-neon")));
        settle();
        assertNotNull(find("شب نئونی"));
    }
}
