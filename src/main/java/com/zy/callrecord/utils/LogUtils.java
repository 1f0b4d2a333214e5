/*
 * Routes log calls to the XLog library, with one overload per level and argument shape. Overloads
 * taking only a message or object log only while isDebug is true, while those given a tag log
 * regardless of it.
 */
package com.zy.callrecord.utils;

import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;

public class LogUtils {

    /**
     * No code here changes it, so untagged calls log unless this initial value is edited.
     */
    private static boolean isDebug = true;  //调试开关

    /**
     * Returns a Logger bound to the tag, for callers that log several lines under one tag.
     */
    public static Logger t(String tag) {
        return XLog.tag(tag).build();
    }

    public static void e(Object[] objs) {
        if (isDebug)
            XLog.e(objs);
    }

    public static void e(Object obj) {
        if (isDebug)
            XLog.e(obj);
    }

    public static void e(String msg) {
        if (isDebug)
            XLog.e(msg);
    }

    public static void e(String tag, String msg) {
        XLog.tag(tag).e(msg);
    }

    /**
     * The tag is passed to XLog as message text rather than set as a tag, unlike the two-string
     * overload.
     */
    public static void e(String tag, Throwable throwable) {
        XLog.e(tag, throwable);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        XLog.tag(tag).e(msg, throwable);
    }

    public static void d(Object[] objs) {
        if (isDebug){
            XLog.d(objs);
        }
    }

    public static void d(Object obj) {
        if (isDebug)
            XLog.d(obj);
    }

    public static void d(String msg) {
        if (isDebug)
            XLog.d(msg);
    }

    public static void d(String tag, String msg) {
        XLog.tag(tag).d(msg);
    }

    public static void d(String tag, Throwable throwable) {
        XLog.d(tag, throwable);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        XLog.tag(tag).d(msg, throwable);
    }

    public static void i(Object[] objs) {
        if (isDebug)
            XLog.i(objs);
    }

    public static void i(Object obj) {
        if (isDebug)
            XLog.i(obj);
    }

    public static void i(String msg) {
        if (isDebug)
            XLog.i(msg);
    }

    public static void i(String tag, String msg) {
        XLog.tag(tag).i(msg);
    }

    public static void i(String tag, Throwable throwable) {
        XLog.i(tag, throwable);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        XLog.tag(tag).i(msg, throwable);
    }
}
