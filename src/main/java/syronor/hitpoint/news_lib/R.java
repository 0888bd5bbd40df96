package syronor.hitpoint.news_lib;

public final class R {

    public static final class drawable {
        public static final int close_tab = 2130837581;
        public static final int kemcobanner = 2130837606;
        public static final int kemcobanner_en = 2130837607;
        public static final int news_icon_01_1 = 2130837608;
        public static final int news_icon_01_2 = 2130837609;
        public static final int news_icon_01_3 = 2130837610;
        public static final int news_icon_01_4 = 2130837611;
        public static final int news_icon_01_5 = 2130837612;
        public static final int news_icon_01_6 = 2130837613;
        public static final int news_icon_01_7 = 2130837614;
        public static final int news_icon_01_8 = 2130837615;
        public static final int news_icon_01_9 = 2130837616;
    }
}
