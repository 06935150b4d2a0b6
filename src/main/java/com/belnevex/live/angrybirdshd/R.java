package com.belnevex.live.angrybirdshd;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ball=0x7f020000;
        public static final int field=0x7f020001;
        public static final int icon=0x7f020002;
    }
    public static final class id {
        public static final int mainSeekBarLayout=0x7f060000;
        public static final int seek_bar_layout=0x7f060002;
        public static final int title=0x7f060001;
        public static final int value=0x7f060003;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int seek_bar=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int description=0x7f050001;
        public static final int number_title_preferences=0x7f050003;
        public static final int setting_title=0x7f050002;
        public static final int numberKey=0x7f050004;
    }
    public static final class xml {
        public static final int gl_wallpaper__preferences=0x7f040000;
        public static final int settings=0x7f040001;
    }
}
