package com.belbezo.android;

public final class R {
    public static final class anim {
        public static final int spinner = 2130771988;
    }
    public static final class drawable {
        public static final int icon = 2131232607;
        public static final int progress_hud_bg = 2131232701;
        public static final int spinner_0 = 2131232755;
        public static final int spinner_1 = 2131232756;
        public static final int spinner_10 = 2131232757;
        public static final int spinner_11 = 2131232758;
        public static final int spinner_2 = 2131232759;
        public static final int spinner_3 = 2131232760;
        public static final int spinner_4 = 2131232761;
        public static final int spinner_5 = 2131232762;
        public static final int spinner_6 = 2131232763;
        public static final int spinner_7 = 2131232764;
        public static final int spinner_8 = 2131232765;
        public static final int spinner_9 = 2131232766;
    }
    public static final class id {
        public static final int message = 2131362388;
        public static final int spinnerImageView = 2131362765;
    }
    public static final class layout {
        public static final int main = 2131558556;
        public static final int progress_hud = 2131558614;
    }
    public static final class string {
        public static final int app_name = 2131886176;
        public static final int simple_indeterminate = 2131886529;
    }
    public static final class style {
        public static final int ProgressHUD = 2131951881;
    }
}
