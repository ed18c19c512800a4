/*
 * Describes an end card read from the config: id and url come from JSON, while filePath stays null
 * until setFilePath stores a path.
 */
package com.talrinix.sdk.utils.model;

import org.json.JSONObject;

public class EndCard {
    private int id;
    private String url;
    private String filePath;

    public EndCard(JSONObject json) {
        id = json.optInt("id");
        url = json.optString("url");
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
