/*
 * Keeps one application-wide Context in a static field. get() fills it lazily, by reflection on
 * the platform's current application, when nothing has set it yet.
 */
package app.floatingview.util;

import android.content.Context;

import com.tordevel.sitesdk.util.Logger;

/**
 * Holds the application context that the floating log window is built with.
 */
public class AppContextHolder {

    public static Context context;

    /**
     * Until SdkInitializer sets it, the running application is asked for, so the window can be
     * built before any of its views exists.
     */
    public static Context get() {
        if (context == null) {
            try {
                // Once this lookup has filled the field, SdkInitializer.init no longer replaces
                // it, because init writes only while the field is null.
                context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Throwable t) {
                Logger.printThrowable(t);
            }
        }
        return context;
    }
}
