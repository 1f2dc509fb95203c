/*
 * Caches pending events in two private SharedPreferences files, one for the NORMAL state and one
 * for FAILED, behind a single shared instance. Each event is a string entry whose key is the event
 * and whose value is its label. saveEvent writes one entry, getAllEvents reads a whole file and
 * deleteEvent removes one key. Each operation picks the file from the state, does nothing or
 * returns null when the state matches neither, and commits synchronously under the instance lock,
 * logging rather than throwing on any Throwable.
 */
package analytics.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordevel.sitesdk.util.Logger;

import java.util.Map;

/**
 * 数据同步模块管理类，缓存同步普通事件、缓存同步失败的事件
 */
public class StoreManager
{

    public final Context context;
    public static StoreManager instance = null;

    /**
     * Only the first call's context is kept; later arguments are ignored, and a null context on
     * the first call throws.
     */
    public static StoreManager getInstance(Context context)
    {
        synchronized (StoreManager.class)
        {
            if (instance == null)
            {
                instance = new StoreManager(context);
            }
        }
        return instance;
    }

    public StoreManager(Context context)
    {
        if (context != null)
            this.context = context;
        else
            throw new NullPointerException("StoreManager context can`t be null!");
    }

    /**
     * Looked up on each call rather than cached; the platform hands back the same preferences
     * object for the same name.
     */
    public synchronized SharedPreferences getNormalPreferences()
    {
        return context.getSharedPreferences("com.tordevel.sitesdk.event.normal", Context.MODE_PRIVATE);
    }

    public final synchronized SharedPreferences getFailedPreferences()
    {
        return context.getSharedPreferences("com.tordevel.sitesdk.event.failed", Context.MODE_PRIVATE);
    }

    /**
     * 保存事件到sp文件中
     *
     * @param state
     *         NORMAL/FAILED
     * @param event
     *         事件键
     * @param eventlabel 事件内容
     */
    public synchronized void saveEvent(StoreState state, String event, String eventlabel)
    {
        try
        {
            SharedPreferences preferences = null;
            // A null state leaves preferences null, so nothing is written.
            if (state == StoreState.NORMAL)
                preferences = getNormalPreferences();
            else if (state == StoreState.FAILED)
                preferences = getFailedPreferences();
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(event, eventlabel);
                boolean result = editor.commit();
                if (result && !TextUtils.isEmpty(event) && TextUtils.isEmpty(eventlabel))
                {

                }
            }
        }
        catch (Throwable e)
        {
            Logger.printThrowable(e);
        }
    }
    /**
     * 查询所有缓存文件中的数据
     *
     * @param state
     *         NORMAL/FAILED
     * @return 缓存的全部事件
     */
    public synchronized Map<String, String> getAllEvents(StoreState state)
    {
        try
        {
            SharedPreferences preferences = null;
            if (state == StoreState.NORMAL)
                preferences = getNormalPreferences();
            else if (state == StoreState.FAILED)
                preferences = getFailedPreferences();

            if (preferences == null)
            {
                // Null here and on any exception means no file was read, which differs from the
                // empty map that an empty file gives.
                return null;
            }
            // The unchecked cast relies on saveEvent storing only strings; for example, after
            // saveEvent(NORMAL, "k1", "label1") the map holds k1 -> label1.
            return (Map<String, String>) preferences.getAll();
        }
        catch (Throwable e)
        {
            Logger.printThrowable(e);
            return null;
        }
    }

    public synchronized void deleteEvent(StoreState state, final String event)
    {
        try
        {
            SharedPreferences preferences = null;
            if (state == StoreState.NORMAL)
                preferences = getNormalPreferences();
            else if (state == StoreState.FAILED)
                preferences = getFailedPreferences();
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(event);
                boolean result = editor.commit();
                // A failed commit or an empty key is only logged; the removal is not retried.
                if (!result || TextUtils.isEmpty(event))
                {
                    Logger.d("delete event failed");
                }
            }
        }
        catch (Throwable e)
        {
            Logger.printThrowable(e);
        }
    }

    public enum StoreState
    {
        /**
         * 正常同步的请求
         */
        NORMAL,
        /**
         * 同步失败的请求
         */
        FAILED
    }
}
