/*
 * Entry object that loads SDK configuration and device information when it is constructed, then
 * keeps a custom-dimension map and answers lookups. The constructor runs init at once: it
 * initializes SdkInit with the application context and DeviceInfo with the given context, then
 * loads the config into ArgumentRegistry. isAutoTrackPage and getTagList read from that registry
 * afterwards. The custom map belongs to each instance, and getCustomMap returns it directly.
 */
package app.api;

import app.sdk.core.config.ChannelManager;
import app.sdk.config.ConfigLoader;
import app.sdk.config.model.ArgumentRegistry;
import app.sdk.config.model.Sdk;
import app.sdk.init.DeviceInfo;
import app.sdk.init.SdkInit;
import app.sdk.core.params.ClientId;

import android.content.Context;

import com.tordevel.sitesdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkFacade {
    public Context context;

    public SdkFacade(Context activity) {
        context = activity;
        // Field initializers run before this body, so customMap already exists when init runs. A
        // null context throws inside init and is only logged.
        this.init();
    }

    public Map<String, String> customMap = new HashMap<>();

    /**
     * Dimensions and metrics share one map, so setting the same key through both keeps only the
     * later value.
     */
    public void setCustomDimension(String key, String value) {
        try {
            customMap.put(key, value);
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
    }

    public void setCustomMetric(String key, String value) {
        try {
            customMap.put(key, value);
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
    }

    public void removeCustomDimension(String key) {
        try {
            customMap.remove(key);
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
    }

    public void removeCustomMetric(String key) {
        try {
            customMap.remove(key);
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
    }

    /**
     * Returns the field itself, so changes made through the returned map show up in this facade's
     * later use.
     */
    public Map getCustomMap() {
        return customMap;
    }

    /**
     * False when the registry has no autoTrackPage entry or reading it fails.
     */
    public boolean isAutoTrackPage() {
        boolean flag = false;
        try {
            if (ArgumentRegistry.autoTrackPage != null) {
                flag = ArgumentRegistry.autoTrackPage.required;
            }
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
        return flag;
    }

    public List<String> getTagList() {
        List<String> list = new ArrayList<>();
        try {
            if (ArgumentRegistry.manualTrackPage != null) {
                String data = ArgumentRegistry.manualTrackPage.value;
                if (data != null) {
                    // Splits on the ideographic comma, so "home、cart" gives [home, cart]; an empty
                    // value gives a single empty tag.
                    String[] item = data.split("、");
                    for (int i = 0; i < item.length; i++) {
                        String tag = item[i];
                        list.add(tag);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
        return list;
    }

    public void setDebug(boolean flag) {
        try {
            ChannelManager.setDebug(flag);
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
    }

    public String getOaid() {
        String oaid = "";
        try {
            oaid = DeviceInfo.getOaid(context);
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
        return oaid;
    }

    public String getCid() {
        String cid = "";
        try {
            cid = ClientId.getClientId(context);
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
        return cid;
    }

    public final void init() {
        try {
            // A failure at any step is logged and skips the remaining steps, which can leave
            // ArgumentRegistry unassigned.
            SdkInit.init(context.getApplicationContext());
            DeviceInfo.init(context);
            Sdk xmlConfigSdk = ConfigLoader.getConfig(context.getApplicationContext());
            ArgumentRegistry.assignArguments(xmlConfigSdk);
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
    }
}
