/*
 * Wraps android.util.Log so that output is written only when ChannelManager.isDebug() is true, and
 * each call catches Throwable so logging never throws to its caller. d(String) also copies
 * messages starting with "[network]" into three synchronized lists (text, timestamp, color) whose
 * entries at the same index describe one log line, and posts the text to
 * LogFloatingView.logHandler for on-screen display. This class only ever appends to those public
 * lists.
 */
package com.tordevel.sitesdk.util;

import app.sdk.core.config.ChannelManager;
import app.floatingview.LogFloatingView;
import app.tracking.StringUtils;

import android.graphics.Color;
import android.os.Message;
import android.util.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Logger {
    /**
     * Tag used by the overloads that take no tag argument.
     */
    public static final String TAG = "[Native MzanalyticsLog]";
    /**
     * 现在的采集日志文本
     */
    public static List<String> list = Collections.synchronizedList(new ArrayList<String>());
    /**
     * 每条日志采集的时间
     */
    public static List<String> keylist = Collections.synchronizedList(new ArrayList<String>());
    /**
     * 每条日志展示的颜色，目前只有一种颜色
     */
    public static List<Integer> colorlist = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * Uses the fixed TAG; the tagged overloads below pass the caller's tag straight to Log.
     */
    public static void e(String msg) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                Log.e(TAG, msg);
            }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }

    public static void e(String tag, String msg) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                Log.e(tag, msg);
            }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }
    
    public static void e(String tag, String msg, Throwable tr) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                Log.e(tag, msg, tr);
            }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }
    
    public static void d(String tag, String msg) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                Log.d(tag, msg);
        }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }

    /**
     * This is the only method that feeds the floating log window; the other overloads write to
     * logcat alone.
     */
    public static void d(String msg) {
        try {
            if (ChannelManager.isDebug()) {
                Log.d(TAG, msg);
                // Only messages with this exact prefix are kept for the window; all others only
                // reach logcat.
                if(msg.startsWith("[network]")){
                    Log.d(TAG,"监测到需要输出的日志信息");
                    // Locking on list makes the three appends one step, so concurrent callers
                    // cannot misalign indexes across list, keylist and colorlist.
                    synchronized (list) {
                        String timeStampString = StringUtils.getCurrentTimestamp();
                        Log.i("MZSDK","times:" + timeStampString);
                        // The timestamp is prefixed before decoding; for example "[network] a%20b"
                        // becomes "<timestamp> [network] a b". Malformed percent escapes make
                        // decode throw before anything is stored, so that line is dropped.
                        msg = timeStampString +  " " + msg;
                        msg = URLDecoder.decode(msg,"UTF-8");
                        // The message is obtained from logHandler itself. If logHandler is null,
                        // the failure happens before list.add, so the lists stay aligned and the
                        // line is simply lost.
                        Message message = LogFloatingView.logHandler.obtainMessage();
                        message.obj = msg;
                        // 给message添加待展示的日志信息且不带颜色的文本
                        list.add(msg);
                        keylist.add(timeStampString);
                        // Every entry gets the same fixed color.
                        colorlist.add(Color.parseColor("#99FFFFFF"));
                        // Sent last, after the text, timestamp and color are all stored.
                        LogFloatingView.logHandler.sendMessage(message);
                    }
                }
            }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }
    
    public static void d(String tag, String msg, Throwable tr) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                Log.d(tag, msg, tr);
            }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }
    
    public static void v(String tag, String msg) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                Log.v(tag, msg);
            }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                Log.v(tag, msg, tr);
            }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }

    public static void i(String tag, String msg) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                Log.i(tag, msg);
            }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }
    
    public static void i(String tag, String msg, Throwable tr) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                Log.i(tag, msg, tr);
            }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }
    
    
    public static void w(String tag, String msg) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                Log.w(tag, msg);
            }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }
    
    public static void w(String tag, String msg, Throwable tr) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                Log.w(tag, msg, tr);
            }
        } catch (Throwable ex) {
            printThrowable(ex);
        }
    }
    
    /**
     * Prints only in debug mode and ignores null. Its own catch block is empty because every other
     * method's catch block calls into here.
     */
    public static void printThrowable(Throwable e) {
        try {
            // 仅在debug下支持打印日志
            if (ChannelManager.isDebug()) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable ex) {
            
        }
    }
}
