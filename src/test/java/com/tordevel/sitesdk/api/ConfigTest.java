/*
 * Checks how the SDK's XML configuration, bundled or saved in shared preferences, controls three
 * things: page tracking, which device ids the init request sends, and how old stored failed
 * records may be before they are dropped. It also checks the XML parser on its own.
 */
package com.tordevel.sitesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.sdk.config.model.Argument;
import app.sdk.config.model.Sdk;
import app.sdk.config.parser.XmlConfigParser;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class ConfigTest extends SdkTestCase {

    @Before
    public void deviceWithIds() {
        // Every test starts with a known Android ID, the phone-state permission and an IMEI, so
        // DeviceInfo's getAdid and getImei give these values.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
    }

    @Test
    public void bundledConfigSendsIdsAndLeavesAutoTrackOff() throws Exception {
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        assertFalse(sdk.isAutoTrackpage());
        // Without a saved config, the black list is a single empty string.
        assertEquals(Collections.singletonList(""), sdk.getBlackList());
        sdk.init("assetsite");
        String body = awaitBody(COLLECT, "tid=dc-assetsite&t=init");
        // imei and adid carry the values set up before the test. The oaid field is sent, but its
        // value is not checked.
        assertTrue(body.contains("&imei=356938035643809&adid=android-id-1&oaid="));
    }

    @Test
    public void savedConfigWinsOverTheBundledOne() throws Exception {
        // Flagging imei, adid and oaid as not required keeps them out of the init body.
        // manualtrackpage lists page names split at 、.
        saveConfig(argument("autotrackpage", "", true) + argument("manualtrackpage", "Login、Pay", false)
                + argument("imei", "", false) + argument("adid", "", false) + argument("oaid", "", false));
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        assertTrue(sdk.isAutoTrackpage());
        assertEquals(Arrays.asList("Login", "Pay"), sdk.getBlackList());
        sdk.init("savedsite");
        String body = awaitBody(COLLECT, "tid=dc-savedsite&t=init");
        assertFalse(body.contains("imei="));
        assertFalse(body.contains("adid="));
        assertFalse(body.contains("oaid="));
    }

    @Test
    public void maxDayFromConfigSetsTheAgeLimit() throws Exception {
        saveConfig(argument("maxday", "2", false));
        long now = System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);
        // Two failed records are seeded, each keyed by its request body, with the first field of
        // the value set three days back and one day back.
        store("failed").edit().putString("tid=dc-seed&t=event&ec=three-days", (now - 3 * day) + "#" + now + "#0")
                .putString("tid=dc-seed&t=event&ec=one-day", (now - day) + "#" + now + "#0").commit();
        MzSiteSDK.getInstance(app).init("maxdaysite");
        // The one-day record is resent. Once both keys are gone, the three-day record must have
        // been dropped without a request.
        awaitBody(COLLECT, "ec=one-day");
        waitFor(() -> store("failed").getAll().keySet().stream().noneMatch(k -> k.contains("-day")));
        assertNull(findBody(COLLECT, "ec=three-days"));
    }

    @Test
    public void parserReadsEveryFieldOfEachArgumentInOrder() {
        // The third argument lists isRequired before key, and the fourth has only a key. This
        // shows that field order does not matter and that absent fields take defaults.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><sdk>"
                + "<argument><key>imei</key><value>a</value><urlEncode>true</urlEncode><isRequired>true</isRequired></argument>"
                + "<argument><key>maxday</key><value>30</value><urlEncode>false</urlEncode><isRequired>false</isRequired></argument>"
                + "<argument><isRequired>true</isRequired><key>oaid</key></argument>"
                + "<argument><key>adid</key></argument></sdk>";
        Sdk sdk = XmlConfigParser.parseSdk(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(4, sdk.arguments.size());
        assertArgument(sdk.arguments.get(0), "imei", "a", true, true);
        assertArgument(sdk.arguments.get(1), "maxday", "30", false, false);
        // An absent value reads as an empty string, and absent flags read as false.
        assertArgument(sdk.arguments.get(2), "oaid", "", false, true);
        assertArgument(sdk.arguments.get(3), "adid", "", false, false);
    }

    public static void assertArgument(Argument argument, String key, String value, boolean urlEncoded, boolean required) {
        assertEquals(key, argument.key);
        assertEquals(value, argument.value);
        assertEquals(urlEncoded, argument.urlEncoded);
        assertEquals(required, argument.required);
    }

    public static String argument(String key, String value, boolean required) {
        // Builds one argument without urlEncode, so it is parsed as false.
        return "<argument><key>" + key + "</key><value>" + value + "</value><isRequired>" + required + "</isRequired></argument>";
    }

    public void saveConfig(String arguments) {
        // Saves under the preference key the SDK reads its configuration from, wrapped in the sdk
        // root element.
        app.getSharedPreferences("cn.com.mma.mobile.tracking.sdkconfig", 0).edit()
                .putString("site_trackingConfig", "<sdk>" + arguments + "</sdk>").commit();
    }
}
