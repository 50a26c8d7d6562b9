package ca.alvoro.tv;

public final class R {
    private R() {}
    
    public static final class drawable {
        public static int card_background = 2131165271;
        public static int tv_banner = 2131165294;
        public static int tv_banner_art = 2131165295;
        
        private drawable() {}
    }
    
    public static final class id {
        public static int board_webview = 2131230784;
        public static int content = 2131230792;
        public static int reconnecting_card = 2131230836;
        
        private id() {}
    }
    
    public static final class layout {
        public static int activity_main = 2131427356;
        
        private layout() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        
        private mipmap() {}
    }
    
    public static final class string {
        public static int about_body = 2131558427;
        public static int app_name = 2131558429;
        public static int back_confirm_body = 2131558430;
        public static int back_confirm_leave = 2131558431;
        public static int back_confirm_stay = 2131558432;
        public static int back_confirm_title = 2131558433;
        public static int cancel = 2131558441;
        public static int menu_about = 2131558442;
        public static int menu_reload = 2131558443;
        public static int menu_repair = 2131558444;
        public static int menu_rotation = 2131558445;
        public static int menu_title = 2131558446;
        public static int reconnecting_body = 2131558447;
        public static int reconnecting_title = 2131558448;
        public static int repair_confirm_body = 2131558449;
        public static int repair_confirm_go = 2131558450;
        public static int repair_confirm_title = 2131558451;
        public static int rotation_title = 2131558452;
        
        private string() {}
    }
    
    public static final class style {
        public static int Theme_KynTv = 2131624202;
        
        private style() {}
    }
    
    public static final class color {
        public static int black = 2131034145;
        public static int card = 2131034156;
        public static int muted_light = 2131034179;
        public static int white = 2131034204;
        
        private color() {}
    }
}
