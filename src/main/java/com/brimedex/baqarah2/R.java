package com.brimedex.baqarah2;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher            = 0x7f010000;
        public static final int ic_launcher_foreground = 0x7f010001;
    }
    public static final class color {
        public static final int ic_bg = 0x7f020000;
    }
}
