/*
 * Builds request bodies from cached state: the app key and Config from DataCache's memory store,
 * and the device id from its persisted "AdvertisingId" entry. withUser adds these shared fields to
 * the lazy, risk and event bodies, while the config body uses the app key passed in. org.json
 * drops a key put with null, so a missing cache entry leaves its key out instead of sending null.
 */
package com.talrinix.sdk.utils.request;

import com.talrinix.sdk.core.init.BTConfigurationInit;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.ReferrerUtil;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.Pos;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bodies of the requests to the SDK server and the position JSON handed to pages.
 */
public class RequestBuilder {

    public static JSONObject buildConfigRequest(String appKey) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appKey", appKey);
        // did comes from the preferences store, so it is left out until an advertising id has been
        // stored there.
        json.put("did", DataCache.getInstance().get("AdvertisingId"));
        json.put("lang", BTConfigurationInit.getAppLanguage());
        json.put("referrer", ReferrerUtil.getReferrer(BTUtil.getApplication()));
        return json;
    }

    public static JSONObject buildLazyRequest(Collection<Integer> ids) throws JSONException {
        JSONObject json = withUser(new JSONObject());
        // JSONArray copies the ids in the collection's iteration order, e.g. [3, 5].
        json.put("ids", new JSONArray(ids));
        return json;
    }

    public static JSONObject buildRiskRequest() throws JSONException {
        return withUser(new JSONObject());
    }

    /**
     * One event with the position, app, user and device it belongs to.
     */
    public static JSONObject buildLrRequest(Pos pos, JSONObject event) throws JSONException {
        // The event is re-parsed from text, so the user, pid and crid keys go into a copy, not the
        // caller's object. Keys of the same name in the event are overwritten.
        JSONObject json = withUser(new JSONObject(event.toString()));
        if (pos != null) {
            json.put("pid", pos.getId());
            json.put("crid", pos.getCrid());
        }
        return json;
    }

    /**
     * Adds the app key, the cached user's uuid and token, and the device id.
     */
    private static JSONObject withUser(JSONObject json) throws JSONException {
        // Read from the memory store, not the preferences; left out if no String is cached under
        // "AppKey".
        json.put("appKey", DataCache.getInstance().getFromMem("AppKey", String.class));
        Config config = DataCache.getInstance().getFromMem("Config", Config.class);
        // uuid and token are left out until a Config with a user has been cached.
        if (config != null && config.getUser() != null) {
            json.put("uuid", config.getUser().getUuid());
            json.put("token", config.getUser().getToken());
        }
        json.put("did", DataCache.getInstance().get("AdvertisingId"));
        return json;
    }

    /**
     * @return the position's JSON, null for a null position
     */
    public static JSONObject buildLazyPositionJson(Pos pos) throws JSONException {
        if (pos == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("id", pos.getId());
        json.put("type", pos.getType());
        json.put("url", pos.getUrl());
        json.put("crid", pos.getCrid());
        json.put("ecType", pos.getEcType());
        json.put("ecid", pos.getEcid());
        // mimeType and file are null until set on the Pos, and until then their keys are absent.
        json.put("mimeType", pos.getMimeType());
        json.put("file", pos.getFile());
        return json;
    }

    /**
     * The event a page gets once its script has loaded.
     */
    public static JSONObject buildSDKInitEvent(String type, int isEc, Pos pos, JSONObject ecData)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("srcType", "sdk");
        json.put("isEc", isEc);
        // A null pos gives null here, so "pos" is left out; a null ecData is left out the same
        // way.
        json.put("pos", buildLazyPositionJson(pos));
        json.put("ecData", ecData);
        return json;
    }
}
