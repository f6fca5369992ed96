package ir.renrovel.app;

/** Fills the chat screen's quota holder and tells each new exhausted-quota episode once. */
final class QuotaNotice {
    static void showOnce(MainActivity activity) { throw new UnsupportedOperationException("issue 9"); }
}
