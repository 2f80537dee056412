package com.zalvefen.keystrokesender;

public final class R {
    private R() {}

    public static final class color {
        public static int onPrimary = 2131034863;
        public static int onPrimaryContainer = 2131034864;
        public static int onSecondary = 2131034865;
        public static int onSecondaryContainer = 2131034866;
        public static int onSurface = 2131034867;
        public static int onSurfaceVariant = 2131034868;
        public static int outline = 2131034869;
        public static int primary = 2131034870;
        public static int primaryContainer = 2131034871;
        public static int secondary = 2131034882;
        public static int secondaryContainer = 2131034883;
        public static int status_connected = 2131034888;
        public static int status_disconnected = 2131034889;
        public static int surface = 2131034890;
        public static int surfaceVariant = 2131034891;
        public static int toggle_background_selector = 2131034898;
        public static int toggle_text_selector = 2131034899;

        private color() {}
    }

    public static final class drawable {
        public static int ic_add = 2131165318;
        public static int ic_arrow_back = 2131165319;
        public static int ic_bluetooth = 2131165321;
        public static int ic_connect = 2131165330;
        public static int ic_delete = 2131165331;
        public static int ic_file_text = 2131165332;
        public static int ic_folder_open = 2131165333;
        public static int ic_launcher_background = 2131165335;
        public static int ic_launcher_foreground = 2131165336;
        public static int ic_macro = 2131165340;
        public static int ic_redo = 2131165345;
        public static int ic_save_as = 2131165346;
        public static int ic_send = 2131165348;
        public static int ic_settings = 2131165349;
        public static int ic_status_dot = 2131165350;
        public static int ic_stop = 2131165351;
        public static int ic_undo = 2131165352;
        public static int ic_usb = 2131165353;
        public static int ic_usb_refresh = 2131165354;

        private drawable() {}
    }

    public static final class id {
        public static int actBaudRate = 2131230768;
        public static int action_connect = 2131230779;
        public static int action_load = 2131230784;
        public static int action_macros = 2131230785;
        public static int action_redo = 2131230791;
        public static int action_refresh = 2131230792;
        public static int action_settings = 2131230793;
        public static int action_undo = 2131230795;
        public static int btnCreateSample = 2131230826;
        public static int btnDeleteMacro = 2131230827;
        public static int btnSaveScript = 2131230828;
        public static int btnSend = 2131230829;
        public static int etInputStickDelay = 2131230912;
        public static int etInputStickName = 2131230913;
        public static int etScript = 2131230914;
        public static int fabAddMacro = 2131230918;
        public static int groupCable = 2131230941;
        public static int groupDongle = 2131230942;
        public static int ivStatusDot = 2131230967;
        public static int llEmptyState = 2131230980;
        public static int progressBar = 2131231094;
        public static int radioCable = 2131231098;
        public static int radioDongle = 2131231099;
        public static int radioGroupConnectionType = 2131231100;
        public static int rvMacros = 2131231111;
        public static int switchCr = 2131231173;
        public static int switchCrlf = 2131231174;
        public static int switchDebug = 2131231175;
        public static int switchEscape = 2131231176;
        public static int switchHandshake = 2131231177;
        public static int switchHex = 2131231178;
        public static int toolbar = 2131231214;
        public static int tvEmptySubtitle = 2131231229;
        public static int tvLog = 2131231230;
        public static int tvMacroDetails = 2131231231;
        public static int tvMacroName = 2131231232;
        public static int tvTagCode = 2131231233;
        public static int tvTagDescription = 2131231234;
        public static int tvVersion = 2131231235;

        private id() {}
    }

    public static final class layout {
        public static int activity_macro = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_settings = 2131427358;
        public static int item_macro = 2131427377;
        public static int item_tag_suggestion = 2131427378;

        private layout() {}
    }

    public static final class menu {
        public static int main_menu = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int action_add_macro = 2131755035;
        public static int action_connect = 2131755036;
        public static int action_create_sample = 2131755037;
        public static int action_load_script = 2131755038;
        public static int action_macros = 2131755039;
        public static int action_redo = 2131755040;
        public static int action_refresh_devices = 2131755041;
        public static int action_save_script = 2131755042;
        public static int action_send = 2131755043;
        public static int action_settings = 2131755044;
        public static int action_stop = 2131755045;
        public static int action_undo = 2131755046;
        public static int app_name = 2131755048;
        public static int baud_rate_label = 2131755050;
        public static int connection_type_cable = 2131755068;
        public static int connection_type_dongle = 2131755069;
        public static int connection_type_label = 2131755070;
        public static int dialog_cancel = 2131755071;
        public static int dialog_continue = 2131755072;
        public static int dialog_delete_macro_message = 2131755073;
        public static int dialog_delete_macro_title = 2131755074;
        public static int dialog_goto_message = 2131755075;
        public static int dialog_goto_title = 2131755076;
        public static int dialog_input_title = 2131755077;
        public static int dialog_no = 2131755078;
        public static int dialog_ok = 2131755079;
        public static int dialog_save_as_file = 2131755080;
        public static int dialog_save_as_macro = 2131755081;
        public static int dialog_save_macro_hint = 2131755082;
        public static int dialog_save_macro_title = 2131755083;
        public static int dialog_save_options_title = 2131755084;
        public static int dialog_wait_message = 2131755085;
        public static int dialog_wait_title = 2131755086;
        public static int dialog_yes = 2131755087;
        public static int empty_macros_subtitle = 2131755088;
        public static int empty_macros_title = 2131755089;
        public static int inputstick_delay_description = 2131755097;
        public static int inputstick_delay_label = 2131755098;
        public static int inputstick_handshake_description = 2131755099;
        public static int inputstick_handshake_label = 2131755100;
        public static int inputstick_name_hint = 2131755101;
        public static int inputstick_name_label = 2131755102;
        public static int log_header = 2131755104;
        public static int macro_deleted = 2131755121;
        public static int macro_loaded = 2131755122;
        public static int macro_requires_header = 2131755123;
        public static int macro_saved = 2131755124;
        public static int script_hint = 2131755214;
        public static int settings_baudrate_summary = 2131755219;
        public static int settings_version = 2131755220;
        public static int status_connected = 2131755224;
        public static int status_disconnected = 2131755225;
        public static int title_macros = 2131755226;
        public static int title_settings = 2131755227;
        public static int toggle_cr = 2131755228;
        public static int toggle_cr_description = 2131755229;
        public static int toggle_crlf = 2131755230;
        public static int toggle_crlf_description = 2131755231;
        public static int toggle_debug = 2131755232;
        public static int toggle_debug_description = 2131755233;
        public static int toggle_escape = 2131755234;
        public static int toggle_escape_description = 2131755235;
        public static int toggle_hex = 2131755236;
        public static int toggle_hex_description = 2131755237;

        private string() {}
    }

    public static final class style {
        public static int Theme_KeystrokeSender = 2131821095;

        private style() {}
    }

    public static final class xml {
        public static int device_filter = 2131951616;

        private xml() {}
    }
}
