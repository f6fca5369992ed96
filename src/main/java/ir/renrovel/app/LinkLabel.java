/*
 * Gives a short label for a link: the https host without www, or the fallback link word for any
 * other input.
 */
package ir.renrovel.app;

import java.net.URI;

final class LinkLabel {
    static String shortName(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return host != null && "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
                    ? host.replaceFirst("(?i)^www\\.", "") : "پیوند";
        } catch (Exception ignored) {
            return "پیوند";
        }
    }
}
