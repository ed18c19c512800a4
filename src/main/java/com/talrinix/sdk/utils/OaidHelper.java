/*
 * Looks up a single id from a content provider on a WorkExecutor thread and stores it in a static
 * field. The no-argument getOaid only returns that field, which holds "" until a lookup has
 * finished.
 */
package com.talrinix.sdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the OAID from the device's id provider, off the main thread. Devices without one give "".
 */
public class OaidHelper {
    private static final Uri PROVIDER = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
    /**
     * volatile so the value written on the worker thread is seen by getOaid() callers on other
     * threads.
     */
    private static volatile String sOaid = "";

    public static String getOaid() {
        return sOaid;
    }

    public static void getOaid(final Context context, final oaidListener listener) {
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String oaid = "";
                // try-with-resources closes the cursor; a null cursor from query is skipped by the
                // check below.
                try (Cursor cursor = context.getContentResolver().query(PROVIDER, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // getColumnIndexOrThrow throws when there is no "value" column; the catch
                        // logs it and oaid stays "".
                        oaid = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    }
                } catch (Exception e) {
                    DeveloperLog.LogD("OaidHelper", e);
                }
                // getString can return null, so null is stored as "".
                sOaid = oaid == null ? "" : oaid;
                if (listener != null) {
                    // The listener runs on the worker thread, not the caller's.
                    listener.onGetOaid(sOaid);
                }
            }
        });
    }

    public interface oaidListener {
        void onGetOaid(String oaid);
    }
}
