package com.drataza.drive;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int tv_banner = 0x7f060063;
        public static int ic_drataza_logo = 0x7f060055;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_DrataZaDrive = 0x7f0d002d;
    }
}
