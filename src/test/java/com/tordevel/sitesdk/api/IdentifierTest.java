/*
 * Checks where the SDK's device identifiers come from and whether each reaches the init post: the
 * OAID from the identifier service, a client id issued once by the server and then reused, and an
 * IMEI that is left out without permission.
 */
package com.tordevel.sitesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bun.miitmdid.provider.DefaultProvider;

import org.junit.Test;

public class IdentifierTest extends SdkTestCase {

    @Test
    public void oaidComesFromTheIdentifierServiceAndGoesOut() throws Exception {
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        // The OAID is readable before init, so it is fetched when the instance is built.
        assertEquals(DefaultProvider.DEVICE_OAID, sdk.getOaid());
        sdk.init("oaidsite");
        // The ampersands on both sides make the match cover the whole OAID value, not just its
        // prefix.
        assertTrue(awaitBody(COLLECT, "tid=dc-oaidsite&t=init").contains("&oaid=" + DefaultProvider.DEVICE_OAID + "&"));
    }

    @Test
    public void clientIdIsHandedOutOnceAndKeptAcrossRestarts() throws Exception {
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        // The client id arrives asynchronously from a GET to the server, so the test polls until
        // it is set.
        waitFor(() -> !sdk.getCid().isEmpty());
        String cid = sdk.getCid();
        assertTrue(SERVER.issuedIds().contains(cid));
        sdk.init("cidsite");
        assertTrue(awaitBody(COLLECT, "tid=dc-cidsite&t=init").contains("&cid=" + cid + "&"));

        int issued = SERVER.issuedIds().size();
        // freshApp clears the SDK's static state but keeps the app's stored preferences, so the
        // same id must now come from storage.
        freshApp();
        assertEquals(cid, MzSiteSDK.getInstance(app).getCid());
        // The pause gives any second GET time to reach the server before the count is compared.
        Thread.sleep(500);
        assertEquals(issued, SERVER.issuedIds().size());
    }

    @Test
    public void imeiNeedsThePhoneStatePermission() throws Exception {
        // An IMEI is present, but the phone-state permission is never granted, so the init body
        // must carry no imei field.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        MzSiteSDK.getInstance(app).init("imeisite");
        assertFalse(awaitBody(COLLECT, "tid=dc-imeisite&t=init").contains("imei="));
    }
}
