/*
 * Launches the app and checks that the sign-in form shows, that no one is signed in, and that the
 * app's state carries the site's terms version and its session's csrf token.
 */
package ir.renrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest extends Screen {
    @Test public void startShowsTheSignInScreenWithTheSitesState() throws Exception {
        launch();
        assertNotNull(field("ایمیل"));
        assertNotNull(field("رمز عبور"));
        assertNotNull(find("ورود"));
        assertNull(activity.app.user());
        assertEquals("2026-01", activity.app.state.getJSONObject("legal").optString("terms_version"));
        assertEquals(activity.app.state.optString("csrf"), site.sessions.values().iterator().next().csrf);
    }
}
