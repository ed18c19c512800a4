/*
 * Parses the config answer once in the constructor and exposes it through getters. Every array
 * except "pos" becomes a list that is empty, not null, when its key is missing, and rsc is 0 when
 * absent. Numbers are read with optInt, so lazyPos [7, "8", "x"] becomes [7, 8, 0].
 */
package com.talrinix.sdk.utils.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK server's config. A missing "pos" array leaves getPos() null, which marks a debarred user.
 */
public class Config {
    /**
     * null unless the answer has a "pos" array; an empty array gives an empty list, not null.
     */
    private List<Pos> pos;
    /**
     * null when the answer has no "user" object; RequestBuilder then sends no uuid or token.
     */
    private User user;
    private List<EndCard> ecs = new ArrayList<>();
    /**
     * Kept as the raw JSON object, not parsed further; null when missing.
     */
    private JSONObject ecData;
    private List<Integer> lazyPos = new ArrayList<>();
    private List<Integer> retries = new ArrayList<>();
    /**
     * 0 when the key is missing or not a number.
     */
    private int rsc;

    public Config(JSONObject json) {
        JSONArray array = json.optJSONArray("pos");
        if (array != null) {
            pos = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                pos.add(new Pos(array.optJSONObject(i)));
            }
        }
        JSONObject userJson = json.optJSONObject("user");
        if (userJson != null) {
            user = new User(userJson);
        }
        array = json.optJSONArray("ecs");
        // The array != null test in the loop condition makes a missing key run zero times.
        for (int i = 0; array != null && i < array.length(); i++) {
            ecs.add(new EndCard(array.optJSONObject(i)));
        }
        ecData = json.optJSONObject("ecData");
        array = json.optJSONArray("lazyPos");
        for (int i = 0; array != null && i < array.length(); i++) {
            lazyPos.add(array.optInt(i));
        }
        array = json.optJSONArray("retries");
        for (int i = 0; array != null && i < array.length(); i++) {
            retries.add(array.optInt(i));
        }
        rsc = json.optInt("rsc");
    }

    public List<Pos> getPos() {
        return pos;
    }

    public User getUser() {
        return user;
    }

    public List<EndCard> getEcs() {
        return ecs;
    }

    public JSONObject getEcData() {
        return ecData;
    }

    public List<Integer> getLazyPos() {
        return lazyPos;
    }

    /**
     * Seconds to wait before each further try of a download.
     */
    public List<Integer> getRetries() {
        return retries;
    }

    /**
     * Interval of the lazy position update, in seconds.
     */
    public int getRsc() {
        return rsc;
    }

    public static class User {
        private String uuid;
        private String token;

        User(JSONObject json) {
            // optString gives "" for a missing key rather than null.
            uuid = json.optString("uuid");
            token = json.optString("token");
        }

        public String getUuid() {
            return uuid;
        }

        public String getToken() {
            return token;
        }
    }
}
