/*
 * Checks the init call. The first start must post an activation (inst=1) to both /collect and
 * /track_ajax, and later starts post inst=0. The key and the channel can come from manifest
 * meta-data, and the first channel saved is the one that stays. Events stored by an earlier run
 * are posted after init. A missing or invalid key, or no INTERNET permission, must send and store
 * nothing.
 */
package com.tordevel.sitesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.api.EventReporter;

import org.junit.Test;

public class InitTest extends SdkTestCase {

    @Test
    public void initSendsActivationEventWithInstOnlyOnFirstStart() throws Exception {
        // The manifest channel is expected back in the body as pkid.
        setMetaData("com.tordevel.mzsdk.channelId", "storeA");
        MzSiteSDK.getInstance(app).init("site1");
        // The field order is fixed: tid, t, inst, lt and ni always come first, in that order.
        String first = awaitBody(COLLECT, "tid=dc-site1&t=init&inst=1&lt=3&ni=1");
        assertTrue(first.contains("&pkid=storeA"));
        assertTrue(first.contains("&mo=android&mov=15"));
        assertTrue(first.contains("&sdkv=demoApp_1.2.0"));
        // the activation is also reported to track_ajax
        assertNotNull(awaitBody("/track_ajax", "tid=dc-site1&t=init&inst=1"));
        // Waiting for the saved activation makes the next init behave like a later start, which
        // must then send inst=0.
        awaitActivation();

        MzSiteSDK.getInstance(app).init("site1");
        assertNotNull(awaitBody(COLLECT, "tid=dc-site1&t=init&inst=0"));
    }

    @Test
    public void initWithoutKeyReadsManifestAndKeyWithDashIsSentAsIs() throws Exception {
        // A key that already starts with "dc-" is sent unchanged as tid, while "site1" is sent as
        // "dc-site1".
        setMetaData("com.tordevel.mzsdk.appKey", "dc-manifest-key");
        MzSiteSDK.getInstance(app).init();
        assertNotNull(awaitBody(COLLECT, "tid=dc-manifest-key&t=init"));
    }

    @Test
    public void savedChannelWinsOverALaterOne() throws Exception {
        setMetaData("com.tordevel.mzsdk.channelId", "first-channel");
        MzSiteSDK.getInstance(app).init("channelsite");
        awaitBody(COLLECT, "tid=dc-channelsite&t=init&inst=1", "pkid=first-channel");
        awaitActivation();

        // The new channel is ignored, because the channel saved on the first start keeps being
        // sent.
        setMetaData("com.tordevel.mzsdk.channelId", "second-channel");
        MzSiteSDK.getInstance(app).init("channelsite");
        String later = awaitBody(COLLECT, "tid=dc-channelsite&t=init&inst=0");
        assertTrue(later.contains("pkid=first-channel"));
    }

    @Test
    public void eventsStoredByAnEarlierRunAreSentAfterInit() throws Exception {
        // The key is the post body itself, and the value uses the normal store's "time#0#0" form.
        // Once the body has been posted, the store must end up empty.
        store("normal").edit().putString("tid=dc-old&t=event&ec=stored-earlier", System.currentTimeMillis() + "#0#0").commit();
        MzSiteSDK.getInstance(app).init("site2");
        awaitBody(COLLECT, "ec=stored-earlier");
        waitFor(() -> store("normal").getAll().isEmpty());
    }

    @Test
    public void emptyNullOrInvalidKeyOrNoInternetPermissionSendsNothing() throws Exception {
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        // Without INTERNET, init must not even create EventReporter.sender. The permission is
        // granted back so the later calls fail only because of their keys.
        shadowOf(app).denyPermissions("android.permission.INTERNET");
        sdk.init("no-permission");
        assertNull(EventReporter.sender);
        shadowOf(app).grantPermissions("android.permission.INTERNET");

        // The empty string, the text "null" and a real null all count as having no key.
        sdk.init("");
        sdk.init("null");
        sdk.init(null);
        assertNull(EventReporter.sender);
        sdk.trackEvent("no-key", "act", null, null, null);

        // A key with a space and '!' must post nothing and store nothing.
        sdk.init("bad key!");
        sdk.trackEvent("bad-key", "act", null, null, null);
        // The 2 s wait outlasts the timers' first runs, so an absence seen after it is meaningful.
        Thread.sleep(2000);
        assertNull(findBody(COLLECT, "no-key"));
        assertNull(findBody(COLLECT, "tid=bad"));
        assertEquals(0, store("normal").getAll().size());
    }
}
