/*
 * Starts an identifier SDK by reflection, with no compile-time dependency on it. It loads the SDK
 * class and its listener interface by name, builds a proxy of that interface backed by
 * OaidProxyHandler, and passes the proxy to OnInit. The ID comes back later through the proxy, and
 * any failure, such as missing classes, is swallowed.
 */
package app.oaid;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 初始化sdk为了获取oaid
 *
 */
public class OaidHelper {


    /**
     * 初始化sdk为了获取oaid
     */
    public static String initSdk(Context context, OaidCallback callback) {
        try {
            Class<?> mdidSdkClass = Class.forName("com.bun.miitmdid.core.MainMdidSdk");
            Class<?> listenerClass = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            InvocationHandler invocationHandler =
                    new OaidProxyHandler(
                            mdidSdkClass.newInstance(),
                            callback);
            Object listenerProxy = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[]{listenerClass}, invocationHandler);
            Method initSdkMethod = mdidSdkClass.getDeclaredMethod("OnInit", Context.class, listenerClass);
            // OnInit is called on a second new instance. The proxy forwards its calls to the one
            // created above.
            initSdkMethod.invoke(mdidSdkClass.newInstance(), context, listenerProxy);
        } catch (Throwable e) {
            return "";
        }
        return "";
    }
}
