package com.example.tipsporttv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int back_icon = 2130837504;
        public static int toggle_icon = 2130837522;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int logo = 2131492865;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }

    public static final class style {
        public static int Theme_TipsportTV = 2131624205;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        private xml() {}
    }
}
