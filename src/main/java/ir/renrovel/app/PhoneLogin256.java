package ir.renrovel.app;

import android.widget.LinearLayout;

import org.json.JSONObject;

/** Sign-in by mobile number and an SMS code. */
final class PhoneLogin256 {
    /** The phone-login modes this class draws itself. */
    static boolean ownMode(String mode) { return false; }

    static void render(MainActivity m) { throw new UnsupportedOperationException("issue 3"); }

    /** The state's login_methods, or an empty object. */
    static JSONObject methods(MainActivity m) {
        JSONObject methods = m.app.state.optJSONObject("login_methods");
        return methods == null ? new JSONObject() : methods;
    }

    /** Its entry on the sign-in screen when the site offers phone login. */
    static void options(MainActivity m, LinearLayout layout) { }
}
