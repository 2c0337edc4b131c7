package com.dalsanex.arrowview;

public final class R {
    public static final class style {
        public static final int arrowview=0x7f070002;
    }
}
