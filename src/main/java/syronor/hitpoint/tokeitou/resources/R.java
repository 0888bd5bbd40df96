package syronor.hitpoint.tokeitou.resources;

public final class R {

    public static final class layout {
        public static final int eula_activity = 2130903066;
    }

    public static final class id {
        public static final int eula_bt_close = 2131492952;
        public static final int eula_webview = 2131492953;
    }

    public static final class drawable {
        public static final int small_icon = 2130837618;
    }
}
