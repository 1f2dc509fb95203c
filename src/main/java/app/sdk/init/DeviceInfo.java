/*
 * Gathers device and app facts as strings for outgoing events and keeps the identifiers in
 * IdStorage. init runs once per process: it starts the OAID lookup and, when no client id exists
 * yet, a background cookie request. The other getters read system services, Build and StatFs
 * afresh on every call. Several of them fall back to an empty string when data is missing.
 */
package app.sdk.init;

import app.oaid.OaidHelper;
import app.sdk.core.config.ChannelManager;
import app.sdk.core.params.ClientId;
import app.tracking.IdStorage;
import app.tracking.MediaCidStore;
import app.tracking.NetworkClient;
import app.tracking.StringUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tordevel.sitesdk.util.Logger;

import java.util.List;
import java.util.Locale;

/**
 * Device and app facts that go out with every event, and the identifiers kept in IdStorage.
 */
public class DeviceInfo {

    /**
     * Guarded by the synchronized init. It is set before any work, so a second call returns even
     * if the first fails later.
     */
    public static boolean initialized = false;

    /**
     * Runs once: starts the OAID lookup and, while no client id is kept, asks the collection
     * server for one on a background thread.
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        // The application context is used for the callbacks, which can outlive the caller's
        // activity.
        final Context appContext = context.getApplicationContext();
        OaidHelper.initSdk(appContext, new OaidResultListener() {
            @Override
            public void onResult(String oaid) {
                IdStorage.saveOaid(appContext, oaid);
            }
        });
        if (ClientId.getClientId(appContext).isEmpty()) {
            // Network access is not allowed on the main thread, so the cookie request runs on its
            // own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NetworkClient.fetchCookieValue(appContext, ChannelManager.getUrl(), new CookieReceiver() {
                        @Override
                        public void onCookie(String cid) {
                            IdStorage.saveCid(appContext, cid);
                            // The id is also written to the shared media store when write
                            // permission is present, so ClientId can find it there when IdStorage
                            // is empty.
                            if (MediaCidStore.hasWriteStoragePermission(appContext)) {
                                MediaCidStore.insertCid(appContext, cid);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    public static String getOaid(Context context) {
        return IdStorage.getOaid(context);
    }

    /**
     * The Android ID, kept after the first read.
     */
    public static String getAdid(Context context) {
        String adid = IdStorage.getId(context);
        if (adid.isEmpty()) {
            adid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null Android ID is not saved, so the next call reads the setting again.
            if (adid == null) {
                return "";
            }
            IdStorage.saveId(context, adid);
        }
        return adid;
    }

    /**
     * "" without READ_PHONE_STATE or where the device refuses it.
     */
    public static String getImei(Context context) {
        if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            // Any Throwable, such as a SecurityException where the platform withholds the IMEI
            // despite the permission, yields an empty string.
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            return imei == null ? "" : imei;
        } catch (Throwable t) {
            Logger.printThrowable(t);
            return "";
        }
    }

    /**
     * A site ID is letters, digits, "_" and "-".
     */
    public static boolean isValidSiteId(String siteId) {
        // Example: "dc_site-1" passes, while "a.b" or "a b" fails on the dot or the space.
        return StringUtils.isMeaningful(siteId) && siteId.matches("[A-Za-z0-9_-]+");
    }

    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels as width x height in the current orientation, for example 1080x2340.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getUserLanguage() {
        // A BCP 47 tag such as en-US.
        return Locale.getDefault().toLanguageTag();
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Empty when the package info cannot be read.
        return info == null ? "" : info.versionName;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The active network's type name, such as WIFI or MOBILE; "" when offline.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service also yields an empty string.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /**
     * Whether the app was in the foreground or the background when the error happened.
     */
    public static String getScene(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Lower importance values mean more important, so this accepts foreground or
                // above, and for this process only. A null list counts as background.
                if (process.pid == Process.myPid()
                        && process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return "foreground";
                }
            }
        }
        return "background";
    }

    /**
     * Free bytes of the internal storage.
     */
    public static String getRomAvailable() {
        // StatFs gives available blocks times block size. For example, 10 blocks of 4096 bytes
        // give 40960.
        return String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes());
    }

    /**
     * Free bytes of the external storage.
     */
    public static String getDiskAvailable() {
        return String.valueOf(new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes());
    }

    /**
     * The main ABI and the number of cores, such as "arm64-v8a*8".
     */
    public static String getCpuInfo() {
        // SUPPORTED_ABIS lists the device's ABIs in order of preference, so the first entry is the
        // main one.
        return Build.SUPPORTED_ABIS[0] + "*" + Runtime.getRuntime().availableProcessors();
    }

    /**
     * Free memory in bytes.
     */
    public static String getRamAvailable(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return String.valueOf(memoryInfo.availMem);
    }

    /**
     * Battery charge in percent.
     */
    public static String getBatteryLevel(Context context) {
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // The capacity property is read at call time and turned into text, for example 57.
        return String.valueOf(manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
    }

    /**
     * The app's build number (version code).
     */
    public static String getBuildInfo(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Uses the int versionCode field, and is empty when the package info cannot be read.
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    public static String getBundleId(Context context) {
        return context.getPackageName();
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 requests only the basic package info. Any failure, such as an unknown
            // package name, is logged and gives null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable t) {
            Logger.printThrowable(t);
            return null;
        }
    }
}
