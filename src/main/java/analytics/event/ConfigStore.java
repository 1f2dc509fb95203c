/*
 * Keeps SDK settings (app key, activation state and channel id) in one private SharedPreferences
 * file, behind a single shared instance created by getInstance. Each setter opens an editor,
 * writes one key and commits synchronously, logging any Throwable instead of throwing it. Getters
 * read straight from the same preferences. Activation state is stored as an int and converted
 * through the nested enum, so a missing or unknown value reads back as UNACTIVE.
 */
package analytics.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordevel.sitesdk.util.Logger;

/**
 * 保存sdk的配置信息
 */
public class ConfigStore
{

    public final Context context;
    public SharedPreferences preferences = null;
    public static volatile ConfigStore instance = null;

    public ConfigStore(Context context)
    {
        if (context != null)
            this.context = context;
        else
            throw new NullPointerException("ConfigStore context can`t be null!");
        // Opened once here and reused by every getter and setter.
        preferences = context.getSharedPreferences("com.tordevel.sitesdk.store", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument. A null context on the first call throws from the constructor.
     */
    public static ConfigStore getInstance(Context context)
    {
        synchronized (ConfigStore.class)
        {
            if (instance == null)
            {
                instance = new ConfigStore(context);
            }
        }
        return instance;
    }

    /**
     * 保存APPKEY
     *
     * @param appkey
     */
    public synchronized void saveAppKey(String appkey)
    {
        try
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("02", appkey);
            editor.commit();
        }
        catch (Throwable e)
        {
            Logger.printThrowable(e);
        }
    }

    /**
     * 获取激活状态
     *
     * @return 0：未激活 1：激活中 2：激活完成
     */
    public synchronized ActivationState getActivationState()
    {
        // A missing key yields -1, which fromValue maps to UNACTIVE, so a store that was never
        // written reads as not activated.
        return ActivationState.fromValue(preferences.getInt("03", -1));
    }

    /**
     * 设置激活状态
     *
     * @param state
     *            状态：0：未激活 1：激活中 2：激活完成
     */
    public synchronized void setActivationState(ActivationState state)
    {
        try
        {
            SharedPreferences.Editor editor = preferences.edit();
            // A null state throws here and is caught and logged, leaving the stored value
            // unchanged.
            editor.putInt("03", state.getValue());
            editor.commit();
        }
        catch (Throwable e)
        {
            Logger.printThrowable(e);
        }
    }

    /**
     *
     * @param mChannelID 渠道号
     */
    public synchronized void saveChannelId(String mChannelID)
    {
        try
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("05", mChannelID);
            editor.commit();
        }
        catch (Throwable e)
        {
            Logger.printThrowable(e);
        }
    }

    public synchronized String getChannelId()
    {
        // Returns an empty string when no channel id has been saved.
        return preferences.getString("05", "");
    }

    public enum ActivationState
    {
        UNACTIVE(0), ACTIVING(1), ACTIVED(2);

        private int value = 0;

        ActivationState(int value)
        {
            this.value = value;
        }

        /**
         * Any value other than 1 or 2, including 0 and -1, becomes UNACTIVE.
         */
        public static ActivationState fromValue(int value)
        {
            switch (value)
            {
            case 1:
                return ACTIVING;
            case 2:
                return ACTIVED;
            default:
                return UNACTIVE;
            }
        }

        public int getValue()
        {
            return value;
        }
    }

}
