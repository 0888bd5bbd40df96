package syronor.support.kemcoeulalib;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
