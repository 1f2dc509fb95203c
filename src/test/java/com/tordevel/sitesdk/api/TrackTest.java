/*
 * Checks the body each tracking call posts after the SDK is initialised with "tracksite". It
 * covers events, page views, site custom events and the pulse heartbeat, including where custom
 * dimensions and metrics go. It also checks that calls missing a required field post nothing.
 */
package com.tordevel.sitesdk.api;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class TrackTest extends SdkTestCase {

    @Before
    public void initSdk() throws Exception {
        // Each test starts from an SDK initialised with key "tracksite", so every body starts with
        // tid=dc-tracksite.
        sdk = MzSiteSDK.getInstance(app);
        sdk.init("tracksite");
    }

    @Test
    public void trackEventSendsCategoryActionLabelAndValue() throws Exception {
        sdk.trackEvent("cat", "act", "lab", "9.9", new JSONObject().put("cd3", "blue"));
        String body = awaitBody(COLLECT, "&ec=cat");
        // Tracked events carry ni=0, while the pulse and the init event carry ni=1.
        assertTrue(body.startsWith("tid=dc-tracksite&t=event&lt=3&ni=0&"));
        // Fields from the last argument are appended after ev in their own order.
        assertTrue(body.contains("&ec=cat&ea=act&el=lab&ev=9.9&cd3=blue&"));
    }

    @Test
    public void trackPageViewSendsTitle() throws Exception {
        sdk.trackPageView("Home", new JSONObject().put("cm1", "5"));
        String body = awaitBody(COLLECT, "&t=pageview");
        assertTrue(body.startsWith("tid=dc-tracksite&t=pageview&lt=3&dt=Home&ni=0&"));
        assertTrue(body.contains("&cm1=5&"));
    }

    @Test
    public void trackSiteCustomEventSendsItsIdAttributesAndDimensions() throws Exception {
        JSONObject params = new JSONObject().put("caid", "buy").put("color", "red").put("size", "L");
        sdk.trackSiteCustomEvent(params, new JSONObject().put("cd2", "gold").put("cm4", "7").put("other", "x"));
        String body = awaitBody(COLLECT, "&caid=buy");
        assertTrue(body.startsWith("tid=dc-tracksite&t=event&lt=3&ni=0&"));
        // Each params entry other than caid becomes a numbered name/value pair, so color becomes
        // cal1=color and cav1=red. Only the cd and cm keys of the second object are sent, and
        // "other" is dropped.
        assertTrue(body.contains("&caid=buy&cd2=gold&cm4=7&cal1=color&cal2=size&cav1=red&cav2=L&"));
        assertTrue(!body.contains("other"));
    }

    @Test
    public void trackPulseSendsHeartbeat() throws Exception {
        sdk.trackPulse();
        // A pulse needs no arguments and still carries ni=1 and sdkv.
        String body = awaitBody(COLLECT, "tid=dc-tracksite&t=pulse&lt=3&ni=1&");
        assertTrue(body.contains("&sdkv="));
    }

    @Test
    public void eventsFailingTheirRuleAreDropped() throws Exception {
        // An empty action, a null category, a null title, a missing caid and null params all fail
        // their rules.
        sdk.trackEvent("no-action", "", "lab", null, null);
        sdk.trackEvent(null, "no-category", "lab", null, null);
        sdk.trackPageView(null, new JSONObject().put("cd1", "no-title"));
        sdk.trackSiteCustomEvent(new JSONObject().put("color", "no-caid"), null);
        sdk.trackSiteCustomEvent(null, null);
        // The sentinel is tracked last. Once it has arrived, any of the dropped calls that had
        // been sent would already be there.
        sdk.trackEvent("sentinel", "act", null, null, null);
        awaitBody(COLLECT, "ec=sentinel");
        assertNull(findBody(COLLECT, "no-action"));
        assertNull(findBody(COLLECT, "no-category"));
        assertNull(findBody(COLLECT, "no-title"));
        assertNull(findBody(COLLECT, "no-caid"));
    }
}
