package de.zaldero.wireguardtv;

public final class R {
    private R() {}
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }
    
    public static final class drawable {
        private drawable() {}
        public static int badge_connected = 0x7f070079;
        public static int banner = 0x7f07007a;
        public static int ic_add = 0x7f070088;
        public static int ic_disconnect = 0x7f070093;
        public static int ic_folder = 0x7f070094;
        public static int ic_launcher = 0x7f070096;
        public static int ic_launcher_background = 0x7f070097;
        public static int ic_launcher_foreground = 0x7f070098;
        public static int ic_location = 0x7f070099;
        public static int ic_settings = 0x7f0700a2;
        public static int ic_stats = 0x7f0700a3;
        public static int ic_vpn = 0x7f0700a4;
        public static int ic_vpn_connected = 0x7f0700a5;
        public static int ic_vpn_disconnected = 0x7f0700a6;
        public static int ic_web = 0x7f0700a7;
    }
    
    public static final class string {
        private string() {}
        public static int app_name = 0x7f110022;
        public static int action_connect = 0x7f11001c;
        public static int action_disconnect = 0x7f11001e;
        public static int status_connected = 0x7f1100dd;
        public static int status_disconnected = 0x7f1100df;
        public static int status_connecting = 0x7f1100de;
        public static int status_error = 0x7f1100e0;
        public static int action_add_tunnel = 0x7f11001b;
        public static int action_delete_tunnel = 0x7f11001d;
        public static int action_edit_tunnel = 0x7f11001f;
        public static int action_settings = 0x7f110020;
        public static int settings_auto_connect = 0x7f1100d7;
        public static int settings_kill_switch = 0x7f1100d8;
        public static int settings_notifications = 0x7f1100d9;
        public static int error_vpn_permission = 0x7f110039;
        public static int error_config_invalid = 0x7f110037;
        public static int tile_name = 0x7f1100e2;
        public static int webupload_waiting = 0x7f1100e7;
        public static int webupload_ready = 0x7f1100e6;
        public static int webupload_config_received = 0x7f1100e5;
    }
    
    public static final class style {
        private style() {}

        public static int Theme_WireGuardTV = 0x7f1202dd;

        public static int Theme_WireGuardTV_Settings = 0x7f1202de;

        public static int WireGuardImageCardViewStyle = 0x7f12051a;
    }

    public static final class color {
        private color() {}

        public static int background_dark      = 0x7f05001f;
        public static int background_card      = 0x7f05001d;
        public static int background_card_focused = 0x7f05001e;
        public static int brand_primary        = 0x7f050025;
        public static int brand_primary_dark   = 0x7f050026;
        public static int brand_accent         = 0x7f050024;
        public static int status_connected     = 0x7f050341;
        public static int status_disconnected  = 0x7f050343;
        public static int status_connecting    = 0x7f050342;
        public static int status_error         = 0x7f050344;
        public static int text_primary         = 0x7f05034b;
        public static int text_secondary       = 0x7f05034c;
        public static int wireguard_red        = 0x7f05034f;
    }
    
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
    }
    
    public static final class id {
        private id() {}
        public static int main_container = 0x7f09017b;
    }
    
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f150000;
    }
}
