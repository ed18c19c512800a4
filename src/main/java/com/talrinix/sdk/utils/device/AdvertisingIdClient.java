/*
 * Binds to a remote service, waits on a latch for the connection, fetches the id with one raw
 * binder transaction, then unbinds. It all runs on a WorkExecutor thread because await blocks, and
 * onServiceConnected is delivered on the main thread. Waiting there would only end by the timeout.
 */
package com.talrinix.sdk.utils.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WorkExecutor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Google advertising id, read from Google Play services' advertising-id service off the main
 * thread. The listener hears "" when Play services is absent or does not answer.
 */
public class AdvertisingIdClient {
    private static final String TAG = AdvertisingIdClient.class.getSimpleName();
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static void getGaid(final Context context, final OnGetGaidListener listener) {
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String gaid = "";
                // A one-element array lets the anonymous connection hand the binder back to this
                // thread. The latch's countDown and await order the write before the read.
                final IBinder[] binder = new IBinder[1];
                final CountDownLatch connected = new CountDownLatch(1);
                ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        binder[0] = service;
                        connected.countDown();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                // The package is set because bindService rejects implicit service intents.
                Intent intent = new Intent(ACTION).setPackage("com.google.android.gms");
                try {
                    // bindService returns false when no service matches, e.g. Play services is
                    // missing; nothing is bound then, and gaid stays "".
                    if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                        // Waits up to 5 seconds. On a timeout, binder[0] is still null and gaid
                        // stays "".
                        if (connected.await(5, TimeUnit.SECONDS) && binder[0] != null) {
                            gaid = readId(binder[0]);
                        }
                        // The service is unbound after a read or a timeout alike, so the
                        // connection is not left open.
                        context.unbindService(connection);
                    }
                } catch (Exception e) {
                    DeveloperLog.LogD(TAG, e);
                }
                // readString can return null, which is passed on as "". The listener is called on
                // the worker thread.
                listener.onGetGaid(gaid == null ? "" : gaid);
            }
        });
    }

    /**
     * The reply is read in the order the service writes it: exception header first, then the id
     * string. readException rethrows a remote failure, which getGaid's catch logs. Both parcels
     * are recycled even when transact throws.
     */
    private static String readId(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Flags 0 make this a blocking two-way call that fills reply before it returns.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public interface OnGetGaidListener {
        void onGetGaid(String gaid);
    }
}
