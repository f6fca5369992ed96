/*
 * Turns a small Markdown subset into styled Android text, one line at a time. Fenced blocks are
 * shown in a monospace font on the given background. Other lines may be headings, quotes or
 * bullets, and inline bold, code and http(s) links are styled inside them.
 */
package ir.renrovel.app;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Markdown {
    static CharSequence render(String source, int codeBackground) {
        SpannableStringBuilder output = new SpannableStringBuilder();
        // The limit of -1 keeps trailing empty lines, so blank lines at the end are not lost.
        String[] lines = source.split("\n", -1);
        boolean code = false;
        for (String line : lines) {
            // A fence line switches code mode on or off and is itself left out of the output.
            if (line.trim().startsWith("```")) {
                code = !code;
                continue;
            }
            int start = output.length();
            boolean heading = !code && line.matches("^#{1,4} .*");
            boolean quote = !code && line.startsWith("> ");
            if (heading) line = line.replaceFirst("^#{1,4} ", "");
            if (quote) line = line.substring(2);
            // In code mode no Markdown is read, while outside it a leading dash or asterisk bullet
            // becomes a bullet symbol.
            if (!code) line = line.replaceFirst("^[-*] ", "• ");
            if (code) {
                output.append(line);
                output.setSpan(new TypefaceSpan("monospace"), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                output.setSpan(new BackgroundColorSpan(codeBackground), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // The alternatives are bold, inline code, and a link whose target starts with http
                // or https. For example, in "**a** `b`" group 1 is "a" and then group 2 is "b".
                Matcher matcher = Pattern.compile("\\*\\*(.+?)\\*\\*|`([^`]+)`|\\[([^]]+)\\]\\((https?://[^ )]+)\\)").matcher(line);
                int last = 0;
                while (matcher.find()) {
                    output.append(line.substring(last, matcher.start()));
                    int inline = output.length();
                    // Only the inner text is kept, with the markers and any link target removed.
                    output.append(matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
                    if (matcher.group(1) != null) output.setSpan(new StyleSpan(Typeface.BOLD), inline, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    else if (matcher.group(2) != null) {
                        output.setSpan(new TypefaceSpan("monospace"), inline, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        output.setSpan(new BackgroundColorSpan(codeBackground), inline, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else output.setSpan(new URLSpan(matcher.group(4)), inline, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    last = matcher.end();
                }
                output.append(line.substring(last));
                if (heading) {
                    output.setSpan(new StyleSpan(Typeface.BOLD), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    output.setSpan(new RelativeSizeSpan(1.18f), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (quote) output.setSpan(new StyleSpan(Typeface.ITALIC), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            output.append('\n');
        }
        // Each line ends with a newline, so the last one is removed. An empty source gives an
        // empty result.
        if (output.length() > 0) output.delete(output.length() - 1, output.length());
        return output;
    }
}
