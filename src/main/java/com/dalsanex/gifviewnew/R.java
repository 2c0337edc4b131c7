package com.dalsanex.gifviewnew;

public final class R {
    public static final class drawable {
        public static final int gal_bar_bg=0x7f020028;
        public static final int galbtn=0x7f020032;
        public static final int galbtn_click=0x7f020033;
        public static final int galbtn_on=0x7f020034;
        public static final int gif_backward_icon=0x7f020035;
        public static final int gif_forward_icon=0x7f020036;
        public static final int gif_loading_icon=0x7f020037;
        public static final int gif_pause_icon=0x7f020038;
        public static final int gif_play_icon=0x7f020039;
        public static final int gif_stop_icon=0x7f02003a;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f0a0078;
        public static final int frameLayout1=0x7f0a0079;
        public static final int gifView=0x7f0a0077;
        public static final int imageButton1=0x7f0a0050;
        public static final int imageButton2=0x7f0a0051;
        public static final int imageButton3=0x7f0a0052;
        public static final int imageButton4=0x7f0a0053;
        public static final int progressBar1=0x7f0a000c;
        public static final int textView1=0x7f0a000f;
    }
    public static final class layout {
        public static final int tomorrowkey=0x7f030034;
    }
    public static final class string {
        public static final int not_an_animated_gif=0x7f060006;
    }
    public static final class style {
        public static final int galleryButton=0x7f070003;
    }
}
