package ir.renrovel.app;

public final class BuildConfig {
    public static final boolean BAZAAR_EDITION = false;
}
