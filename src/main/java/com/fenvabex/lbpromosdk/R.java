package com.fenvabex.lbpromosdk;

public final class R {
    public static final class anim {
        public static final int lbpromo_dialog_ani_enter = 2130968588;
        public static final int lbpromo_dialog_ani_exit = 2130968589;
    }

    public static final class drawable {
        public static final int lbpromo_close = 2130837660;
        public static final int lbpromo_download = 2130837661;
        public static final int lbpromo_fly_ads = 2130837662;
    }

    public static final class id {
        public static final int lbpromo_bottom_layout = 2131361931;
        public static final int lbpromo_close_button = 2131361930;
        public static final int lbpromo_download_button = 2131361932;
        public static final int lbpromo_floater_frame = 2131361927;
        public static final int lbpromo_floater_img = 2131361928;
        public static final int lbpromo_image = 2131361929;
    }

    public static final class layout {
        public static final int lbpromo_floater_layout = 2130903078;
        public static final int lbpromo_interstitial_layout = 2130903079;
    }

    public static final class string {
        public static final int lbpromo_floater_frame_desp = 2131034234;
        public static final int lbpromo_floater_image_desp = 2131034235;
        public static final int lbpromo_notifi_title = 2131034200;
        public static final int lbpromo_notifi_title_suffix = 2131034201;
    }

    public static final class style {
        public static final int lbpromo_dialog_style = 2131165567;
        public static final int lbpromo_dialog_style_anim = 2131165568;
    }
}
