package com.samsung.rtlassistant;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent=0x7f05002f;
        public static int colorPrimary=0x7f050030;
        public static int colorPrimaryDark=0x7f050031;
        public static int ic_launcher_background=0x7f050062;
        public static int transparent=0x7f050309;
        private color() {}
    }

    public static final class dimen {
        public static int fab_margin=0x7f060090;
        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher=0x7f070090;
        public static int ic_launcher_background=0x7f070091;
        public static int ic_launcher_foreground=0x7f070092;
        public static int ic_launcher_round=0x7f070093;
        public static int rtl_cover_image=0x7f0700e5;
        private drawable() {}
    }

    public static final class id {
        public static int Text=0x7f08000e;
        public static int action_settings=0x7f080045;
        public static int btn_ok=0x7f080067;
        public static int btn_service_start=0x7f080068;
        public static int btn_service_stop=0x7f080069;
        public static int btn_state_check=0x7f08006a;
        public static int info=0x7f0800ea;
        public static int inputPIN=0x7f0800eb;
        public static int linearLayout=0x7f0800fa;
        public static int simpleImageView=0x7f080198;
        public static int textView=0x7f0801ce;
        public static int textView_static=0x7f0801cf;
        public static int toolbar=0x7f0801de;
        public static int watermarkCheckbox=0x7f0801fc;
        private id() {}
    }

    public static final class layout {
        public static int activity_audio=0x7f0b001c;
        public static int activity_main=0x7f0b001d;
        public static int activity_pin=0x7f0b001e;
        public static int activity_transparent=0x7f0b001f;
        public static int content_main=0x7f0b0020;
        public static int hidden_view=0x7f0b0031;
        private layout() {}
    }

    public static final class menu {
        public static int menu_main=0x7f0d0000;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0e0000;
        public static int ic_launcher_round=0x7f0e0001;
        private mipmap() {}
    }

    public static final class string {
        public static int action_settings=0x7f10001b;
        public static int app_name=0x7f10001d;
        public static int hidden_overlay_message=0x7f100035;
        public static int remote_test_lab_view=0x7f1000a2;
        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f11000b;
        public static int AppTheme_AppBarOverlay=0x7f11000c;
        public static int AppTheme_NoActionBar=0x7f11000d;
        public static int AppTheme_PopupOverlay=0x7f11000e;
        public static int AudioTheme=0x7f11000f;
        public static int TransparentTheme=0x7f1102eb;
        private style() {}
    }

    public static final class xml {
        public static int device_admin=0x7f130000;
        private xml() {}
    }
}
