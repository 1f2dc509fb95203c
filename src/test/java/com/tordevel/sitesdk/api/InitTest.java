package com.tordevel.sitesdk.api;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InitTest extends SdkTestCase {

    @Test
    public void initSendsActivationEvent() throws Exception {
        MzSiteSDK.getInstance(app).init("site1");
        String body = awaitBody(COLLECT, "tid=dc-site1", "&t=init");
        assertTrue(body.contains("&inst=1"));
    }
}
