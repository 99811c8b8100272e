package com.brisatro.hugoperez;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131099682;
        public static int ic_launcher_background = 2131099754;
        public static int purple_200 = 2131100416;
        public static int purple_500 = 2131100417;
        public static int purple_700 = 2131100418;
        public static int teal_200 = 2131100431;
        public static int teal_700 = 2131100432;
        public static int white = 2131100435;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131230881;
        public static int ic_launcher_background = 2131230882;

        private drawable() {}
    }

    public static final class id {
        public static int fullscreenContainer = 2131296460;
        public static int progressBar = 2131296617;
        public static int webView = 2131296752;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int admin_page_blocked = 2131755035;
        public static int app_copyright = 2131755039;
        public static int app_name = 2131755040;
        public static int app_version = 2131755041;
        public static int asset_statements = 2131755043;
        public static int back = 2131755044;
        public static int error_loading = 2131755077;
        public static int error_network = 2131755078;
        public static int error_url = 2131755079;
        public static int loading = 2131755096;
        public static int loading_portal = 2131755097;
        public static int menu_open_in_browser = 2131755136;
        public static int menu_reload = 2131755137;
        public static int menu_share = 2131755138;
        public static int permission_internet_required = 2131755206;
        public static int refresh = 2131755207;
        public static int retry = 2131755208;
        public static int webview_not_supported = 2131755216;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820555;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {}
    }
}
