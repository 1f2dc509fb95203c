/*
 * Checks the failed-event store. Its key is a post body and its value is "first#expiry#count",
 * with times in milliseconds. A failed post is kept there and resent when the server answers.
 * Every failed retry raises the count. Events that are too old are dropped unsent. Once the count
 * is used up, an entry waits for its expiry, then restarts with a new expiry at the end of today.
 * A manual flush must not send the same event twice.
 */
package com.tordevel.sitesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.api.EventReporter;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RetryTest extends SdkTestCase {

    /**
     * One day in milliseconds, used to build seeded first and expiry times.
     */
    public static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Test
    public void failedPostIsKeptAndRetriedOnceTheServerIsBack() throws Exception {
        // With the server down, the event is expected only in the failed store, never in the
        // normal one.
        stopServer();
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        sdk.init("retrysite");
        sdk.trackEvent("offline", "act", null, null, null);
        waitFor(() -> failedKey("ec=offline") != null);
        assertNull(findBody(COLLECT, "ec=offline"));
        assertEquals(0, store("normal").getAll().size());

        startServer();
        awaitBody(COLLECT, "tid=dc-retrysite&t=event", "ec=offline");
        waitFor(() -> failedKey("ec=offline") == null);
    }

    @Test
    public void eachFailedRetryRaisesTheCount() throws Exception {
        long now = System.currentTimeMillis();
        // A count of 3 with a future expiry is retried. One failure must give "#4" while leaving
        // first and expiry unchanged.
        seedFailed("ec=count-me", now + "#" + (now + DAY) + "#3");
        stopServer();
        MzSiteSDK.getInstance(app).init("retrysite");
        waitFor(() -> store("failed").getString("tid=dc-seed&t=event&ec=count-me", "").endsWith("#4"));
        assertEquals(now + "#" + (now + DAY) + "#4", store("failed").getString("tid=dc-seed&t=event&ec=count-me", ""));
    }

    @Test
    public void eventsOlderThanMaxDayAreDroppedUnsent() throws Exception {
        long now = System.currentTimeMillis();
        // Entries first stored eight days ago are dropped without a post, while six-day-old ones
        // are still sent.
        seedFailed("ec=eight-days", (now - 8 * DAY) + "#" + now + "#0");
        seedFailed("ec=six-days", (now - 6 * DAY) + "#" + now + "#0");
        MzSiteSDK.getInstance(app).init("retrysite");
        awaitBody(COLLECT, "ec=six-days");
        waitFor(() -> store("failed").getAll().keySet().stream().noneMatch(k -> k.contains("-days")));
        assertNull(findBody(COLLECT, "ec=eight-days"));
    }

    @Test
    public void retriesUsedUpWaitUntilTheirExpiryThenStartAgain() throws Exception {
        long now = System.currentTimeMillis();
        // "waiting" has used its 10 retries and its expiry is a day ahead, so it must stay
        // untouched. "expired" passed its expiry a second ago, so it restarts.
        seedFailed("ec=waiting", now + "#" + (now + DAY) + "#10");
        seedFailed("ec=expired", (now - DAY) + "#" + (now - 1000) + "#10");
        stopServer();
        MzSiteSDK.getInstance(app).init("retrysite");
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        // the expired one restarts with count 1 until the end of today, and that post fails too
        waitFor(() -> store("failed").getString("tid=dc-seed&t=event&ec=expired", "").endsWith("#2"));
        String life = store("failed").getString("tid=dc-seed&t=event&ec=expired", "");
        // The expiry is stored in milliseconds, and its leading digits are the seconds. An expiry
        // of 12345678999 starts with 12345678, so startsWith checks the end of today to the
        // second.
        assertTrue(life.startsWith((now - DAY) + "#" + endOfDay.getTimeInMillis() / 1000));
        assertEquals(now + "#" + (now + DAY) + "#10", store("failed").getString("tid=dc-seed&t=event&ec=waiting", ""));
    }

    @Test
    public void aSecondFlushSendsKeptEventsOnce() throws Exception {
        stopServer();
        MzSiteSDK sdk = MzSiteSDK.getInstance(app);
        sdk.init("flushsite");
        sdk.trackEvent("flush-again", "act", null, null, null);
        // after the failed timer's first retry (3 s) the next one is 15 s away
        waitFor(() -> store("failed").getAll().entrySet().stream()
                .anyMatch(e -> e.getKey().contains("ec=flush-again") && e.getValue().toString().endsWith("#1")));
        startServer();
        // Flushing by hand while the retry timer is also pending must still post the event exactly
        // once.
        EventReporter.sender.flush();
        waitFor(() -> failedKey("ec=flush-again") == null);
        // The pause gives a duplicate post time to show up before the count is checked.
        Thread.sleep(500);
        assertEquals(1, countBodies(COLLECT, "ec=flush-again"));
    }

    public void seedFailed(String marker, String life) {
        // Seeds under a "tid=dc-seed" body key, so the tests read the same key back.
        store("failed").edit().putString("tid=dc-seed&t=event&" + marker, life).commit();
    }

    public String failedKey(String part) {
        // Returns the first failed-store key containing part, or null when there is none.
        return store("failed").getAll().keySet().stream().filter(k -> k.contains(part)).findFirst().orElse(null);
    }
}
