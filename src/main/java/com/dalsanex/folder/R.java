package com.dalsanex.folder;

public final class R {
    public static final class drawable {
        public static final int arrow = 0x7f020009;
        public static final int btn_close = 0x7f02001c;
        public static final int folder_arrow_down = 0x7f020027;
        public static final int ic_menu_add = 0x7f02006c;
        public static final int icon = 0x7f020076;
        public static final int icon_folder = 0x7f02007b;
        public static final int rounded_border_dark = 0x7f0200a1;
    }
    public static final class id {
        public static final int Button01 = 0x7f0a0047;
        public static final int Button02 = 0x7f0a0048;
        public static final int LinearLayout01 = 0x7f0a0015;
        public static final int ListView01 = 0x7f0a0045;
        public static final int TextView01 = 0x7f0a0009;
        public static final int arrowView1 = 0x7f0a0046;
        public static final int editText1 = 0x7f0a0043;
        public static final int imageView1 = 0x7f0a001c;
        public static final int textView1 = 0x7f0a000f;
    }
    public static final class layout {
        public static final int edittext = 0x7f030011;
        public static final int folderselector = 0x7f03001a;
        public static final int folderselector_listview = 0x7f03001b;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int cancel = 0x7f060003;
        public static final int hello = 0x7f060001;
        public static final int no_folders = 0x7f060004;
        public static final int selectFolder = 0x7f060002;
    }
    public static final class style {
        public static final int arrowview = 0x7f070002;
    }
}
