/*
 * Forwards the context to DeviceInfo.init and does nothing else.
 */
package app.sdk.init;

import android.content.Context;

public class SdkInit {
    public static void init(Context context) {
        DeviceInfo.init(context);
    }
}
