package com.talrinix.sdk.core;

import android.text.TextUtils;

import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Config;

public class BTManager {

    /**
     * Reports a cached config whose user has no token, since the later requests send it.
     */
    public static void checkTokenStatus() {
        Config config = DataCache.getInstance().getFromMem("Config", Config.class);
        if (config == null || config.getUser() == null || TextUtils.isEmpty(config.getUser().getToken())) {
            LrHelper.reportSdkException(null, "token empty", CodeAttributes.getFileName(),
                    CodeAttributes.getMethodName());
        }
    }
}
