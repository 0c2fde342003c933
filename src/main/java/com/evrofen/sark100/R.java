package com.evrofen.sark100;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
        public static final int test14=0x7f040004;
        public static final int test15=0x7f040002;
        public static final int test4=0x7f040003;
    }
    public static final class drawable {
        public static final int button_style=0x7f020000;
        public static final int edittext_style=0x7f020001;
        public static final int mini60=0x7f020002;
    }
    public static final class id {
        public static final int Button02=0x7f08000b;
        public static final int Button03=0x7f08000a;
        public static final int Button06=0x7f08000c;
        public static final int action_settings=0x7f080013;
        public static final int button_cancel=0x7f080012;
        public static final int etCentFreq=0x7f080006;
        public static final int etDivFreq=0x7f080008;
        public static final int new_devices=0x7f080011;
        public static final int paired_devices=0x7f08000f;
        public static final int root=0x7f080000;
        public static final int title_new_devices=0x7f080010;
        public static final int title_paired_devices=0x7f08000e;
        public static final int tvCentFreq=0x7f080005;
        public static final int tvDiv=0x7f080009;
        public static final int tvMHz=0x7f080007;
        public static final int tvR=0x7f080003;
        public static final int tvTaobao=0x7f08000d;
        public static final int tvVSWR=0x7f080002;
        public static final int tvZ=0x7f080004;
        public static final int viewVSWR=0x7f080001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int device_list=0x7f030001;
        public static final int device_name=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int Bluetooth=0x7f05000b;
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int btCancel=0x7f05001b;
        public static final int btStringConnect=0x7f050005;
        public static final int btStringDisconnect=0x7f050006;
        public static final int btStringQuit=0x7f050002;
        public static final int btStringStart=0x7f050003;
        public static final int btStringStop=0x7f050004;
        public static final int btStringStopping=0x7f050007;
        public static final int bt_not_enabled_leaving=0x7f05000e;
        public static final int button_scan=0x7f05001a;
        public static final int none_found=0x7f050018;
        public static final int none_paired=0x7f050017;
        public static final int not_connected=0x7f05000d;
        public static final int ok=0x7f05000a;
        public static final int scanning=0x7f050015;
        public static final int select_device=0x7f050016;
        public static final int stringFreqRangAlert=0x7f050009;
        public static final int title_connecting=0x7f05000f;
        public static final int title_not_connected=0x7f050014;
        public static final int title_other_devices=0x7f050019;
        public static final int title_paired_devices=0x7f05000c;
        public static final int toast_connected_fail=0x7f050013;
        public static final int toast_connected_to=0x7f050010;
        public static final int toast_fail=0x7f050011;
        public static final int toast_ok=0x7f050012;
        public static final int tvStringCentFreq=0x7f050008;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
