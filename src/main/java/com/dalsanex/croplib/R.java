package com.dalsanex.croplib;

public final class R {
    public static final class drawable {
        public static final int blue_translucent_button = 0x7f020012;
        public static final int blue_translucent_button_off = 0x7f020013;
        public static final int blue_translucent_button_on = 0x7f020014;
        public static final int camera_crop_height = 0x7f02001d;
        public static final int camera_crop_width = 0x7f02001e;
        public static final int indicator_autocrop = 0x7f020085;
        public static final int vault_pic = 0x7f0200c9;
    }
    public static final class id {
        public static final int image = 0x7f0a0025;
        public static final int save = 0x7f0a0026;
    }
    public static final class layout {
        public static final int cropimage = 0x7f03000d;
    }
    public static final class string {
        public static final int set_as_wallpaper = 0x7f060007;
    }
    public static final class style {
        public static final int BlueTranslucentButton = 0x7f07001a;
    }
}
