package syronor.support.kemcoeulalib;

public final class R {

    public static final class attr {
        public static int metaButtonBarButtonStyle = 2130771969;
        public static int metaButtonBarStyle = 2130771968;
    }

    public static final class color {
        public static int black_overlay = 2130968576;
    }

    public static final class drawable {
        public static int ic_launcher = 2130837504;
    }

    public static final class style {
        public static int ButtonBar = 2131099649;
        public static int ButtonBarButton = 2131099650;
        public static int FullscreenActionBarStyle = 2131099651;
        public static int FullscreenTheme = 2131099648;
    }

    public static final class string {
        public static int app_name = 2131034112;
        public static int dummy_button = 2131034113;
        public static int dummy_content = 2131034114;
    }

    public static final class id {
        public static int eula_bt_close = 2131165184;
        public static int eula_webview = 2131165185;
    }

    public static final class layout {
        public static int eula_activity = 2130903040;
    }

    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = {2130771968, 2130771969};
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 0;
    }
}
