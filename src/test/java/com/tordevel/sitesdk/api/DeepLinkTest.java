/*
 * Checks that a deep link carrying attribution triggers a fresh init request and tags later
 * events, while a link without attribution changes nothing.
 */
package com.tordevel.sitesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class DeepLinkTest extends SdkTestCase {

    public void start(String site) throws Exception {
        startInActivity(site);
        // start waits for the first init (inst=1) and for the activation, so later requests are
        // not mixed with startup ones.
        awaitBody(COLLECT, "tid=dc-" + site + "&t=init&inst=1");
        awaitActivation();
    }

    @Test
    public void attributionGoesOutWithTheNextInitAndLaterEvents() throws Exception {
        start("linksite");
        sdk.trackDeeplink(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://open?sc=s1&mzc=c1&mzs=m1")), activity);
        String init = awaitBody(COLLECT, "tid=dc-linksite&t=init&inst=0");
        // The link itself is sent URL-encoded as dpl.
        assertTrue(init.contains("&sc=s1&mzc=c1&mzs=m1&dpl=demo%3A%2F%2Fopen%3Fsc%3Ds1%26mzc%3Dc1%26mzs%3Dm1&"));

        sdk.trackEvent("after-link", "act", null, null, null);
        assertTrue(awaitBody(COLLECT, "ec=after-link").contains("&sc=s1&mzc=c1&mzs=m1&dpl="));
    }

    @Test
    public void linkWithoutAttributionOrDataChangesNothing() throws Exception {
        start("plainlinksite");
        sdk.trackDeeplink(new Intent(), activity);
        // An intent with no data and a link without sc, mzc or mzs both leave JsonParser's kept
        // attribution and the init count unchanged.
        sdk.trackDeeplink(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://open?page=2")), activity);
        sdk.trackEvent("plain-link", "act", null, null, null);
        assertFalse(awaitBody(COLLECT, "ec=plain-link").contains("sc="));
        Thread.sleep(1500);
        assertEquals(1, SERVER.received(COLLECT).stream().filter(b -> b.startsWith("tid=dc-plainlinksite&t=init")).count());
    }
}
