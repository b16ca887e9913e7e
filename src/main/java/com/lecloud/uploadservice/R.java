package com.lecloud.uploadservice;

/**
 * 由aapt根据应用程序资源文件自动生成
 */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;
    }
}
