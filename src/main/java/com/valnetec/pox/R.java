package com.valnetec.pox;

public final class R {
    private R() {
        // no instance
    }

    public static final class attr {
        private attr() {
            // no instance
        }

        public static final int enableAudioFocus = 0x7f030020;
        public static final int looping = 0x7f030041;
        public static final int playerBackgroundColor = 0x7f030051;
        public static final int screenScaleType = 0x7f03005b;
    }

    public static final class id {
        private id() {
            // no instance
        }

        public static final int type_16_9 = 0x7f0701d0;
        public static final int type_4_3 = 0x7f0701d1;
        public static final int type_center_crop = 0x7f0701d2;
        public static final int type_default = 0x7f0701d3;
        public static final int type_match_parent = 0x7f0701d4;
        public static final int type_original = 0x7f0701d5;
    }

    public static final class string {
        private string() {
            // no instance
        }

        public static final int app_name = 0x7f0d0000;
        public static final int ijkplayer_dummy = 0x7f0d0062;
    }

    public static final class styleable {
        private styleable() {
            // no instance
        }

        public static final int[] VideoView = { 0x7f030020, 0x7f030041,
                0x7f030051, 0x7f03005b, };
        public static final int VideoView_enableAudioFocus = 0;
        public static final int VideoView_looping = 1;
        public static final int VideoView_playerBackgroundColor = 2;
        public static final int VideoView_screenScaleType = 3;
    }
}
