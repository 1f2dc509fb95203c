/*
 * Reads one string setting from a private SharedPreferences file, opening the file by name on
 * every call.
 */
package app.sdk.config;

import android.content.Context;

public class SettingsReader {

    /**
     * A saved setting from the named preferences file; "" when it was never saved.
     */
    public static String getString(Context context, String prefsName, String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
    }
}
