/*
 * Sends the first string of the pair as the body of a POST to a fixed tracking endpoint, logging
 * and swallowing any failure.
 */
package app.tracking;

import android.util.Pair;

import com.tordevel.sitesdk.util.Logger;

public class ActiveEventReporter {

    public static void reportActiveEvent(final Pair<String, String> pairMsg) {

        try {
            NetworkClient.postJson("https://tracking.example/track_ajax", pairMsg.first);
        }  catch (Throwable t) {
            Logger.printThrowable(t);
        }
    }

}
