// Stand-in for the R class of the "com.actionbar" library module; the values are the app's own
// (com.dalsanex.hideitprokey.R), as for the other library R classes.
package com.actionbar;

public final class R {
    public static final class drawable {
        public static final int list_activated_holo = 0x7f020086;
    }
    public static final class id {
        public static final int textView1 = 0x7f0a000f;
    }
}
