/*
 * Wraps the SDK's HTTPS traffic and network-state checks. postJson sends a string body by POST and
 * reports success only on HTTP 200. ActiveEventReporter uses it as its transport. fetchCookieValue
 * issues a GET, pulls the value of the cookie named a from the Set-Cookie headers, and hands it to
 * the caller's receiver. It also installs a fresh process-wide CookieManager on every call. Every
 * method catches its own errors and turns them into a false result or a default string.
 */
package app.tracking;

import app.sdk.init.CookieReceiver;

import app.sdk.core.config.ChannelManager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordevel.sitesdk.util.Logger;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class NetworkClient {

    /**
     * Carries no methods. fetchCookieValue casts whatever is passed as this type to CookieReceiver
     * before using it.
     */
    public interface  CookieCallback {

    }

    /**
     * Returns true when any known network, not only the active one, is CONNECTED. A null context,
     * a missing service, a null array or any exception all give false.
     */
    public static boolean isNetworkConnected(Context context) {

        try {
            if(context != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(connectivityManager == null) {
                    return false;
                } else {
                    NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
                    if(networks != null) {
                        for (int i = 0; i < networks.length; ++i) {
                            if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
                                return true;
                            }
                        }
                        return false;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean postJson(String url, String json) {
        boolean result = false;
        HttpsURLConnection connection = null;
        OutputStream out = null;
        BufferedOutputStream bos = null;
        try {
            URL endpoint = new URL(url);
            // The cast needs an https URL. A plain http URL throws here, which is caught and gives
            // false.
            connection = (HttpsURLConnection)endpoint.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "image/gif;charset=utf-8");
            out = connection.getOutputStream();
            bos = new BufferedOutputStream(out);
            // The body is sent as UTF-8 bytes. A null json throws, which is caught and gives
            // false.
            bos.write(json.getBytes("UTF-8"));
            bos.flush();
            // Sends the request and waits for the status line, bounded by the 30-second read
            // timeout.
            int code = connection.getResponseCode();
            if(code == HttpsURLConnection.HTTP_OK) {
                result = true;
            } else {
                result = false;
            }

            String msg = "[network] [code] = "+code+"  " + url + "\n" + json;
            Logger.d(msg);
        } catch (Throwable t) {
            result = false;
            Logger.e("Post Error " + t.getMessage() + "\n");
            Logger.e("post data failed:" + t.getMessage());
        } finally {
            if(bos != null) {
                try {
                    bos.close();
                } catch (Throwable t) {
                    Logger.printThrowable(t);
                }
            }

            if(out != null) {
                try {
                    out.close();
                } catch (Throwable t) {
                    Logger.printThrowable(t);
                }
            }

            if(connection != null) {
                try {
                    // getInputStream throws for error status codes. That is logged here, and
                    // disconnect below still runs.
                    InputStream in = connection.getInputStream();
                    in.close();
                } catch (Throwable t) {
                    Logger.printThrowable(t);
                }

                connection.disconnect();
            }

        }

        return result;
    }

    /**
     * Returns "unknow" when no matching cookie is found, including a missing Set-Cookie header, or
     * anything throws.
     */
    public static String fetchCookieValue(Context context , String url, final CookieCallback callback) {
         // Default result, kept when no header starts with "a=".
         String cId = "unknow";

        CookieManager manager;
        HttpsURLConnection conn;
        try {
            manager = new CookieManager();
            // Replaces the JVM-wide default cookie handler on every call, for all HTTP code in the
            // process.
            CookieHandler.setDefault(manager);
            URL cookieUrl = new URL(url);
            conn = (HttpsURLConnection)cookieUrl.openConnection();
            // The channel's socket factory is applied only when one is returned; otherwise the
            // platform default is used.
            SSLSocketFactory sslSocketFactory = ChannelManager.getSocketFactory(context);
            if(sslSocketFactory != null) {
                if(conn instanceof HttpsURLConnection) {
                    Logger.d("设置SSL"+sslSocketFactory.toString());
                    conn.setSSLSocketFactory(sslSocketFactory);
                }
            }

            conn.setConnectTimeout(30000);
            conn.setRequestMethod("GET");
            // Asking for the headers is what actually sends the GET. No read timeout is set for
            // it.
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            List<String> contentList = headerFields.get("Set-Cookie");
            for (int i = 0; contentList != null && i < contentList.size(); ++i) {
                String val = contentList.get(i);
                if (val != null) {
                    if (val.startsWith("a=")) {
                        // Worked example: "a=abc123; Path=/" gives "a=abc123", and the next line
                        // gives "abc123". "a=x=y" yields "x". For "a=;" the second split has no
                        // index 1 and throws, so "a=" is what gets returned.
                        cId = val.split(";")[0];
                        cId = cId.split("=")[1];
                        // A callback that is not a CookieReceiver, or is null, throws here after
                        // cId is set. The method then returns the parsed value without notifying
                        // anyone. Each matching header calls onCookie, and the last value is
                        // returned.
                        CookieReceiver receiver = (CookieReceiver) callback;
                        receiver.onCookie(cId);
                    }
                }
            }
            // Skipped when anything above throws.
            conn.disconnect();
        } catch (Throwable t) {
            Logger.printThrowable(t);
        }

        return cId;
    }
}
