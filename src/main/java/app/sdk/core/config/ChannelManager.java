/*
 * Holds SDK-wide state in static volatile fields, so any thread sees the latest debug flag,
 * channel id and context. It also builds one TLS socket factory, which prepareEnvironment installs
 * as the HttpsURLConnection default.
 */
package app.sdk.core.config;

import android.content.Context;

import com.tordevel.sitesdk.util.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Process-wide SDK state: the debug switch, the channel id and the collection endpoint.
 */
public class ChannelManager {

    /**
     * Logging stays off until setLogEnabled(true) turns it on.
     */
    public static volatile boolean debug = false;
    public static volatile String channelId = null;
    public static volatile Context context = null;

    public static void setDebug(boolean flag) {
        debug = flag;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setChannelId(String id) {
        channelId = id;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * 数据采集接口地址
     */
    public static String getUrl() {
        return "https://tracking.example/collect";
    }

    /**
     * A batch posts through the default HTTPS factory, so it is set to the one the client-id
     * request uses.
     */
    public static void prepareEnvironment() {
        // When the factory cannot be built it is null, and the existing default factory stays in
        // place.
        SSLSocketFactory factory = getSocketFactory(context);
        if (factory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        }
    }

    public static SSLSocketFactory socketFactory = null;

    /**
     * TLS factory checked against the platform's trusted certificates, made once. Null if TLS is
     * missing.
     */
    public static synchronized SSLSocketFactory getSocketFactory(Context ctx) {
        // Synchronized, so concurrent first calls still build only one factory. After a failure
        // the field stays null and the next call tries again.
        try {
            if (socketFactory == null) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers, trust managers and random source make the context use the
                // platform default for each.
                sslContext.init(null, null, null);
                socketFactory = sslContext.getSocketFactory();
            }
        } catch (Throwable t) {
            Logger.printThrowable(t);
        }
        return socketFactory;
    }
}
