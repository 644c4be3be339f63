package com.caldato.licencekeyboard;

public final class R {
    private R() {
        // no instance
    }

    public static final class drawable {
        private drawable() {
            // no instance
        }

        public static final int ic_delete = 0x7f060055;
        public static final int ic_launcher_background = 0x7f06005a;
        public static final int selector_key = 0x7f060101;
        public static final int shape_key_normal = 0x7f060107;
        public static final int shape_key_pressed = 0x7f060108;
    }

    public static final class id {
        private id() {
            // no instance
        }

        public static final int keyboard_view = 0x7f0700dc;
    }

    public static final class layout {
        private layout() {
            // no instance
        }

        public static final int activity_main = 0x7f090002;
    }

    public static final class string {
        private string() {
            // no instance
        }

        public static final int app_name = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {
            // no instance
        }

        public static final int number_or_letters = 0x7f100002;
        public static final int province_abbreviation = 0x7f100003;
    }
}
