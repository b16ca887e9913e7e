package com.lecloud.uploadservice;

/**
 * 进度占位符
 * <p>
 * "{@value #UPLOAD_RATE}"、"{@value #PROGRESS}"、"{@value #ELAPSED_TIME}"这3种占位符用于在字符串中标记进度值的位置
 */
public class Placeholders {

    /**
     * 本次请求过程的平均传输速度
     */
    public static final String UPLOAD_RATE = "[[UPLOAD_RATE]]";

    /**
     * 本次请求的总体完成百分数
     */
    public static final String PROGRESS = "[[PROGRESS]]";

    /**
     * 本次请求的总体持续时间
     */
    public static final String ELAPSED_TIME = "[[ELAPSED_TIME]]";
}
