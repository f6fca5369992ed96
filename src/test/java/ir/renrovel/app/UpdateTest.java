/*
 * Drives the update panel against the update server in updates, whose bytes, dropAfter and
 * recorded Range headers the tests set and read. One download is cut and resumed, and the other
 * has a bit flipped so the hash check fails. Both must leave no partial or final file behind.
 */
package ir.renrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Check, download (resumed), verify and install through the update panel. */
public class UpdateTest extends Screen {
    /**
     * ranges accumulates requests, so it is emptied first to let each test compare the exact list.
     */
    @Before public void clearRanges() { updates.ranges.clear(); }

    @Test public void checkOffersTheNewVersionDownloadResumesAndTheUnsignedFileIsRefused() {
        openPanel();
        tap("بررسی نسخهٔ جدید");
        assertNotNull(find("نسخهٔ جدید: 1.0.12 (21)"));
        assertNotNull(find("نسخهٔ جدید آماده است."));
        updates.dropAfter = 70000;
        tap("دریافت نسخهٔ جدید");
        assertEquals(70000, part().length());
        assertNotNull(find("دریافت کامل نشد."));
        tap("ادامهٔ دریافت");
        // The first request sends no Range, recorded as an empty string, and the resume asks from
        // byte 70000, exactly the length kept in the part file.
        assertEquals(Arrays.asList("", "bytes=70000-"), updates.ranges);
        assertEquals(updates.bytes.length, activity.app.updates.received);
        assertNotNull(find("این فایل برای به‌روزرسانی برنامه مناسب نیست."));
        assertFalse(part().exists() || apk().exists());
    }

    @Test public void bytesThatDoNotMatchTheAnnouncedHashAreRefusedAndDeleted() {
        openPanel();
        tap("بررسی نسخهٔ جدید");
        // XOR with 1 flips the lowest bit of one byte; the finally puts it back, so the array is
        // left as it was even if the tap throws.
        updates.bytes[1000] ^= 1;
        try {
            tap("دریافت نسخهٔ جدید");
        } finally {
            updates.bytes[1000] ^= 1;
        }
        assertNotNull(find("صحت فایل تأیید نشد؛ دوباره دریافت کنید."));
        assertFalse(part().exists() || apk().exists());
        assertNotNull(find("دریافت نسخهٔ جدید"));
    }

    /** The sign-in screen's update button; its label tells whether the start's check found the new version. */
    void openPanel() {
        launch();
        View button = find("به‌روزرسانی نرم‌افزار");
        (button != null ? button : find("نسخهٔ جدید آماده است · به‌روزرسانی")).performClick();
        settle();
    }

    File part() { return activity.app.updates.part(activity.app.updates.release()); }

    File apk() { return activity.app.updates.apk(activity.app.updates.release()); }

    /** Runs the main looper until the update worker has finished checking or downloading, then until the app has settled. */
    @Override void settle() {
        // A 20-second cap keeps a stuck worker from hanging the test; the loop also sleeps so work
        // off the main thread can advance.
        long end = System.currentTimeMillis() + 20000;
        while ((activity.app.updates.checking || activity.app.updates.downloading) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        super.settle();
    }
}
