/*
 * Holds the fields of one entry of the config's "pos" array, plus mimeType and file, which are not
 * in the JSON and stay null until set. RequestBuilder.buildLazyPositionJson copies all eight
 * fields back out for pages.
 */
package com.talrinix.sdk.utils.model;

import org.json.JSONObject;

/**
 * An ad position; type 0 with a ".zip" url is a page downloaded and shown from disk.
 */
public class Pos {
    private int id;
    private int type;
    private String url;
    private int crid;
    private int ecType;
    private int ecid;
    private String mimeType;
    private String file;

    public Pos(JSONObject json) {
        // optInt and optString give 0 and "" for missing keys, so an entry without "id" gets id 0.
        id = json.optInt("id");
        type = json.optInt("type");
        url = json.optString("url");
        crid = json.optInt("crid");
        ecType = json.optInt("ecType");
        ecid = json.optInt("ecid");
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getCrid() {
        return crid;
    }

    public int getEcType() {
        return ecType;
    }

    public int getEcid() {
        return ecid;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
