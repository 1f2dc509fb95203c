/*
 * Saves and reads back three string identifiers, id, cid and oaid. Each one lives in its own
 * private SharedPreferences file under a single key. The save methods log failures instead of
 * throwing. The read methods return an empty string when nothing was saved, and they have no try
 * block, so their exceptions reach the caller.
 */
package app.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordevel.sitesdk.util.Logger;

public class IdStorage {

    public static void saveId(Context ctx, String id) {
        try {
            SharedPreferences  sp = ctx.getSharedPreferences("ID_SP", ctx.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("ID_KEY", id);
            // commit blocks the calling thread until the write to disk finishes, unlike apply.
            editor.commit();


        } catch (Throwable t) {
            Logger.printThrowable(t);
        }
    }
    public static void saveCid(Context ctx, String id) {
        try {
            SharedPreferences  sp = ctx.getSharedPreferences("CID_SP", ctx.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("CID_KEY", id);
            editor.commit();
        } catch (Throwable t) {
            Logger.printThrowable(t);
        }
    }

    /**
     * Reads what saveCid wrote. The file name and key here must match saveCid's, or the stored cid
     * can no longer be found.
     */
    public static String getCid(Context ctx) {
        SharedPreferences  sp = ctx.getSharedPreferences("CID_SP", ctx.MODE_PRIVATE);
        return sp.getString("CID_KEY", "");
    }

    public static String getId(Context ctx) {
        SharedPreferences  sp = ctx.getSharedPreferences("ID_SP", ctx.MODE_PRIVATE);
        return sp.getString("ID_KEY", "");
    }

    public static void saveOaid(Context ctx, String id) {
        try {
            SharedPreferences  sp = ctx.getSharedPreferences("OAID_SP", ctx.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("OAID_KEY", id);
            editor.commit();
        } catch (Throwable t) {
            Logger.printThrowable(t);
        }
    }

    public static String getOaid(Context ctx) {
        SharedPreferences  sp = ctx.getSharedPreferences("OAID_SP", ctx.MODE_PRIVATE);
        return sp.getString("OAID_KEY", "");
    }

}
