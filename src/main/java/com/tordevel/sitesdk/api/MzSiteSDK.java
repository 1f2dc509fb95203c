/*
 * Gives the app one shared entry point for analytics. Calls are forwarded to an EventReporter, and
 * custom dimension and metric state is held in an SdkFacade. Every public method catches Throwable
 * and passes it to Logger.printThrowable, so callers never see an exception, and the getters fall
 * back to empty or false values. Events are only sent after init() has found an app key, taken
 * from its argument or from manifest meta-data, and passed it to eventReporter.init. Each tracking
 * call reads paramsManager's custom map at call time, so values set earlier with setCd or setCm
 * travel with later events.
 */
package com.tordevel.sitesdk.api;

import app.api.EventReporter;
import app.api.SdkFacade;
import app.floatingview.FloatingViewManager;
import app.tracking.PermissionChecker;
import app.tracking.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tordevel.sitesdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MzSiteSDK {

    /**
     * Comes from the first getInstance call and is kept for the life of the singleton; contexts
     * passed later are ignored.
     */
    private Context context;
    private SdkFacade paramsManager;
    private EventReporter eventReporter;
    /**
     * Once it holds a meaningful value it is kept, because init() only falls back to the manifest
     * while this is not meaningful.
     */
    private String appkey;
    private static MzSiteSDK instance;

    /**
     * A failure here is only logged, so a field assigned after the failing step stays null and
     * later calls fail inside their own catch blocks.
     */
    private MzSiteSDK(Context context){
        try{
            this.context = context;
            paramsManager = new SdkFacade(context);
            eventReporter = new EventReporter();
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    /**
     * Lazy singleton guarded by the class lock: only the first caller's context is used, and every
     * later call returns that same instance.
     */
    public static MzSiteSDK getInstance(Context context) {
        synchronized (MzSiteSDK.class) {
            if(instance == null){
                instance = new MzSiteSDK(context);
            }
        }
        return  instance;
    }

    /**
     * 初始化sdk，并获取AppID的值
     * @param aAppID
     */
    public synchronized void init(String aAppID) {
        try{
            // Stored before init() so the argument wins over the manifest; for example init("A")
            // with manifest appKey "B" reports with "A", as long as "A" passes isMeaningful.
            appkey = aAppID;
            init();
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }
    
    public synchronized void init() {
        try{
            // The channel id is reread from the manifest on every init() and passed on as found,
            // even when absent.
            String channelid = PermissionChecker.getMetaData(context,"com.tordevel.mzsdk.channelId");
            String appkeyFromXml = PermissionChecker.getMetaData(context,"com.tordevel.mzsdk.appKey");
            // The manifest key is only a fallback for a key that was never set or is not
            // meaningful.
            if (!StringUtils.isMeaningful(appkey)) {
                appkey = appkeyFromXml;
            }
            // With no key from either source this returns before eventReporter.init, so the
            // reporter stays uninitialized.
            if (!StringUtils.isMeaningful(appkey)) {
                Logger.d("请在MZAnalytics SDK的初始化方法或者manifest文件中的任意一处配置appId");
                return;
            }

            eventReporter.init(context, appkey,channelid);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    /**
     * 处理deeplink，带有mzDebugModel=on时开启日志窗口模式
     * @param intent 启动本activity的intent
     * @param activity 当前的activity,用于显示日志窗口
     */
    public synchronized void trackDeeplink(Intent intent, Activity activity){
        try{
            // An intent without data gives a null string, and the method then ends in the catch
            // block without opening the log window.
            String deepLinkStr = intent.getDataString();
            JSONObject data = eventReporter.parseData(context,deepLinkStr);
            // init() runs again only when the reporter's static flag is already set and the deep
            // link parsed to a non-empty JSONObject; it reuses the stored appkey.
            if(EventReporter.initialized && 0 < data.length()){
                init();
            }
            // This is a plain substring match anywhere in the link. When it matches, the floating
            // view is attached to the given activity and debug logging is switched on through
            // setLogEnabled.
            if (deepLinkStr.contains("mzDebugModel=on")) {
                Logger.i("MZAnalytics", "存在mzDebugModel=on，开启日志窗口模式" + deepLinkStr);
                FloatingViewManager.getInstance().attachToActivity(activity);
                FloatingViewManager.getInstance().attach(activity);
                setLogEnabled(true);
            }
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    /**
     * 心跳事件，不传递任何参数
     */
    public synchronized void trackPulse() {
        try{
            eventReporter.reportPulse();
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    /**
     * 自定义独立事件
     */
    public synchronized void trackSiteCustomEvent(JSONObject params, JSONObject data){
        try{
            // The custom map is read at call time, so dimensions set by earlier setCd calls go out
            // with this event.
            Map<String, String> customMap = paramsManager.getCustomMap();
            eventReporter.reportCustomEvent(params, data, customMap);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    /**
     * 标准记录事件
     * @param eventClassify 事件级别
     * @param eventAction 事件动词
     * @param eventTag 事件名称
     * @param eventPrice 事件金额
     * @param data 额外数据
     */
    public synchronized void trackEvent(String eventClassify,String eventAction,String eventTag,String eventPrice, JSONObject data){
        try{
            Map<String, String> customMap = paramsManager.getCustomMap();
            eventReporter.reportBasicEvent(eventClassify, eventAction, eventTag,eventPrice,data,customMap);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    /**
     * 开启异常捕获功能
     * @param isOpen true开启 false关闭
     */
    public synchronized void enableExceptionService(boolean isOpen){
        try{
            // The crash reporter receives the custom map as it is at this call; later setCd calls
            // are not passed here.
            Map<String, String> customMap = paramsManager.getCustomMap();
            eventReporter.enableCrashReport(context, isOpen,customMap);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    /**
     * 记录手动捕获的异常
     * @param ex 异常的实例
     */
    public synchronized void trackException(Throwable ex){
        try{
            Map<String, String> customMap = paramsManager.getCustomMap();
            eventReporter.reportError(context,ex,customMap,0);
        }catch (Throwable exception){
            Logger.printThrowable(exception);
        }
    }

    /**
     * 记录flutter捕获的异常
     * @param thMap 记录错误信息字符串的集合
     */
    public synchronized void trackFlutterException(Map thMap){
        try{
            Map<String, String> customMap = paramsManager.getCustomMap();
            eventReporter.reportFlutterError(context,thMap,customMap);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    /**
     * 记录pageViewEvent
     * @param taskName 事件名称
     * @param data pageview事件体包含的keyvalue
     */
    public synchronized void trackPageView(String taskName,JSONObject data){
        try{
            Map<String, String> customMap = paramsManager.getCustomMap();
            eventReporter.reportPageView(taskName, data,customMap);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    /**
     *添加自定义维度
     * @param key 维度名称
     * @param value 维度值
     */
    public synchronized void setCd(String key, String value){
        // This is synchronized with the tracking methods, while setCm, deleteCd and deleteCm below
        // are not.
        try{
            paramsManager.setCustomDimension(key, value);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    public void setCm(String key, String value){
        try{
            paramsManager.setCustomMetric(key, value);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    public void deleteCd(String key){
        try{
            paramsManager.removeCustomDimension(key);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    public void deleteCm(String key){
        try{
            paramsManager.removeCustomMetric(key);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    /**
     * 获取自定义维度和度量
     */
    public Map getCdAndCm(){
        try{
            // This returns whatever paramsManager gives; a new empty HashMap is returned only when
            // that call throws.
            return paramsManager.getCustomMap();
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
        return new HashMap();
    }

    /**
     * 如果为autotrack状态，则返回true
     * @return 开启返回true 关闭返回false
     */
    public boolean isAutoTrackpage(){
        // Stays false if the facade throws.
        boolean isEnabled = false;
        try{
            isEnabled = paramsManager.isAutoTrackPage();
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
        return isEnabled;
    }


    public List<String> getBlackList(){
        // The result is always a new list, filled with the tag list's elements. If getTagList
        // throws or returns null, the result stays empty.
        List<String> retList = new ArrayList<String>();
        try{
            List<String> tmpList = paramsManager.getTagList();
            retList.clear();
            retList.addAll(tmpList);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
        return retList;
    }

    public void setLogEnabled(boolean isDebug){
        try{
            paramsManager.setDebug(isDebug);
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
    }

    public String getOaid(){
        // Empty string is the fallback when the facade throws.
        String oaid = "";
        try{
            oaid = paramsManager.getOaid();
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
        return oaid;
    }


    public String getCid(){
        // Empty string is the fallback when the facade throws.
        String cid = "";
        try{
            cid = paramsManager.getCid();
        }catch (Throwable ex){
            Logger.printThrowable(ex);
        }
        return cid;
    }
}
