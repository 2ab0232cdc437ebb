package com.syralin.mahjongsoulsdk;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int normal = 2131492868;
        public static final int normal_background = 2131492869;
        public static final int normal_foreground = 2131492870;
        public static final int normal_round = 2131492871;
        public static final int summer = 2131492872;
        public static final int summer_background = 2131492873;
        public static final int summer_foreground = 2131492874;
        public static final int summer_round = 2131492875;
        public static final int winter = 2131492876;
        public static final int winter_background = 2131492877;
        public static final int winter_foreground = 2131492878;
        public static final int winter_round = 2131492879;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623968;

        private string() {
        }
    }
}
