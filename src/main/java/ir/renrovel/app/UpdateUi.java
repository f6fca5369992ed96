package ir.renrovel.app;

/** The software update panel over app.updates. */
final class UpdateUi {
    static void open(MainActivity activity) { throw new UnsupportedOperationException("issue 10"); }
}
