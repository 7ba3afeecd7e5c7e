package com.valritia.productions.gardenworld.attendshow;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7F070057;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main  = 0x7F0B001C;
        public static int header_history = 0x7F0B001E;
        public static int item_history   = 0x7F0B001F;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7F0C0000;
        public static int ic_launcher_round = 0x7F0C0001;
    }

    public static final class id {
        private id() {}
        public static int tvIndex        = 0x7F0800B8;
        public static int tvCardId       = 0x7F0800B6;
        public static int tvName         = 0x7F0800B9;
        public static int tvGrade        = 0x7F0800B7;
        public static int tvTime         = 0x7F0800BA;
        public static int txtHost        = 0x7F0800BB;
        public static int numPort        = 0x7F080077;
        public static int chkReconnect   = 0x7F080047;
        public static int chkBeep        = 0x7F080046;
        public static int chkVoice       = 0x7F080048;
        public static int btnConnect     = 0x7F080041;
        public static int lblStatus      = 0x7F080066;
        public static int lblName        = 0x7F080064;
        public static int lblGrade       = 0x7F080062;
        public static int lblTime        = 0x7F080067;
        public static int lblNameTitle   = 0x7F080065;
        public static int lblGradeTitle  = 0x7F080063;
        public static int lblTimeTitle   = 0x7F080068;
        public static int lvHistory      = 0x7F08006D;
        public static int panelTop       = 0x7F08007C;
        public static int panelStatus    = 0x7F08007B;
        public static int panelDisplay   = 0x7F08007A;
    }

    public static final class string {
        private string() {}
        public static int app_name                  = 0x7F0D001C;
        public static int label_host                = 0x7F0D0027;
        public static int label_port                = 0x7F0D0028;
        public static int btn_connect               = 0x7F0D001D;
        public static int btn_disconnect            = 0x7F0D001E;
        public static int chk_reconnect             = 0x7F0D0020;
        public static int chk_beep                  = 0x7F0D001F;
        public static int chk_voice                 = 0x7F0D0021;
        public static int status_disconnected       = 0x7F0D002E;
        public static int status_connecting         = 0x7F0D002D;
        public static int status_connected          = 0x7F0D002C;
        public static int status_disconnecting      = 0x7F0D0030;
        public static int status_set_first          = 0x7F0D0031;
        public static int status_disconnected_msg   = 0x7F0D002F;
        public static int title_name                = 0x7F0D0033;
        public static int title_grade               = 0x7F0D0032;
        public static int title_time                = 0x7F0D0034;
        public static int placeholder               = 0x7F0D0029;
        public static int col_index                 = 0x7F0D0024;
        public static int col_cardid                = 0x7F0D0022;
        public static int col_name                  = 0x7F0D0025;
        public static int col_grade                 = 0x7F0D0023;
        public static int col_time                  = 0x7F0D0026;
    }

    public static final class dimen {
        private dimen() {}
        public static int status_bar_text     = 0x7F060077;
        public static int status_bar_height   = 0x7F060076;
        public static int top_bar_height      = 0x7F060083;
        public static int top_bar_text        = 0x7F060084;
        public static int top_host_width      = 0x7F060085;
        public static int top_port_width      = 0x7F060086;
        public static int splitter_width      = 0x7F060075;
        public static int title_name          = 0x7F060079;
        public static int value_name          = 0x7F060088;
        public static int value_grade         = 0x7F060087;
        public static int title_grade         = 0x7F060078;
        public static int title_time          = 0x7F06007A;
        public static int value_time          = 0x7F060089;
        public static int name_value_top_padding = 0x7F060065;
        public static int display_top_padding = 0x7F06005A;
        public static int history_header_height = 0x7F060062;
        public static int history_row_height  = 0x7F060063;
        public static int history_text        = 0x7F060064;
    }

    public static final class color {
        private color() {}
        public static int status_connected          = 0x7F05005B;
        public static int status_disconnected       = 0x7F05005C;
        public static int top_bar_bg                = 0x7F050067;
        public static int display_bg                = 0x7F05002D;
        public static int title_text                = 0x7F050064;
        public static int name_value                = 0x7F050048;
        public static int grade_value               = 0x7F050032;
        public static int time_value                = 0x7F050063;
        public static int splitter_bg               = 0x7F050059;
        public static int status_bar_bg             = 0x7F05005A;
        public static int history_header_bg         = 0x7F050036;
        public static int history_header_text       = 0x7F050037;
        public static int history_grid_line         = 0x7F050035;
        public static int history_row_bg            = 0x7F050038;
        public static int history_row_text          = 0x7F050039;
        public static int ic_launcher_background    = 0x7F05003A;
        public static int ic_launcher_foreground    = 0x7F05003B;
    }

    public static final class style {
        private style() {}
        public static int Theme_AttendShow = 0x7F0E010D;
        public static int DisplayTitle     = 0x7F0E00A1;
        public static int DisplayValue     = 0x7F0E00A2;
        public static int HistoryCell      = 0x7F0E00A3;
    }
}
