/*
 * Keeps one registry of web views keyed by id and delivers a script to all of them, to every one
 * but the sender, to those of one type, or to a single id. The build methods make those scripts
 * from JSON with type, srcType, pos and one extra key, and return null after reporting if building
 * fails. The map is concurrent, so views can be added while a delivery loop runs.
 */
package com.talrinix.sdk.web;

import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The SDK's web views by id (position id or endcard id), and the scripts passed between them.
 */
public class WvManager {

    /**
     * Holder class, so the single instance is created on the first getInstance call, with thread
     * safety from class initialisation.
     */
    private static final class WvHolder {
        private static final WvManager INSTANCE = new WvManager();
    }

    public static WvManager getInstance() {
        return WvHolder.INSTANCE;
    }

    private final Map<Integer, BTWebView> mWebViews = new ConcurrentHashMap<>();

    private WvManager() {
    }

    public void addWebView(int id, BTWebView webView) {
        // Adding under an id already present replaces the older view.
        mWebViews.put(id, webView);
    }

    public void postMessageToAllWv(String script) {
        for (BTWebView webView : mWebViews.values()) {
            WebViewUtils.sendEvent(webView, script);
        }
    }

    public void postMessageToOtherWv(int selfId, String script) {
        postMessageToTargetTypeWv(null, selfId, script);
    }

    /**
     * @param type "pos" or "ec"; null for every type
     */
    public void postMessageToTargetTypeWv(String type, int selfId, String script) {
        for (Map.Entry<Integer, BTWebView> entry : mWebViews.entrySet()) {
            // The Integer key is unboxed for the comparison with selfId; a null type matches every
            // view's type.
            if (entry.getKey() != selfId && (type == null || type.equals(entry.getValue().getType()))) {
                WebViewUtils.sendEvent(entry.getValue(), script);
            }
        }
    }

    public void postMessageToTargetWv(int id, String script) {
        WebViewUtils.sendEvent(mWebViews.get(id), script);
    }

    /**
     * Tells the other web views that a web view of wvType was loaded, shown or closed.
     */
    public String buildWvOtherEvent(String type, String wvType, Pos pos) {
        return buildScript(type, wvType, pos, "wvType", wvType);
    }

    public String buildWvMsgEvent(String tag, Pos pos, JSONObject message) {
        return buildScript("wv.message", tag, pos, "message", message);
    }

    public String buildOpenWvEvent(String event, String tag, String url) {
        return buildScript(event, tag, null, "url", url);
    }

    private static String buildScript(String type, String srcType, Pos pos, String key, Object value) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("srcType", srcType);
            json.put("pos", RequestBuilder.buildLazyPositionJson(pos));
            // org.json drops the key when value is null.
            json.put(key, value);
            return WebViewUtils.buildScript(json);
        } catch (Exception e) {
            // Failures are reported with the position and end in a null script for the caller.
            LrHelper.reportSdkException(pos, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return null;
        }
    }
}
