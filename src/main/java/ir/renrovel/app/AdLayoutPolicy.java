/*
 * Ad width is the floor of 90% of available, capped at limit, minimum 1.
 */
package ir.renrovel.app;

final class AdLayoutPolicy {
    static int width(int available, int limit) {
        int ninety = (int) Math.floor(Math.max(1, available) * .9);
        return Math.max(1, Math.min(ninety, Math.max(1, limit)));
    }
}
