// Start of the app with the stand-ins (not a test): starts the site and update server stand-ins on
// 127.0.0.1, points the app at them, installs the key store stand-in, launches MainActivity as the
// launcher would under Robolectric, and saves the screen as a PNG whose path it prints.
package ir.renrovel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.DeviceKeyStore;
import stubs.Site;
import stubs.UpdateServer;

public final class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public static class Launch {
        @Test public void launch() throws Exception {
            DeviceKeyStore.install();
            Site site = Site.start();
            System.setProperty("renrovel.site", site.address());
            UpdateServer updates = UpdateServer.start();
            ((TimesApp) RuntimeEnvironment.getApplication()).updates.connections = updates::open;
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ir.renrovel.app");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            long end = System.currentTimeMillis() + 20000;
            while ((activity.app.busy || activity.app.updates.checking || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("user.dir"), "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("site stand-in: " + site.address());
            System.out.println("update server stand-in: " + updates.address());
            System.out.println("screen saved: " + png.getAbsolutePath());
            site.stop();
            updates.stop();
        }
    }
}
