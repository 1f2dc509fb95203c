/*
 * Looks up the client id in IdStorage first. Only if that is empty and read permission is present
 * does it look in MediaCidStore.
 */
package app.sdk.core.params;

import app.tracking.IdStorage;
import app.tracking.MediaCidStore;

import android.content.Context;

import com.tordevel.sitesdk.util.Logger;

public class ClientId {

    /**
     * The client id kept in this app, else the one shared through the media store where storage
     * may be read. "" until the collection server has handed one out.
     */
    public static String getClientId(Context context) {
        String cid = IdStorage.getCid(context);
        try {
            // Any failure of the permission check or of the query leaves the value read from
            // IdStorage.
            if (cid.isEmpty() && MediaCidStore.hasReadStoragePermission(context)) {
                cid = MediaCidStore.queryCid(context);
            }
        } catch (Throwable t) {
            // a device that cannot tell the storage permission is taken not to grant it
            Logger.printThrowable(t);
        }
        return cid;
    }
}
