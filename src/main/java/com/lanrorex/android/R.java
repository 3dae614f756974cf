package com.lanrorex.android;

/** Resource IDs — mirrors what aapt2 generates in a real Android project. */
public final class R {
    private R() {}

    public static final class layout { public static int activity_main = 2131427356; private layout() {} }

    public static final class id {
        public static int panelFrame = 2131231061;
        public static int segBar=2131231113, segPad=2131231115, segKeys=2131231114, segTap=2131231116;
        public static int dot=2131230870, lblState=2131230952, lblWindow=2131230953,lblConfirm=2131230951, stopBar=2131231150, stopBanner=2131231149, btnStop=2131230816;
        public static int pnlPad=2131231074, touchpad=2131231192,
            padUp=2131231060, padDown=2131231057, padLeft=2131231058, padRight=2131231059;
        public static int pnlKeys=2131231073, kWin=2131230947,kWinE=2131230948,kTab=2131230945,kEnter=2131230942,kEsc=2131230943,
            kUp=2131230946,kDown=2131230941,kCopy=2131230940,kPaste=2131230944,kAltTab=2131230938,kBack=2131230939;
        public static int pnlTap=2131231075, btnType=2131230817, txtType=2131231205, btnSend=2131230814,
            txtCmd=2131231204, btnSetup=2131230815, log=2131230962, logScroll=2131230963, cmdRow=2131230836,headerRow=2131230917;
        public static int screenCard=2131231097, screen=2131231096, noScreen=2131231031;
        public static int confirmBox=2131230839, btnYes=2131230818, btnNo=2131230811;
        public static int btnDouble=2131230808,btnLeft=2131230810,btnRight=2131230813,
            btnExpand=2131230809;
        public static int btnResume=2131230812;
        private id() {}
    }

    public static final class color {
        public static int bg       = 2131034146;
        public static int panel    = 2131034872;
        public static int card     = 2131034160;
        public static int border   = 2131034149;
        public static int text     = 2131034897;
        public static int dim      = 2131034203;
        public static int surface  = 2131034889;
        public static int surface2 = 2131034890;
        public static int green    = 2131034212;
        public static int green_hi = 2131034213;
        public static int blue     = 2131034147;
        public static int blue_hi  = 2131034148;
        public static int red      = 2131034881;
        public static int red_hi   = 2131034882;
        public static int amber    = 2131034139;
        private color() {}
    }

    public static final class drawable {
        public static int card       = 2131165313;
        public static int card_black = 2131165314;
        public static int field      = 2131165322;
        public static int dot_on     = 2131165321;
        public static int dot_off    = 2131165320;
        public static int seg_bar=2131165414, seg_off=2131165415, seg_on=2131165416;
        private drawable() {}
    }

    public static final class mipmap { public static int ic_launcher = 2131558400; private mipmap() {} }

    public static final class string { public static int app_name = 2131689500; private string() {} }

    public static final class style {
        public static int Theme_LanroRex = 2131755563;
        public static int Bar=2131755019, Key=2131755299, Pill=2131755320, Seg=2131755352;
        private style() {}
    }
}
