/*
 * Backs the listener proxy built by OaidHelper. On every call it looks through the arguments for
 * an object of one named provider class, reads its getOAID result by reflection, and passes it to
 * the callback. It then forwards the call to target.
 */
package app.oaid;

import app.sdk.init.OaidResultListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * oaid获取动态代理类
 *
 */
public class OaidProxyHandler implements InvocationHandler {

    public Object target;
    public OaidCallback callback;

    public OaidProxyHandler(Object target, OaidCallback callback) {
        this.target = target;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        try {

            // callback must also be an OaidResultListener. A failed cast, or a null argument, ends
            // the scan, and the exception is swallowed.
            if (args != null && args.length > 0) {
                for (Object o : args) {
                    if ("com.bun.miitmdid.provider.DefaultProvider".equals(o.getClass().getName())) {
                        Class<?> providerClass = Class.forName("com.bun.miitmdid.provider.DefaultProvider");
                        Method getOaidMethod = providerClass.getDeclaredMethod("getOAID");
                        String oaid = (String) getOaidMethod.invoke(o);
                        ((OaidResultListener) callback).onResult(oaid);
                    }
                }
            }


        } catch (Throwable e) {

        }
        // Errors in the scan above never reach this call. An exception thrown by the forwarded
        // method comes out wrapped in InvocationTargetException.
        return method.invoke(target, args);
    }

}
