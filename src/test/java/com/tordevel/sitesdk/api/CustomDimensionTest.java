/*
 * Checks three things: custom dimensions and metrics set on the SDK go out with every later event,
 * event-level values win over them, and deleting them stops them being sent.
 */
package com.tordevel.sitesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class CustomDimensionTest extends SdkTestCase {

    @Test
    public void dimensionsAndMetricsGoOutWithLaterEventsUntilDeleted() throws Exception {
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        sdk.init("cdsite");
        sdk.setCd("cd1", "vip");
        sdk.setCm("cm2", "3");
        // cd26 is stored and returned by getCdAndCm, but it is past the cd1..cd25 range, so it is
        // never sent.
        sdk.setCd("cd26", "out-of-range");
        Map<String, String> expected = new HashMap<>();
        expected.put("cd1", "vip");
        expected.put("cm2", "3");
        expected.put("cd26", "out-of-range");
        assertEquals(expected, sdk.getCdAndCm());

        sdk.trackEvent("with-dims", "act", null, null, null);
        String body = awaitBody(COLLECT, "ec=with-dims");
        assertTrue(body.contains("&cd1=vip&cm2=3&"));
        assertFalse(body.contains("out-of-range"));

        sdk.trackPageView("Own", new JSONObject().put("cd1", "own-value"));
        // The page view's own cd1 replaces the stored one, while the stored cm2 is still added.
        assertTrue(awaitBody(COLLECT, "dt=Own").contains("&cd1=own-value&cm2=3&"));

        sdk.deleteCd("cd1");
        sdk.deleteCm("cm2");
        sdk.trackEvent("without-dims", "act", null, null, null);
        body = awaitBody(COLLECT, "ec=without-dims");
        assertFalse(body.contains("cd1="));
        assertFalse(body.contains("cm2="));
    }
}
