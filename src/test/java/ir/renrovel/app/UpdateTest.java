package ir.renrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Job 49: check, download (resumed), verify and install through the update panel. */
public class UpdateTest extends Screen {
    @Before public void clearRanges() { updates.ranges.clear(); }

    @Test public void checkOffersTheNewVersionDownloadResumesAndTheUnsignedFileIsRefused() {
        openPanel();
        press("بررسی نسخهٔ جدید");
        assertNotNull(shown("نسخهٔ جدید: 1.0.12 (21)"));
        assertNotNull(shown("نسخهٔ جدید آماده است."));
        updates.dropAfter = 70000;
        press("دریافت نسخهٔ جدید");
        assertEquals(70000, part().length());
        assertNotNull(shown("دریافت کامل نشد."));
        press("ادامهٔ دریافت");
        assertEquals(Arrays.asList("", "bytes=70000-"), updates.ranges);
        assertEquals(updates.bytes.length, activity.app.updates.received);
        assertNotNull(shown("این فایل برای به‌روزرسانی برنامه مناسب نیست."));
        assertFalse(part().exists() || apk().exists());
    }

    @Test public void bytesThatDoNotMatchTheAnnouncedHashAreRefusedAndDeleted() {
        openPanel();
        press("بررسی نسخهٔ جدید");
        updates.bytes[1000] ^= 1;
        try {
            press("دریافت نسخهٔ جدید");
        } finally {
            updates.bytes[1000] ^= 1;
        }
        assertNotNull(shown("صحت فایل تأیید نشد؛ دوباره دریافت کنید."));
        assertFalse(part().exists() || apk().exists());
        assertNotNull(shown("دریافت نسخهٔ جدید"));
    }

    /** The sign-in screen's update button; its label tells whether the start's check found the new version. */
    void openPanel() {
        launch();
        TextView button = text("به‌روزرسانی نرم‌افزار");
        (button != null ? button : text("نسخهٔ جدید آماده است · به‌روزرسانی")).performClick();
        await();
    }

    File part() { return activity.app.updates.part(activity.app.updates.release()); }

    File apk() { return activity.app.updates.apk(activity.app.updates.release()); }

    /** Runs the main looper until the update worker has finished checking or downloading. */
    void await() {
        long end = System.currentTimeMillis() + 20000;
        while ((activity.app.updates.checking || activity.app.updates.downloading) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        settle();
    }

    TextView shown(String label) {
        for (View v : views(activity.activePanel.getWindow().getDecorView())) if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
        return null;
    }

    void press(String label) {
        TextView view = shown(label);
        if (view == null) throw new AssertionError("no " + label + " in the update panel");
        view.performClick();
        await();
    }
}
