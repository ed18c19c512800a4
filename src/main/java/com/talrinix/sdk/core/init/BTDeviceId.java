/*
 * Resolves a device identifier. It tries the advertising id first, then an OAID already available
 * from OaidHelper, and finally an asynchronous OAID lookup. The caller's IdListener is passed
 * through the two wrapper listeners, so its onFinish is called from whichever source answers.
 */
package com.talrinix.sdk.core.init;

import android.content.Context;
import android.text.TextUtils;

import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.OaidHelper;
import com.talrinix.sdk.utils.device.AdvertisingIdClient;

public class BTDeviceId {
    public static void get(Context context, IdListener listener) {
        AdvertisingIdClient.getGaid(context, new GaidListener(listener));
    }

    private static class GaidListener implements AdvertisingIdClient.OnGetGaidListener {

        private IdListener listener;

        public GaidListener(IdListener listener) {
            this.listener = listener;
        }

        @Override
        public void onGetGaid(String gaid) {
            // A null or empty GAID falls through to the OAID sources.
            if (!TextUtils.isEmpty(gaid)) {
                if (this.listener != null) {
                    this.listener.onFinish(gaid);
                }
            } else {
                String oaid = OaidHelper.getOaid();
                if (!TextUtils.isEmpty(oaid)) {
                    if (this.listener != null) {
                        this.listener.onFinish(oaid);
                    }
                } else {
                    // The asynchronous lookup starts only when the immediately available OAID is
                    // empty.
                    OaidHelper.getOaid(BTUtil.getApplication(), new OaidListener(this.listener));
                }
            }
        }
    }

    private static class OaidListener implements OaidHelper.oaidListener {

        private IdListener listener;

        public OaidListener(IdListener listener) {
            this.listener = listener;
        }

        @Override
        public void onGetOaid(String oaid) {
            // The id is forwarded without an emptiness check, so callers may receive a null or
            // empty id and must handle it.
            if (this.listener != null) {
                this.listener.onFinish(oaid);
            }
        }
    }

    public interface IdListener {
        void onFinish(String did);
    }
}
