/*
 * Keeps a cid outside the app's own storage, as the author field of an image entry in the shared
 * MediaStore, and checks the storage permissions around that. insertCid writes a new image row
 * named MZCID with the cid as its author. queryCid scans image rows for the matching name and
 * returns that author. Both do nothing below API 30. The permission checks switch, at the same API
 * level, between all-files access and the PermissionChecker manifest-permission check.
 */
package app.tracking;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.tordevel.sitesdk.util.Logger;

public class MediaCidStore {
    public static boolean hasReadStoragePermission(Context ctx) {
        boolean result = false;
        // From API 30 only all-files access is consulted; the READ_EXTERNAL_STORAGE grant is not
        // checked at all.
        if(Build.VERSION.SDK_INT >= 30) {
            result = Environment.isExternalStorageManager();
        } else {
            result = PermissionChecker.checkPermission(ctx, "android.permission.READ_EXTERNAL_STORAGE");
        }

        return result;
    }

    public static boolean hasWriteStoragePermission(Context ctx) {
        boolean result = false;
        if(Build.VERSION.SDK_INT >= 30) {
            result = Environment.isExternalStorageManager();
        } else {
            result = PermissionChecker.checkPermission(ctx, "android.permission.WRITE_EXTERNAL_STORAGE");
        }

        return result;
    }

    public static void insertCid(Context context, String cid) {
        // Nothing is written before API 30, and queryCid returns "" on those versions, so the two
        // stay consistent.
        if(Build.VERSION.SDK_INT < 30) {
            return;
        } else {
            try {
                Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentValues values = new ContentValues();
                // queryCid looks for the name "MZCID.png", so this display name and the PNG mime
                // type must stay consistent with that lookup.
                values.put("_display_name", "MZCID");
                values.put("mime_type", "image/png");
                values.put("author", cid);
                // Each call inserts another row. A failed insert is dropped silently with no log.
                Uri inserted = context.getContentResolver().insert(imagesUri, values);
                Logger.d("插入数据:cid " + inserted);

            } catch (Throwable ignored) {
            }

        }
    }

    public static String queryCid(Context context) {
        if(Build.VERSION.SDK_INT < 30) {
            return "";
        } else {
            Cursor cursor = null;
            String cId = "";
            String cidName = "";

            try {
                Uri tableUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver resolver = context.getContentResolver();
                // No projection, selection or sort is given, so every image row is read. If the
                // cursor is null, the next line throws, the error is logged, and "" is returned.
                cursor = resolver.query(tableUri, null, null, null, null);
                int nameindex = cursor.getColumnIndexOrThrow("_display_name");
                int cidindex = cursor.getColumnIndexOrThrow("author");

                // the cid is kept as the author of the image named MZCID.png
                while(cursor.moveToNext()) {
                    cidName = cursor.getString(nameindex);
                    String author = cursor.getString(cidindex);
                    // When several rows match, the last one in cursor order wins.
                    if(StringUtils.isMeaningful(cidName) && cidName.equals("MZCID.png")) {
                        cId = author;
                    }
                }
            } catch (Throwable t) {
                Logger.printThrowable(t);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }

            }

            // Returns "" when nothing matches or the query fails. It returns null when the
            // matching row's author column is null.
            return cId;
        }
    }

}
