/*
 * Small view helpers for MainActivity screens. They cover the accessibility role, the Google
 * sign-in button, the themed field background, input setup, digit normalisation and error display.
 * They share no state; each reads the activity's theme fields and busy flag at call time.
 */
package ir.renrovel.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class UiPolish {
    /**
     * Makes accessibility services announce a plain view, such as a LinearLayout, as a Button.
     */
    static void buttonRole(View view) {
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName());
            }
        });
    }

    /**
     * The row holds a 20×20 logo, a weighted label and an empty 20×1 view that balances the logo,
     * so the label stays centred. Colours follow activity.dark. While the app is busy the button
     * is disabled at half opacity; a click calls googleAuth.
     */
    static View googleButton(final MainActivity activity, String label) {
        LinearLayout button = activity.row(); button.setGravity(Gravity.CENTER_VERTICAL); button.setMinimumHeight(activity.dp(48)); activity.pad(button, 12, 10);
        int fill = Color.parseColor(activity.dark ? "#131314" : "#FFFFFF"), stroke = Color.parseColor(activity.dark ? "#8E918F" : "#747775");
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22747775), activity.shape(fill, 24, stroke), null));
        // The logo and label are hidden from accessibility, so only the row's content description,
        // the label, is read.
        ImageView mark = new ImageView(activity); mark.setImageResource(R.drawable.google_g); mark.setScaleType(ImageView.ScaleType.FIT_CENTER); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); button.addView(mark, activity.lp(20, 20));
        TextView text = activity.text(label, 14, Color.parseColor(activity.dark ? "#E3E3E3" : "#1F1F1F")); text.setGravity(Gravity.CENTER); text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); text.setPadding(activity.dp(10), 0, activity.dp(10), 0); button.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button.addView(new View(activity), activity.lp(20, 1)); button.setContentDescription(label); button.setFocusable(true); button.setEnabled(!activity.app.busy); button.setAlpha(activity.app.busy ? .5f : 1); button.setOnClickListener(view -> activity.googleAuth()); buttonRole(button); return button;
    }

    static Drawable fieldBackground(MainActivity activity) {
        // StateListDrawable uses the first state set that matches, so disabled is tested before
        // focused, and the empty set is the fallback.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { -android.R.attr.state_enabled }, activity.shape(activity.bg, 14, activity.line));
        drawable.addState(new int[] { android.R.attr.state_focused }, activity.shape(activity.surface, 14, activity.accent));
        drawable.addState(new int[0], activity.shape(activity.surface, 14, activity.line));
        return drawable;
    }

    /**
     * The last field gets Done and the others Next. The no-extract flag keeps the full-screen
     * editor from appearing. A null autofill hint excludes the field from autofill.
     */
    static void field(MainActivity activity, EditText input, String label, String value, int type, String autofill, boolean last) {
        input.setInputType(type); input.setTypeface(activity.font); input.setText(value); input.setContentDescription(label); input.setEnabled(!activity.app.busy);
        input.setImeOptions((last ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT) | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if (autofill != null) input.setAutofillHints(autofill); else input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }

    /**
     * Replaces every Unicode decimal digit with its ASCII digit and leaves other characters as
     * they are. For example, Arabic-Indic one, two, then "a" become "12a".
     */
    static String digits(String text) {
        StringBuilder builder = new StringBuilder(); for (int i = 0; i < text.length(); i++) { char c = text.charAt(i); int digit = Character.digit(c, 10); builder.append(digit >= 0 ? (char) ('0' + digit) : c); } return builder.toString();
    }

    /**
     * Requests focus after setting the error, so the error message is shown at that field.
     */
    static void error(EditText input, String message) { input.setError(message); input.requestFocus(); }
}
