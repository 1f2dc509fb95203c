/*
 * Provides runtime checks for app metadata, permissions and network type. Permission checks call
 * ContextCompat.checkSelfPermission by reflection, from the support library or AndroidX, whichever
 * is on the classpath. Without either, they use the platform check for the current process.
 * MediaStore uses checkPermission for its storage checks.
 */
package app.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.tordevel.sitesdk.util.Logger;

import java.lang.reflect.Method;

public class PermissionChecker {
    /**
     * Returns a manifest meta-data value as its toString form, so an integer entry 123 comes back
     * as "123". Returns null when the key is absent or the lookup throws.
     */
    public static String getMetaData(Context ctx, String key) {
        Object obj = null;

        try {
            PackageManager packageManager = ctx.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if(info != null && info.metaData != null) {
                obj = info.metaData.get(key);
            }
        } catch (Throwable t) {
            obj = null;
        }

        return obj != null?obj.toString():null;
    }

    /**
     * The support library is checked before AndroidX. Whichever is found first decides the result.
     * Without either, the platform check for this process decides.
     */
    public static boolean checkPermission(Context context, String permission) {
        int grantResult = 0;
        boolean isPermission = false;
        if(isSupportV4Available()) {
            grantResult = checkSelfPermissionSupport(context, permission);
        } else if(isAndroidxAvailable()) {
            grantResult = checkSelfPermissionAndroidX(context, permission);
        } else {
            grantResult = context.checkPermission(permission, Process.myPid(), Process.myUid());
        }

        isPermission = grantResult == PackageManager.PERMISSION_GRANTED;
        return isPermission;
    }

    /**
     * Consults only AndroidX. Without it the result is false whatever the real grant state is.
     */
    public static boolean checkPermissionCompat(Context context, String permission) {
        boolean isPermission = false;
        if(isAndroidxAvailable()) {
            int grantResult = checkSelfPermissionAndroidX(context, permission);
            isPermission = grantResult == PackageManager.PERMISSION_GRANTED;
        }

        return isPermission;
    }

    /**
     * Detects AndroidX by loading ContextCompat by name. Any failure to load counts as absent.
     */
    public static boolean isAndroidxAvailable() {
        try {
            Class.forName("androidx.core.content.ContextCompat");
        } catch (Throwable t) {
            return false;
        }

        return true;
    }

    public static int checkSelfPermissionAndroidX(Context ctx, String permission) {
        try {
            Class<?> contextCompat = Class.forName("androidx.core.content.ContextCompat");
            Method method = contextCompat.getDeclaredMethod("checkSelfPermission", Context.class, String.class);
            // checkSelfPermission is static, so the object passed as receiver is ignored. The
            // boxed Integer is unboxed on return.
            Object result = method.invoke(contextCompat, ctx, permission);
            return result != null?(Integer)result:0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static boolean isWifiConnected(Context context) {
        int type;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no default network the info is null, giving false. A null context throws, is
            // logged, and also gives false.
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetInfo == null) {
                return false;
            }

            type = activeNetInfo.getType();
        } catch (Throwable t) {
            Logger.printThrowable(t);
            return false;
        }

        // Only the active network is considered.
        return type == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Same presence test as isAndroidxAvailable, for the support library's ContextCompat.
     */
    public static boolean isSupportV4Available() {
        try {
            Class.forName("android.support.v4.content.ContextCompat");
        } catch (Throwable t) {
            return false;
        }

        return true;
    }

    public static int checkSelfPermissionSupport(Context ctx, String permission) {
        try {
            Class<?> contextCompat = Class.forName("android.support.v4.content.ContextCompat");
            Method method = contextCompat.getDeclaredMethod("checkSelfPermission", Context.class, String.class);
            // Mirrors the AndroidX variant: the static method is called reflectively, with the
            // same handling of a null or failing result.
            Object result = method.invoke(contextCompat, ctx, permission);
            return result != null?(Integer)result:0;
        } catch (Throwable t) {
            return 0;
        }
    }
}
