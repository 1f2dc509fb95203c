/*
 * Base class for the SDK tests. Before and after each test it cancels the sender's timers, clears
 * every static singleton and cache the SDK keeps, and makes sure the shared HTTPS server is
 * running. It also offers polling helpers over the bodies the server records, plus access to
 * manifest meta-data and to the "normal" and "failed" event stores. Tests call init themselves,
 * directly or through startInActivity.
 */
package com.tordevel.sitesdk.api;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import analytics.event.ConfigStore;
import analytics.event.DeepLinkBean;
import analytics.event.StoreManager;
import app.api.EventReporter;
import app.floatingview.FloatingViewManager;
import app.floatingview.util.AppContextHolder;
import app.sdk.config.ConfigLoader;
import app.sdk.config.model.ArgumentRegistry;
import app.sdk.core.config.ChannelManager;
import app.sdk.core.params.JsonParser;
import app.sdk.init.DeviceInfo;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.tordevel.sitesdk.util.Logger;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CollectionServer;

/**
 * Each test starts as a freshly installed app: the SDK's process-wide state is cleared, and the
 * collection stand-in runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    public static final String COLLECT = "/collect";
    /**
     * One server serves every test. serverRunning lets startServer bind only once, and tests may
     * stop the server and start it again.
     */
    public static final CollectionServer SERVER = new CollectionServer();
    public static boolean serverRunning = false;

    public Application app;
    public MzSiteSDK sdk;
    public Activity activity;

    @Before
    public void freshApp() throws Exception {
        // Timers left from the last test are cancelled first. Tests may also call freshApp
        // mid-test to simulate a restart, which keeps the app's preferences.
        stopTracker();
        app = RuntimeEnvironment.getApplication();
        // granted at install to an app whose manifest asks for it, as the README's does
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        // Clearing the private static instance makes getInstance build a new SDK.
        Field sdk = MzSiteSDK.class.getDeclaredField("instance");
        sdk.setAccessible(true);
        sdk.set(null, null);
        EventReporter.initialized = false;
        EventReporter.sProperties = new JSONObject();
        ConfigStore.instance = null;
        StoreManager.instance = null;
        ConfigLoader.cachedConfig = null;
        // Every public static field is set to null, which throws if any of them is a primitive.
        for (Field argument : ArgumentRegistry.class.getFields()) {
            argument.set(null, null);
        }
        DeviceInfo.initialized = false;
        ChannelManager.debug = false;
        ChannelManager.channelId = null;
        JsonParser.getInstance().deepLink = new DeepLinkBean();
        FloatingViewManager.instance = null;
        AppContextHolder.context = null;
        Logger.list.clear();
        Logger.keylist.clear();
        Logger.colorlist.clear();
    }

    @After
    public void stopTracker() throws Exception {
        // Both timers are cancelled so that no post from one test lands in the next. The sender is
        // nulled because tests check it for null.
        if (EventReporter.sender != null) {
            EventReporter.sender.handler.normalTimer.cancel();
            EventReporter.sender.handler.failedTimer.cancel();
            EventReporter.sender = null;
        }
        // This restores the server for tests that stopped it.
        startServer();
    }

    /** Starts the SDK with site as an app does from its first activity. */
    public void startInActivity(String site) {
        // setup() takes the activity through create, start and resume before init, as a real first
        // activity would be.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = MzSiteSDK.getInstance(app);
        sdk.init(site);
    }

    public static void startServer() throws Exception {
        if (!serverRunning) {
            SERVER.start();
            serverRunning = true;
        }
    }

    public static void stopServer() throws Exception {
        SERVER.stop();
        serverRunning = false;
    }

    /** The first body posted to path that holds every part, waiting up to 20 s for it. */
    public static String awaitBody(String path, String... parts) throws Exception {
        // 200 rounds of 100 ms give 20 s. On failure, the message lists every body that path
        // received.
        for (int i = 0; i < 200; i++) {
            String body = findBody(path, parts);
            if (body != null) {
                return body;
            }
            Thread.sleep(100);
        }
        fail("nothing posted to " + path + " holds " + String.join(", ", parts) + ": " + SERVER.received(path));
        return null;
    }

    /** Waits up to 10 s for condition, which the timers' first runs (1 s, 3 s) should meet. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 100 rounds of 100 ms; the final assert evaluates the condition once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the first start is saved as activated, as an app that is opened again finds it. */
    public void awaitActivation() throws Exception {
        waitFor(() -> ConfigStore.getInstance(app).getActivationState() == ConfigStore.ActivationState.ACTIVED);
    }

    /** How many bodies posted to path hold part. */
    public static long countBodies(String path, String part) {
        return SERVER.received(path).stream().filter(b -> b.contains(part)).count();
    }

    /**
     * Bodies are scanned oldest first. With no parts, every body matches, so the first one is
     * returned.
     */
    public static String findBody(String path, String... parts) {
        List<String> bodies = SERVER.received(path);
        for (String body : bodies) {
            boolean all = true;
            for (String part : parts) {
                all &= body.contains(part);
            }
            if (all) {
                return body;
            }
        }
        return null;
    }

    /** Sets the app's manifest meta-data entry key. */
    public void setMetaData(String key, String value) {
        // This edits Robolectric's package info in place, creating the Bundle if there is none, so
        // the next init reads the new value.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(key, value);
    }

    /** The NORMAL ("normal") or FAILED ("failed") event store. */
    public SharedPreferences store(String state) {
        // Mode 0 is MODE_PRIVATE. The state name is appended to a fixed prefix.
        return app.getSharedPreferences("com.tordevel.sitesdk.event." + state, 0);
    }
}
