package com.syberia.constellation;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class mipmap {
        public static final int ic_launcher=0x7f010000;
        public static final int share=0x7f010001;
        public static final int thumb=0x7f010002;
    }
    public static final class string {
        public static final int app_name=0x7f020000;
    }
}
