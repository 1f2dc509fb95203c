/*
 * Builds analytics payloads as JSON and hands them to a shared AnalyticsTracker through sendEvent,
 * which packs the event name, a type code and the JSON text into a Bundle. init must run first: it
 * checks the app key and internet permission and stores the tracker in the static sender, and
 * sendEvent only logs while sender is null. The report methods add base parameters, validate,
 * merge the caller's custom map and encode before sending. The two error reporters then block the
 * calling thread for a configurable delay. enableCrashReport installs a default uncaught-exception
 * handler that feeds reportError and then chains the previous handler.
 */
package app.api;

import app.sdk.core.config.ChannelManager;
import app.sdk.config.model.Argument;
import app.sdk.config.model.ArgumentRegistry;
import app.sdk.init.DeviceInfo;
import analytics.event.AnalyticsTracker;
import app.sdk.core.params.BaseParams;
import app.sdk.core.params.BaseParamsValidator;
import app.sdk.core.params.CustomParams;
import app.sdk.core.params.JsonParser;
import app.sdk.core.params.PageParamsValidator;
import app.sdk.core.params.PayloadWrapper;
import app.tracking.CustomDimensionMerger;
import app.tracking.EventEncoder;
import app.tracking.PermissionChecker;
import app.tracking.StringUtils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tordevel.sitesdk.util.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * SDK根据这里的方法来进行数据上报统计
 */

public class EventReporter
{

    /**
     * Static, so every EventReporter instance sends through the tracker set by the latest init; it
     * stays null until an init succeeds.
     */
    public static AnalyticsTracker sender = null;
    /**
     * Static result of the last successful parseData; it is left unchanged when a parse fails.
     */
    public static JSONObject sProperties = new JSONObject();
    public static boolean initialized = false;
    /**
     * Read by the installed crash handler on each uncaught exception, so clearing it stops
     * reporting without removing the handler.
     */
    public boolean crashReportEnabled = false;
    /**
     * The handler set by the first enable. Later calls only switch crashReportEnabled.
     */
    public Thread.UncaughtExceptionHandler crashHandler = null;

    /**
     * 基础事件:(自定义事件)
     * 自定义事件中除了存在基础事件外还加入了自定义参数cm,cd
     *
     * @param ec
     *         事件分类
     * @param ea
     *         事件动作
     * @param el
     *         事件标签
     * @param ev
     *         事件价值化
     */
    public synchronized void reportBasicEvent(String ec, String ea, String el, String ev, JSONObject properties,
                                              Map<String, String> customMap) {
        /**
         * customMap：自定义的cm和cd数据集合
         */
        try {
            // A null object is replaced so the four fields can still be added; a non-null one is
            // changed in place by the puts below.
            if (properties == null) {
                properties = new JSONObject();
            }
            // Each of ec, ea, el and ev is added only when StringUtils.isMeaningful accepts it;
            // rejected values are left out rather than sent.
            if (StringUtils.isMeaningful(ec)) {
                properties.put("ec", ec);
            }
            if (StringUtils.isMeaningful(ea)) {
                properties.put("ea", ea);
            }
            if (StringUtils.isMeaningful(el)) {
                properties.put("el", el);
            }
            if (StringUtils.isMeaningful(ev)) {
                properties.put("ev", ev);
            }

            properties = BaseParams.addBaseParams(properties);
            // When base parameters fail validation, the event is dropped without a log.
            boolean isBaseParamsLegel = BaseParamsValidator.isValid(properties);
            if (isBaseParamsLegel) {
                properties = EventEncoder.encode(properties);
                JSONObject mergedProperties = CustomDimensionMerger.mergeParams(customMap, properties);
                // Type code "4" is used here; custom events pass "5", errors "6", page views "3"
                // and pulse "2".
                this.sendEvent("event", mergedProperties, "4");
                return;
            }
        } catch (Throwable throwable) {
            Logger.d("基础事件异常：" + throwable.toString());
        }
    }

    /**
     * 上报Android异常信息
     */
    //customMap：自定义的cm和cd数据集合
    public synchronized void reportError(Context context, Throwable throwable, Map<String, String> customMap, int customerror) {
        try {
            StackTraceElement[] trace = throwable.getStackTrace();
            List<String> traceList = new ArrayList<>();
            // Each stack frame becomes one string, and the list's toString joins them as "[frame1,
            // frame2]" into errormsg.
            for (int i = 0; i < trace.length; i++) {
                StackTraceElement s = trace[i];
                traceList.add(s.toString());
            }

            JSONObject properties = new JSONObject();
            properties.put("errortype", "java");
            properties.put("customerror", customerror);
            properties.put("errorname", throwable.getClass());
            // A null message removes the reason key, because org.json's put drops null values.
            properties.put("reason", throwable.getMessage());
            properties.put("processmsg", android.os.Process.myPid());
            properties.put("threadmsg", Thread.currentThread().getId());
            properties.put("errormsg", traceList.toString());
            // ets is whole seconds, e.g. 12345678 ms becomes 12345.
            properties.put("ets", System.currentTimeMillis() / 1000);
            properties.put("escene", DeviceInfo.getScene(context));
            properties.put("avlrom", DeviceInfo.getRomAvailable());
            properties.put("cpu", DeviceInfo.getCpuInfo());
            properties.put("avldisk", DeviceInfo.getDiskAvailable());
            properties.put("avlram", DeviceInfo.getRamAvailable(context));
            properties.put("battery", DeviceInfo.getBatteryLevel(context));
            properties.put("build", DeviceInfo.getBuildInfo(context));
            properties.put("bundleid", "" + DeviceInfo.getBundleId(context));

            JSONObject mergedProperties = CustomDimensionMerger.mergeParams(customMap, properties);
            // Wrapping runs after the custom merge, so the custom keys are wrapped together with
            // the error fields.
            JSONObject finalProperties = PayloadWrapper.wrap(mergedProperties);
            this.sendEvent("error", finalProperties, "6");
            // Default pause of 200 ms, replaced by crashDelayTime's value when it parses as a
            // long; "500" gives 500 ms and "abc" keeps 200.
            long delaytime = 200;
            try {
                Argument delayArgument = ArgumentRegistry.crashDelayTime;
                if (delayArgument != null) {
                    String delayValue = delayArgument.value;
                    if (delayValue != null) {
                        try {
                            delaytime = Long.parseLong(delayValue);
                        } catch (Throwable ignored) {
                            // 配置值无效时保留默认延时
                        }
                    }
                }
                // Sleeps while this object's lock is still held, so other synchronized report
                // calls on this instance wait. A zero or negative configured value means no pause.
                TimeUnit.MILLISECONDS.sleep(delaytime);
            } catch (Throwable ex) {
                Logger.printThrowable(ex);
            }
        } catch (Throwable ex) {
            Logger.printThrowable(ex);
        }
    }

    /**
     * 上报Flutter异常信息
     */
    //customMap：自定义的cm和cd数据集合
    public synchronized void reportFlutterError(Context context, Map errorMap, Map<String, String> customMap) {
        // Builds the same payload and delay as reportError, but takes customerror, name, reason
        // and stack from errorMap. Missing entries give nulls, which leave those keys out. A null
        // errorMap throws and is only logged.
        try {
            JSONObject properties = new JSONObject();
            properties.put("errortype", "flutter");
            properties.put("customerror", errorMap.get("customerror"));
            properties.put("errorname", errorMap.get("name"));
            properties.put("reason", errorMap.get("reason"));
            properties.put("processmsg", android.os.Process.myPid());
            properties.put("threadmsg", Thread.currentThread().getId());
            properties.put("errormsg", errorMap.get("stack"));
            properties.put("ets", System.currentTimeMillis() / 1000);
            properties.put("escene", DeviceInfo.getScene(context));
            properties.put("avlrom", DeviceInfo.getRomAvailable());
            properties.put("cpu", DeviceInfo.getCpuInfo());
            properties.put("avldisk", DeviceInfo.getDiskAvailable());
            properties.put("avlram", DeviceInfo.getRamAvailable(context));
            properties.put("battery", DeviceInfo.getBatteryLevel(context));
            properties.put("build", DeviceInfo.getBuildInfo(context));
            properties.put("bundleid", "" + DeviceInfo.getBundleId(context));

            JSONObject mergedProperties = CustomDimensionMerger.mergeParams(customMap, properties);
            JSONObject finalProperties = PayloadWrapper.wrap(mergedProperties);
            this.sendEvent("error", finalProperties, "6");
            long delaytime = 200;
            try {
                Argument delayArgument = ArgumentRegistry.crashDelayTime;
                if (delayArgument != null) {
                    String delayValue = delayArgument.value;
                    if (delayValue != null) {
                        try {
                            delaytime = Long.parseLong(delayValue);
                        } catch (Throwable ignored) {
                            // 配置值无效时保留默认延时
                        }
                    }
                }
                TimeUnit.MILLISECONDS.sleep(delaytime);
            } catch(Throwable ex) {
                Logger.printThrowable(ex);
            }
        } catch (Throwable ex) {
            Logger.printThrowable(ex);
        }
    }

    /**
     * 上报自定义事件
     */
    //customMap：自定义的cm和cd数据集合
    public synchronized void reportCustomEvent(JSONObject custom, JSONObject dimmetrics, Map<String, String> customMap) {
        try {
            // A null custom object, or one rejected by CustomParams.isValid, ends the call before
            // anything is sent.
            if (custom == null) {
                Logger.d("mzsdk", "高级事件 custom为空");
                return;
            }
            boolean isParamLegel = CustomParams.isValid(custom);
            if (!isParamLegel) return;

            if (dimmetrics != null) {
                // dimmetrics is merged before base and custom values are added, so those later
                // steps see the merged object.
                custom = CustomParams.mergeDimMetrics(custom, dimmetrics);
            }

            custom = BaseParams.addBaseParams(custom);
            custom = CustomParams.addCustomValues(custom);

            custom = CustomDimensionMerger.mergeParams(customMap, custom);
            // Here the custom map is merged before EventEncoder.encode runs, the reverse of the
            // order in reportBasicEvent.
            custom = EventEncoder.encode(custom);
            this.sendEvent("event", custom, "5");
        }
        catch (Throwable throwable) {
            Logger.printThrowable(throwable);
        }
    }

    /**
     * 开启或关闭未捕获异常的上报
     */
    //customMap：自定义的cm和cd数据集合
    public synchronized void enableCrashReport(final Context context, boolean state, final Map<String, String> customMap) {
        try {
            crashReportEnabled = state;
            // The handler is built only once; later calls with true just set the flag again, and
            // the previous default handler is captured at that first install.
            if (crashReportEnabled && crashHandler == null) {
                // Saved so the crash continues on to the handler that was installed before this
                // one.
                final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                crashHandler = new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        // Runs on the crashing thread, including the delay sleep in reportError,
                        // before passing the crash on. Nothing is reported once turned off.
                        if (crashReportEnabled) {
                            reportError(context, e, customMap, 1);
                        }
                        if (previousHandler != null) {
                            previousHandler.uncaughtException(t, e);
                        }
                    }
                };
                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            } else if (!crashReportEnabled) {
                Logger.e("不上报异常信息");
            }
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
    }

    /**
     * 激活事件(打开程序)
     */
    public synchronized void reportPulse() {
        try {
            // No properties are built, so the label depends only on what EventEncoder.encode
            // returns for null, and it becomes an empty string if that result is null.
            sendEvent("pulse", null, "2");
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
    }

    /**
     * 页面路径信息
     *
     * @param dt
     *         页面的标题
     * @param dims
     *         页面路径信息集合
     */
    //customMap：自定义的cm和cd数据集合
    public synchronized void reportPageView(String dt, JSONObject dims, Map<String, String> customMap) {
        try {
            if (dims == null) {
                dims = new JSONObject();
            }
            // dt is added before base parameters and validation; a null title removes any dt key
            // already in dims.
            dims.put("dt", dt);
            dims = BaseParams.addBaseParams(dims);

            // The custom map is merged before validation, so custom keys count in the page check.
            // A failed check drops the view without a log.
            dims = CustomDimensionMerger.mergeParams(customMap, dims);

            boolean isPageParamsLegal = PageParamsValidator.isValid(dims);
            if (isPageParamsLegal) {
                sendEvent("pageview", dims, "3");
                return;
            }
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
    }

    /**
     * 解析data数据
     */
    public synchronized JSONObject parseData(Context context, String data) {
        try {
            // Replaces the shared static value seen by every instance; on failure the previous
            // value is returned unchanged.
            sProperties = JsonParser.getInstance().parse(data);
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
        return sProperties;
    }

    /**
     * 对SDK进行初始化
     */
    public void init(Context context, String appkey, String channel_id) {
        // A null key is logged and ignored. Otherwise the key is trimmed and URL-encoded as UTF-8,
        // so " a b " becomes "a+b".
        if (appkey == null) {
            Logger.d(" AppKey不能为空");
            return;
        }
        try {
            //对appkey做一次URL编码
            appkey = URLEncoder.encode(appkey.trim(), "UTF-8");
            // A key of only whitespace is empty after trimming and is rejected here.
            if (appkey == null || TextUtils.isEmpty(appkey)) {
                Logger.d(" AppKey不能为空");
                return;
            }

            //检测网络权限
            if (!PermissionChecker.checkPermission(context, "android.permission.INTERNET") && !PermissionChecker.checkPermissionCompat(
                    context, "android.permission.INTERNET")) {
                Logger.d("没有 INTERNET网络权限，请前往 Manifest.xml 中配置");
                return;
            }
            if (!TextUtils.isEmpty(channel_id)) {
                ChannelManager.setChannelId(channel_id);
            }
            // Each successful init builds a new tracker, replaces the static sender and flushes
            // the new tracker at once.
            AnalyticsTracker tracker = new AnalyticsTracker(context, appkey, channel_id);
            sender = tracker;
            tracker.flush();
        } catch (Throwable e) {
            Logger.e("初始化失败： " + e.getMessage());
        }
    }

    /**
     * 上报事件
     *
     * @param eventName
     *         事件名称，如event、error、pulse、pageview
     * @param properties
     *         事件中的参数
     * @param eventtype 事件类型编号
     */
    public final void sendEvent(String eventName, JSONObject properties, String eventtype) {
        try {
            if (sender == null) {
                Logger.e("请先调用init()方法来初始化SDK");
                return;
            }
            // An empty event name is dropped without a log.
            if (TextUtils.isEmpty(eventName)) {
                return;
            }
            // Bundle keys: t holds the event name, eventtype holds the type code, and eventlabel
            // holds the JSON text or an empty string.
            Bundle data = new Bundle();
            data.putString("t", eventName);
            data.putString("eventtype", eventtype);

            // Properties pass through EventEncoder.encode again here, including those the callers
            // already encoded.
            properties = EventEncoder.encode(properties);
            if (properties != null) {
                data.putString("eventlabel", properties.toString());
            } else {
                data.putString("eventlabel", "");
            }
            sender.trackEvent(data);
        }
        catch (Throwable e) {
            Logger.printThrowable(e);
        }
    }
}
