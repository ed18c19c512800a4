/*
 * Builds JSON events about a position being shown or closed: buildShowEvent and buildCloseEvent
 * wrap their data in a common envelope through buildEvent, while buildWVShowEvent builds a flat
 * script payload for the page with the sdk source and the position.
 */
package com.talrinix.sdk.web;

import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBuilder {

    public static JSONObject buildShowEvent(String event, String tag, long st) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("tag", tag);
        data.put("st", st);
        return buildEvent(event, data);
    }

    /**
     * The show event sent to the page itself.
     */
    public static JSONObject buildWVShowEvent(Pos pos, String type, int isEc, long st) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("srcType", "sdk");
        json.put("isEc", isEc);
        json.put("st", st);
        json.put("pos", RequestBuilder.buildLazyPositionJson(pos));
        return json;
    }

    /**
     * @param time how long it lasted, in milliseconds
     */
    public static JSONObject buildCloseEvent(String event, long time) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("dur", time);
        return buildEvent(event, data);
    }

    /**
     * Envelope shared by show and close events: the event name, a fixed tid of sdk, and the
     * caller's data object.
     */
    private static JSONObject buildEvent(String event, JSONObject data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", event);
        json.put("tid", "sdk");
        json.put("data", data);
        return json;
    }
}
