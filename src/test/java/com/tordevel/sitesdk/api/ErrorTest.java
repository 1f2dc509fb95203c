/*
 * Checks error reporting. trackException and trackFlutterException send t=error requests with
 * device fields. The uncaught-exception service reports crashes and passes them on. crashDelayTime
 * sets how long a report blocks the caller.
 */
package com.tordevel.sitesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class ErrorTest extends SdkTestCase {

    /**
     * The process-wide default handler is saved and restored around each test, because enabling
     * the exception service changes it.
     */
    public Thread.UncaughtExceptionHandler appHandler;

    @Before
    public void saveHandler() {
        appHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    @Test
    public void trackExceptionSendsErrorWithDeviceFields() throws Exception {
        // Available blocks of 10 and 20, with Robolectric's 4096-byte block size, give the avlrom
        // and avldisk values asserted below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 10);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 20);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 123456789L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        sdk.init("errsite");

        long before = System.currentTimeMillis() / 1000;
        sdk.trackException(new IllegalStateException("boom"));
        String body = awaitBody(COLLECT, "tid=dc-errsite&t=error");
        // customerror is 0 for a caught exception. errorname and errormsg appear URL-encoded twice
        // in the body.
        assertTrue(body.contains("&errortype=java&customerror=0&errorname=class%2Bjava.lang.IllegalStateException&reason=boom&"));
        assertTrue(body.contains("&errormsg=%255Bcom.tordevel.sitesdk.api.ErrorTest.trackExceptionSendsErrorWithDeviceFields"));
        // ets is in whole seconds, so it must fall between the times taken before and after the
        // call.
        long ets = Long.parseLong(body.replaceAll(".*&ets=(\\d+)&.*", "$1"));
        assertTrue(ets >= before && ets <= System.currentTimeMillis() / 1000);
        // build=0 is the test app's version code, and cpu is rebuilt here the way getCpuInfo
        // builds it.
        assertTrue(body.contains("&escene=foreground&avlrom=" + 10 * 4096 + "&cpu=" + Build.SUPPORTED_ABIS[0] + "*"
                + Runtime.getRuntime().availableProcessors() + "&avldisk=" + 20 * 4096 + "&avlram=123456789&battery=57&build=0&bundleid=com.tordevel.sitesdk&"));
    }

    @Test
    public void trackFlutterExceptionSendsItsMapAndIgnoresNull() throws Exception {
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        sdk.init("fluttersite");
        // A null map is ignored; the count check below proves that only the second call sent an
        // error.
        sdk.trackFlutterException(null);
        Map<String, String> error = new HashMap<>();
        error.put("name", "StateError");
        error.put("reason", "flutter-boom");
        error.put("stack", "frame0");
        error.put("customerror", "1");
        sdk.trackFlutterException(error);
        String body = awaitBody(COLLECT, "tid=dc-fluttersite&t=error");
        assertTrue(body.contains("&errortype=flutter&customerror=1&errorname=StateError&reason=flutter-boom&"));
        assertTrue(body.contains("&errormsg=frame0&"));
        Thread.sleep(500);
        assertEquals(1, SERVER.received(COLLECT).stream().filter(b -> b.startsWith("tid=dc-fluttersite&t=error")).count());
    }

    @Test
    public void uncaughtExceptionIsReportedThenPassedOn() throws Exception {
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        sdk.init("crashsite");
        sdk.enableExceptionService(true);
        // Enabling twice must still report each crash only once, as the counts at the end show.
        sdk.enableExceptionService(true);
        crash("crash-on");
        assertEquals("crash-on", passedOn.get().getMessage());
        // Uncaught crashes are reported with customerror=1.
        assertNotNull(awaitBody(COLLECT, "tid=dc-crashsite&t=error", "&customerror=1&", "&reason=crash-on&"));

        // While the service is disabled, the crash still reaches the previous handler, but no
        // report is sent.
        sdk.enableExceptionService(false);
        crash("crash-off");
        assertEquals("crash-off", passedOn.get().getMessage());
        sdk.enableExceptionService(true);
        crash("crash-again");
        awaitBody(COLLECT, "reason=crash-again");
        // The pause gives any stray report time to arrive before absence and counts are checked.
        Thread.sleep(500);
        assertNull(findBody(COLLECT, "reason=crash-off"));
        assertEquals(1, countBodies(COLLECT, "reason=crash-on"));
        assertEquals(1, countBodies(COLLECT, "reason=crash-again"));
    }

    @Test
    public void crashDelayTimeSetsTheWaitAfterAReport() throws Exception {
        // A numeric crashDelayTime of 1500 makes trackException block at least that long. A
        // non-numeric value falls back to a wait under a second.
        assertTrue(reportTime("1500") >= 1500);
        assertTrue(reportTime("soon") < 1000);
    }

    public long reportTime(String crashDelayTime) throws Exception {
        // freshApp comes before the saved config and init, so each call measures with its own
        // crashDelayTime.
        freshApp();
        app.getSharedPreferences("cn.com.mma.mobile.tracking.sdkconfig", 0).edit().putString("site_trackingConfig",
                "<sdk><argument><key>crashDelayTime</key><value>" + crashDelayTime + "</value></argument></sdk>").commit();
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        sdk.init("delaysite");
        long start = System.currentTimeMillis();
        sdk.trackException(new RuntimeException("delay"));
        return System.currentTimeMillis() - start;
    }

    public static void crash(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalArgumentException(message);
        });
        thread.start();
        // join returns only after the thread, including its uncaught-exception handler, has
        // finished, so the handler's result is already set when it is asserted.
        thread.join();
    }
}
