package space.solderel.knockpad;

/**
 * Automatically generated file. DO NOT EDIT.
 */
public final class R {

    private R() { }

    public static final class drawable {
        public static int ic_fg = 0x7f05001b;

        private drawable() { }
    }

    public static final class font {
        public static int knock_text = 0x7f060000;

        private font() { }
    }

    public static final class color {
        public static int icon_bg = 0x7f03000f;

        private color() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() { }
    }

    public static final class xml {
        public static int file_paths = 0x7f0e0000;

        private xml() { }
    }
}
