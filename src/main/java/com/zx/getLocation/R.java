package com.zx.getLocation;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int sos=0x7f020000;
    }
    public static final class id {
        public static final int btn_favorite_tabheader=0x7f050004;
        public static final int call110=0x7f05000b;
        public static final int cancel=0x7f050008;
        public static final int contactname=0x7f050000;
        public static final int editText1=0x7f05000c;
        public static final int getnum=0x7f05000d;
        public static final int getnum_manually=0x7f05000e;
        public static final int listview1=0x7f05000f;
        public static final int phonenum=0x7f050003;
        public static final int poinum=0x7f05000a;
        public static final int save=0x7f050010;
        public static final int setting=0x7f050007;
        public static final int test=0x7f050011;
        public static final int textView1=0x7f050009;
        public static final int textView2=0x7f050005;
        public static final int textview=0x7f050006;
        public static final int tv1=0x7f050002;
        public static final int tv2=0x7f050001;
    }
    public static final class layout {
        public static final int alertdialog=0x7f030000;
        public static final int main=0x7f030001;
        public static final int setting=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
