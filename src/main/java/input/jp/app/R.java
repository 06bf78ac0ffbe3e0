package input.jp.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_badge_blue = 0x7f040000;
        public static int bg_badge_gray = 0x7f040001;
        public static int ic_box = 0x7f040002;
        public static int ic_bubble = 0x7f040003;
        public static int ic_camera = 0x7f04000a;
        public static int ic_gear = 0x7f04000b;
        public static int ic_photo_album = 0x7f04000c;
        public static int ic_scan = 0x7f04000d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int ime_name = 0x7f09000e;
        public static int ime_subtype_zh = 0x7f09000f;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int method = 0x7f0c0001;

        private xml() {}
    }
}
