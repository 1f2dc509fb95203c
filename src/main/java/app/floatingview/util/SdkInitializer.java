/*
 * Fills AppContextHolder with the application context of the given one, but only while the holder
 * is still empty.
 */
package app.floatingview.util;

import android.content.Context;

public class SdkInitializer {

    /**
     * Keeps the application context of the first view built.
     */
    public static void init(Context context) {
        if (AppContextHolder.context == null) {
            AppContextHolder.context = context.getApplicationContext();
        }
    }
}
