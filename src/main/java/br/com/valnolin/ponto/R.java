package br.com.valnolin.ponto;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070090;
        private drawable() {}
    }

    public static final class id {
        public static int offlineOverlay = 0x7f08011f;
        public static int offlineText = 0x7f080120;
        public static int offlineTitle = 0x7f080121;
        public static int webView = 0x7f0801c3;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int device_admin_desc = 0x7f0f002f;
        public static int device_admin_label = 0x7f0f0030;
        private string() {}
    }

    public static final class style {
        public static int Theme_PontoKiosk = 0x7f100274;
        private style() {}
    }

    public static final class xml {
        public static int device_admin_receiver = 0x7f120000;
        public static int file_paths = 0x7f120001;
        private xml() {}
    }
}
