package br.com.ralvavan;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int purple_200 = 2131034199;
        public static int purple_500 = 2131034200;
        public static int purple_700 = 2131034201;
        public static int teal_200 = 2131034214;
        public static int teal_700 = 2131034215;
        public static int white = 2131034220;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165299;
        public static int ic_launcher_foreground = 2131165300;
        public static int logo_soffio = 2131165301;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }
    public static final class style {
        private style() {}
        public static int Theme_RalvaVan = 2131624207;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
    }
}
