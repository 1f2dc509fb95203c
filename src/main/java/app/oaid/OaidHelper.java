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
        // The SDK is reached only through reflection, so if it is absent the catch returns. Its
        // listener is a proxy whose calls go through OaidProxyHandler.
        try {
            Class<?> idBuilderClass = Class.forName("com.bun.miitmdid.core.MainMdidSdk");
            Class<?> idProviderClass = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            InvocationHandler invocationHandler =
                    new OaidProxyHandler(
                            idBuilderClass.newInstance(),
                            callback);
            Object iIdProviderProxy = Proxy.newProxyInstance(
                    idProviderClass.getClassLoader(),
                    new Class[]{idProviderClass}, invocationHandler);
            Method initSdkMethod = idBuilderClass.getDeclaredMethod("OnInit", Context.class, idProviderClass);
            initSdkMethod.invoke(idBuilderClass.newInstance(), context, iIdProviderProxy);
        } catch (Throwable e) {
            return "";
        }
        // Both paths return empty; the identifier arrives only through callback.
        return "";
    }
}
