/*
 * Exposes this object to a web view's JavaScript under the name "sdk" and turns the page's calls
 * into SDK actions: show and track reports, browser, store and ec launches, touch-intercept areas,
 * and messages relayed to other registered web views. injectJavaScriptAndPosition must run first,
 * because it stores the web view and creates the handlers that later calls use. Most page requests
 * arrive through postMessage as JSON {"m": method, "d": data} and are dispatched by method name. A
 * show report made before the page sends jsLoaded is held in isReportShowCalled and replayed
 * inside jsLoad. isEc picks the event names and chooses whether mPid or mEcId identifies this view
 * to WvManager.
 */
package com.talrinix.sdk.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talrinix.sdk.BTActivity;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.core.delaypos.DelayPositionUpdate;
import com.talrinix.sdk.cwv.CustomWvHandler;
import com.talrinix.sdk.owv.OpenActivity;
import com.talrinix.sdk.owv.OpenWebView;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IMMessageSender;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.apk.ApkHandler;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.device.DeviceUtil;
import com.talrinix.sdk.utils.gp.GpHandler;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one web view at a time, the one given to injectJavaScriptAndPosition. Push events to the
 * page go through sendAdEvent and WebViewUtils.sendEvent.
 */
public class BTJsBridge extends AdsManager {
    private static final String LOG_TAG = BTJsBridge.class.getSimpleName();
    /**
     * Position id for this view. Every PosManager lookup here uses it, and a nonzero value is also
     * the view's key in WvManager.
     */
    private int mPid;
    /**
     * Set only through setEcId. It stands for this view in cross-view messages when isEc is not 0.
     */
    private int mEcId;
    /**
     * Set when reportShowEvent runs before the page has loaded. jsLoad replays a show when it sees
     * it, and a loaded reportShowEvent clears it.
     */
    private boolean isReportShowCalled = false;
    /**
     * Records a hideClose that arrived while no listener was set, so the owner can still query it.
     * sendCloseTrack clears it.
     */
    private boolean isHideCloseCalled = false;

    /**
     * True only after jsLoad gets past its init steps. It is reset by a jsLoad exception and by
     * sendCloseTrack.
     */
    private boolean isJsLoaded = false;
    private BTWebView mWebView;
    //hold the instances of handler in sdk
    private CustomWvHandler customWvHandler;
    private ApkHandler apkHandler;
    private GpHandler gpHandler;

    /**
     * Every ternary here tests isEc == 0, so any nonzero value is handled as ec.
     */
    private int isEc; //0-pos, 1-ec
    private MessageListener mListener;
    /**
     * Claimed with getAndSet so that two openEc calls arriving close together cannot both pass the
     * check. JavaScript interface calls may arrive off the main thread.
     */
    private AtomicBoolean isEcOpening = new AtomicBoolean(false);
    /**
     * When true, init, show and close also notify the other web views through WvManager
     * "wv.other*" events.
     */
    private boolean appCalled = false;

    /**
     * Does nothing when webView is null, which leaves the handlers null. The cast requires a
     * BTWebView. A pid of 0 is not registered with WvManager, so such a view cannot be addressed
     * by id. The handlers get the pid passed here.
     */
    public void injectJavaScriptAndPosition(int pid, int ec, WebView webView) {
        if (webView == null) return;
        isEc = ec;
        mPid = pid;
        mWebView = (BTWebView) webView;
        // The page reaches these methods as sdk.*. The same name must be used by release when it
        // removes the interface.
        mWebView.addJavascriptInterface(this, "sdk");
        if(pid != 0) {
            WvManager.getInstance().addWebView(pid, mWebView);
        }
        customWvHandler = new CustomWvHandler(pid);
        apkHandler = new ApkHandler(mPid);
        gpHandler = new GpHandler();
    }

    public void setAppCalled(boolean appCalled) {
        this.appCalled = appCalled;
    }

    /**
     * Must follow injectJavaScriptAndPosition, since apkHandler is created there. Only apkHandler
     * is updated; customWvHandler keeps the pid it was built with.
     */
    public void setPid(int posId) {
        DeveloperLog.LogD(LOG_TAG, String.format("setPid posid: %d", posId));
        //update mPid
        mPid = posId;
        apkHandler.setPositionId(posId);
    }

    public int getPid() {
        return mPid;
    }

    /**
     * Needed before jsLoad or any cross-view message from an ec view, because those use mEcId as
     * the sender id.
     */
    public void setEcId(int ecId) {
        DeveloperLog.LogD(LOG_TAG, String.format("setEcId ecid: %d", ecId));
        mEcId = ecId;
    }

    public void setMessageListener(MessageListener listener) {
        this.mListener = listener;
    }

    /**
     * Detaches the "sdk" interface before the parent release runs, so the page can no longer call
     * into this object.
     */
    @Override
    public void release() {
        if(mWebView != null) {
            mWebView.removeJavascriptInterface("sdk");
        }
        super.release();
    }

    /**
     * Single-url form callable from the page. A null or empty uri is reported against the current
     * position and nothing opens; otherwise the default-browser intent is started from the
     * application context.
     */
    @JavascriptInterface
    public void openBrowser(String uri) {
        if (TextUtils.isEmpty(uri)) {
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), "openBrowser failed, url is empty", CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }

        Context cxt = BTUtil.getApplication().getApplicationContext();
        cxt.startActivity(defaultIntent(uri));
    }

    /**
     * All three values must be non-empty before apkHandler gets them.
     */
    @JavascriptInterface
    public void openBrowser(String landUrl, String trackerUrl, String uri) {
        if (TextUtils.isEmpty(landUrl) || TextUtils.isEmpty(trackerUrl) || TextUtils.isEmpty(uri)) {
            // Labels the first null argument in the order landUrl, trackerUrl. In every other case
            // the label falls to jumpUrl, including a landUrl that is empty but not null.
            String p = landUrl == null ? "url" : trackerUrl == null ? "trackerUrl" : "jumpUrl";
            String msg = String.format("openBrowser failed, %s is empty", p);
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }

        apkHandler.handle(landUrl, trackerUrl, uri);
    }

    /**
     * Both the package name and the tracker URL must be non-empty. gpHandler also receives the
     * current mPid.
     */
    @JavascriptInterface
    public void openGp(String pkgName, String trackerUrl) {
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(trackerUrl)) {
            String p = pkgName == null ? "pkgName" : "trackerUrl";
            String msg = String.format("openGp faled, %s is empty", p);
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }

        gpHandler.handle(mPid, pkgName, trackerUrl);
    }

    /**
     * Any exception, malformed JSON included, is caught and reported, so nothing is thrown back to
     * the page.
     */
    @JavascriptInterface
    public void postMessage(String msg) {
        try {
            if(TextUtils.isEmpty(msg)) {
                LrHelper.reportSdkException(null, "param is null", CodeAttributes.getFileName(), CodeAttributes.getMethodName());
                return;
            }
            JSONObject json = new JSONObject(msg);
            // optString returns "" when "m" is absent. That value matches no branch and ends in
            // the unsupported report. optJSONObject gives null when "d" is missing or not an
            // object.
            String method = json.optString("m");
            JSONObject data = json.optJSONObject("d");
            DeveloperLog.LogD("postMessage to pos : " + mPid + " isEc : " + isEc + " method : " + method);
            if("showAd".equals(method)) {
                showAd(data);
            } else if("jsLoaded".equals(method)) {
                jsLoad();
            } else if("sendTrackEvent".equals(method)) {
                sendTrackEvent(data);
            } else if("closePos".equals(method) || "closeEc".equals(method) || "hideClose".equals(method) || "showClose".equals(method) || "reload".equals(method)
                    || "hidePos".equals(method)) {
                // Window-control methods go to the listener as they are. With no listener, only
                // hideClose leaves a trace; the others are dropped.
                if(mListener != null) {
                    mListener.onReceiveMessage(method,data);
                } else if("hideClose".equals(method)) {
                    isHideCloseCalled = true;
                }
            } else if("openEc".equals(method)) {
                openEc(data);
            } else if("postMessage".equals(method)) {
                receiveMessage(data);
            } else if("openBrowser".equals(method)) {
                openBrowser(data);
            } else if("setInterceptAreas".equals(method)) {
                setInterceptAreas(data);
            } else if("addInterceptAreas".equals(method)) {
                addInterceptAreas(data);
            } else if("removeInterceptAreas".equals(method)) {
                removeInterceptAreas(data);
            } else if("loadWv".equals(method) || "showWv".equals(method) || "hideWv".equals(method) || "clearWv".equals(method)|| "closeWv".equals(method)) {
                // customWvHandler is always created at injection, so it takes all five wv methods
                // after that. Without it, loadWv and showWv use OpenWebView and OpenActivity, and
                // the rest go to the listener.
                if(customWvHandler != null) {
                    customWvHandler.handle(BTUtil.getApplication().getApplicationContext(), method, data);
                } else {
                    if("loadWv".equals(method)) {
                        loadWebview(data);
                    } else if("showWv".equals(method)) {
                        showWebview(data);
                    } else {
                        if(mListener != null) {
                            mListener.onReceiveMessage(method, data);
                        }
                    }
                }
            } else {
                // Unknown method names are reported instead of thrown.
                LrHelper.reportSdkException(null, String.format("%s dose not support", method), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        } catch (Exception e) {
            DeveloperLog.LogD("postMessage", e);
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Pushes an event script into this bridge's own web view.
     */
    @Override
    void sendAdEvent(String event) {
        WebViewUtils.sendEvent(mWebView, event);
    }

    /**
     * Synchronized together with reportShowEvent, so the isJsLoaded check and the deferred-show
     * replay cannot interleave. The order is: mark the view loaded, send wv.init, track init,
     * notify others, set isJsLoaded, push delayed positions, replay the show, then load cached
     * ads.
     */
    private synchronized void jsLoad() {
        mWebView.setLoaded(true);
        Pos pos = PosManager.getInstance().getPosition(mPid);
        try {
            // Sending init event to JavaScript.
            Config config = DataCache.getInstance().getFromMem("Config", Config.class);
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(RequestBuilder.buildSDKInitEvent("wv.init", isEc, pos, config != null ? config.getEcData() : null)));

            sendPosEcTrack(pos, isEc == 0 ? "sdk_pos_init" : "sdk_ec_init");

            if(appCalled) {
                int wvId = isEc == 0 ? mPid : mEcId;
                String wvType = isEc == 0 ? "pos" : "ec";
                WvManager.getInstance().postMessageToOtherWv(wvId, WvManager.getInstance().buildWvOtherEvent("wv.otherInit", wvType, pos));
            }

            // Must be set before the replay below. Otherwise reportShowEvent would see an unloaded
            // page and defer the show again.
            isJsLoaded = true;

            checkLazyPosition();

            // The replay uses the fixed name pos_impr or ec_open, not the event name first passed
            // to reportShowEvent.
            if (isReportShowCalled) {
                String showEvent = isEc == 0 ? "pos_impr" : "ec_open";
                DeveloperLog.LogD(LOG_TAG, String.format("reportShowEvent will be called, event: %s posid: %d ecid: %d", showEvent, pos.getId(), pos.getEcid()));
                reportShowEvent(pos, showEvent);
            }
            // 将缓存的广告放到JS层
            checkAdsReady();
        } catch (Exception e) {
            // Lets a later reportShowEvent defer again instead of sending to a page whose init
            // failed.
            isJsLoaded = false;
            String message = String.format("pos:%d, ecid:%d, %s", mPid, mEcId, e.toString());
            DeveloperLog.LogE("BTJsBridge::jsLoad exception: %s", message);
            LrHelper.reportSdkException(null, message, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * When data names a position under "pos", the report is sent without a Pos object. Otherwise
     * it is attached to this view's position. The log shows whichever id was used.
     */
    private void sendTrackEvent(JSONObject data) {
        int splitPid = CustomWvHandler.splitPid(data, "pos");
        if(splitPid != 0) {
            LrHelper.report(null, data);
        } else {
            splitPid = mPid;
            Pos pos = PosManager.getInstance().getPosition(splitPid);
            LrHelper.report(pos, data);
        }
        DeveloperLog.LogD(LOG_TAG, String.format("sendTrackEvent[%d] : ", splitPid) + (data != null ? data.toString() : ""));
    }

    /**
     * A call made while another is in progress is reported and dropped. The flag is released at
     * the end on both the found and not-found paths.
     */
    private void openEc(JSONObject data) {
        if (isEcOpening.getAndSet(true)) {
            DeveloperLog.LogD(LOG_TAG, "openEc failed, it is opening");
            String message = String.format("position %d is opening", mPid);
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), message, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }

        // A zero result means data named no position, so this view's own position is used.
        int posId = CustomWvHandler.splitPid(data);
        if(posId == 0) {
            posId = mPid;
        } else {
            posId = CustomWvHandler.splitPid(data);
        }
        Pos pos = PosManager.getInstance().getPosition(posId);
        if (null == pos) {
            DeveloperLog.LogD(LOG_TAG, String.format("openEc failed, posid %d not found", posId));
            String message = String.format("position id %d not found", posId);
            LrHelper.reportSdkException(null, message, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        } else {
            // A zero ecId means none was given. The extra is then left off and the log shows the
            // position's own ecid.
            int ecId = CustomWvHandler.splitId(data);
            DeveloperLog.LogD(LOG_TAG, String.format("openEc posid: %d, ecid: %d start", posId, ecId == 0 ? pos.getEcid() : ecId));

            Intent i = new Intent(BTUtil.getApplication(), BTActivity.class);
            i.putExtra("pid", posId);
            if(ecId != 0) {
                i.putExtra("ecid", ecId);
            }
            // Required because the activity is started from the application context, not from an
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BTUtil.getApplication().startActivity(i);

            DeveloperLog.LogD(LOG_TAG, String.format("openEc posid: %d, ecid: %d end", posId, ecId == 0 ? pos.getEcid() : ecId));
        }

        isEcOpening.set(false);
    }

    private void receiveMessage(JSONObject data) {
        ///ec & pos can send message to their wv
        ///receive message from sdk.postMessage and dispatch it according to the target
        ///"m":"postMessage" ,"d":{"target":"pos || ec","targetId":933023,"message":"content from pos || ec"}}
        ///如果将其中的target修改为*，则表示向其他的所有pos||ec广播
        ///如果将其中的target修改为im,则会触发onMessage
        ///{"m":"postMessage","d":{"target":"im","message":{"data":"XXX","detail":""}}}
        JSONObject msg = data.optJSONObject("message");
        // Routing: "*" or an empty target broadcasts to all other views, and "im" goes to
        // processIm. "pos" or "ec" with no id goes to every view of that type except the sender.
        // Any positive targetId goes to that exact view.
        String target = data.optString("target");
        int targetId = data.optInt("targetId");
        // The tag and wvId identify the sender, so receivers know where the message came from and
        // broadcasts can skip the sender.
        String tag = isEc == 0 ? "pos" : "ec";
        int wvId = isEc == 0 ? mPid : mEcId;
        if("*".equals(target) || TextUtils.isEmpty(target)) {
            WvManager.getInstance().postMessageToOtherWv(wvId, WvManager.getInstance().buildWvMsgEvent(tag, PosManager.getInstance().getPosition(mPid), msg));
        } else if("im".equals(target)) {
            processIm(msg);
        } else {
            // optInt yields 0 when targetId is missing. A target other than pos or ec with no id
            // matches nothing and is dropped.
            if(targetId < 1) {
                if("pos".equalsIgnoreCase(target)) {
                    WvManager.getInstance().postMessageToTargetTypeWv("pos", wvId, WvManager.getInstance().buildWvMsgEvent(tag, PosManager.getInstance().getPosition(mPid), msg));
                } else if("ec".equalsIgnoreCase(target)) {
                    WvManager.getInstance().postMessageToTargetTypeWv("ec", wvId, WvManager.getInstance().buildWvMsgEvent(tag, PosManager.getInstance().getPosition(mPid), msg));
                }
            } else {
                WvManager.getInstance().postMessageToTargetWv(targetId, WvManager.getInstance().buildWvMsgEvent(tag, PosManager.getInstance().getPosition(mPid), msg));
            }
        }
    }

    /**
     * Reached from postMessage's "openBrowser" method. "url" is required. landUrl and trackerUrl
     * are taken from a nested "param" object when present, otherwise from the top level. For
     * example, {"url":"u","param":{"landUrl":"l"}} calls apkHandler with ("l", "", "u").
     */
    private void openBrowser(JSONObject data) {
        if (data == null) {
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), "data is null", CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }

        DeveloperLog.LogD(LOG_TAG, "openBrowser, " + data.toString());

        String uri = data.optString("url");

        if (TextUtils.isEmpty(uri)) {
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), "openBrowser failed, uri is empty", CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }

        String landUrl, trackerUrl;
        JSONObject param = data.optJSONObject("param");
        if (param != null) {
            landUrl = param.optString("landUrl");
            trackerUrl = param.optString("trackerUrl");
        } else {
            landUrl = data.optString("landUrl");
            trackerUrl = data.optString("trackerUrl");
        }

        // A non-empty landUrl alone is enough for the APK path, even when trackerUrl is empty.
        // Otherwise the default browser opens uri.
        if (!TextUtils.isEmpty(landUrl) && !TextUtils.isEmpty(uri)) {
            apkHandler.handle(landUrl, trackerUrl, uri);
        } else {
            Context cxt = BTUtil.getApplication().getApplicationContext();
            cxt.startActivity(defaultIntent(uri));
        }
    }

    /**
     * set block-area info from js-level
     *
     * @param data data from js.
     */
    private void setInterceptAreas(JSONObject data) {
        // Replaces the whole set of areas. A missing or empty "rects" clears them by passing null.
        if (mWebView == null)
            return;

        JSONArray rectsJSONArray = data.optJSONArray("rects");
        if (rectsJSONArray == null || rectsJSONArray.length() == 0) {
            mWebView.setInterceptAreas(null);
        } else {
            int count = rectsJSONArray.length();
            BlockArea area;
            JSONObject rectJSONObject;
            List<BlockArea> interceptAreas = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                area = new BlockArea();
                rectJSONObject = rectsJSONArray.optJSONObject(i);

                // optDouble returns NaN for a missing field. Each area is then converted by
                // BlockArea.calculate using the web view's context.
                area.setLeft(rectJSONObject.optDouble("left"));
                area.setTop(rectJSONObject.optDouble("top"));
                area.setWidth(rectJSONObject.optDouble("width"));
                area.setHeight(rectJSONObject.optDouble("height"));

                area.calculate(mWebView.getContext());

                interceptAreas.add(area);
            }
            mWebView.setInterceptAreas(interceptAreas);
        }
    }

    /**
     * add new block-area info from js-level
     *
     * @param data data from js.
     */
    private void addInterceptAreas(JSONObject data) {
        // Each entry needs both "key" and "rect", or it is skipped. When a key repeats within one
        // call, the later rect wins in the map.
        if (mWebView == null)
            return;

        JSONArray rectsJsonArray = data.optJSONArray("rects");
        if (rectsJsonArray == null || rectsJsonArray.length() == 0)
            return;

        Map<String, BlockArea> interceptAreas = new HashMap<>();
        for (int i = 0; i < rectsJsonArray.length(); i++) {
            JSONObject rectJsonObject = rectsJsonArray.optJSONObject(i);
            if (rectJsonObject == null || !rectJsonObject.has("key") || !rectJsonObject.has("rect"))
                continue;

            String key = rectJsonObject.optString("key");
            JSONObject rect = rectJsonObject.optJSONObject("rect");
            BlockArea area = new BlockArea();
            area.setLeft(rect.optDouble("left"));
            area.setTop(rect.optDouble("top"));
            area.setWidth(rect.optDouble("width"));
            area.setHeight(rect.optDouble("height"));
            area.calculate(mWebView.getContext());

            interceptAreas.put(key, area);
        }
        // Merged into the view's existing areas by key, unlike setInterceptAreas, which replaces
        // them all.
        mWebView.addInterceptAreas(interceptAreas);
    }

    /**
     * remove old block-area info from js-level
     *
     * @param data data from js.
     */
    private void removeInterceptAreas(JSONObject data) {
        // "rects" here is an array of key strings. Empty keys are skipped, and repeated keys
        // collapse in the set.
        if (mWebView == null)
            return;

        JSONArray rectsJsonArray = data.optJSONArray("rects");
        if (rectsJsonArray == null || rectsJsonArray.length() == 0)
            return;

        Set<String> deletes = new HashSet<>();
        for (int i = 0; i < rectsJsonArray.length(); i++) {
            String key = rectsJsonArray.optString(i);
            if (TextUtils.isEmpty(key))
                continue;

            deletes.add(key);
        }
        mWebView.removeInterceptAreas(deletes);
    }

    /**
     * Reporting event about showing.
     *
     * @param pos   Pos object.
     * @param event Event name.
     */
    public synchronized void reportShowEvent(Pos pos, String event) {
        // One timestamp st is shared by the report and the wv.show event. Before load, a "_later"
        // event is reported and the flag is set. For example, a pos view gets sdk_pos_impr_later
        // now and pos_impr when jsLoad replays it.
        try {
            long st = System.currentTimeMillis();
            String tag = isEc == 0 ? "pos" : "ec";
            if (isJsLoaded) {
                DeveloperLog.LogD(LOG_TAG, String.format("reportShowEvent event %s start", event));
                // Cleared first, so jsLoad does not replay a show that has already been sent.
                isReportShowCalled = false;

                LrHelper.report(pos, EventBuilder.buildShowEvent(event, tag, st));

                JSONObject showEvent = EventBuilder.buildWVShowEvent(pos, "wv.show", isEc, st);
                WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(showEvent));
                if(appCalled) {
                    int wvId = isEc == 0 ? mPid : mEcId;
                    WvManager.getInstance().postMessageToOtherWv(wvId, WvManager.getInstance().buildWvOtherEvent("wv.otherShow", tag, PosManager.getInstance().getPosition(mPid)));
                }
            } else {
                isReportShowCalled = true;
                DeveloperLog.LogD(LOG_TAG, String.format("reportShowEvent event %s will be later", event));
                LrHelper.report(pos, EventBuilder.buildShowEvent(isEc == 0 ? "sdk_pos_impr_later" : "sdk_ec_open_later", tag, st));
            }
        } catch (Exception e) {
            DeveloperLog.LogE(String.format("BTJsBridge::reportShowEvent event %s failed", event));
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Reporting event about closing screen event.
     *
     * @param pos   Pos object.
     * @param event Event name.
     * @param time  The time of closing screen.
     */
    public void sendCloseTrack(Pos pos, String event, long time) {
        // Resets both flags so that a later show on this bridge waits for a fresh jsLoaded. If the
        // report throws, the reset is skipped.
        try {
            DeveloperLog.LogD(LOG_TAG, String.format("sendCloseTrack event %s start", event));

            LrHelper.report(pos, EventBuilder.buildCloseEvent(event, time));
            if(appCalled) {
                int wvId = isEc == 0 ? mPid : mEcId;
                WvManager.getInstance().postMessageToOtherWv(wvId, WvManager.getInstance().buildWvOtherEvent("wv.otherClose", isEc == 0 ? "pos" : "ec", PosManager.getInstance().getPosition(mPid)));
            }
            isJsLoaded = false;
            isHideCloseCalled = false;
        } catch (Exception e) {
            DeveloperLog.LogD(LOG_TAG, String.format("sendCloseTrack event %s failed", event));
            LrHelper.reportSdkException(pos, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Reporting event about clicking screen.
     *
     * @param pos    Pos object.
     * @param event  Event name.
     * @param remark Remarks
     * @param x      X postion with clicking.
     * @param y      Y postion with clicking.
     */
    public void sendClickTrack(Pos pos, String event, String remark, float x, float y) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("event", event);
            obj.put("tid", "sdk");
            JSONObject data = new JSONObject();
            data.put("remarks", remark);
            // Written with two decimals in the default locale. For example, x=12.345 and y=6 give
            // "12.35, 6.00".
            data.put("content", String.format("%.2f, %.2f", x, y));
            obj.put("data", data);

            LrHelper.report(pos, obj);
        } catch (Exception e) {
            LrHelper.reportSdkException(pos, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Reporting ad track event.
     *
     * @param event  Event name.
     * @param remark Remarks
     */
    @Override
    public void sendAdTrack(String event, String remark) {
        // Same shape as a click track without content. It is attached to the current position, and
        // failures are reported with no position.
        try {
            JSONObject obj = new JSONObject();
            obj.put("event", event);
            obj.put("tid", "sdk");
            JSONObject data = new JSONObject();
            data.put("remarks", remark);
            obj.put("data", data);

            LrHelper.report(PosManager.getInstance().getPosition(mPid), obj);
        } catch (Exception e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Reporting ad track event.
     *
     * @param pos   Pos object.
     * @param event Event name.
     */
    public void sendPosEcTrack(Pos pos, String event) {
        // Sends only "event" and "tid", with no data object.
        try {
            JSONObject obj = new JSONObject();
            WebViewUtils.appendEventData(obj, "event", event);
            WebViewUtils.appendEventData(obj, "tid", "sdk");

            LrHelper.report(pos, obj);
        } catch (JSONException e) {
            LrHelper.reportSdkException(pos, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Reporting ad track event.
     *
     * @param pos       Pos object.
     * @param event     Event name.
     * @param isSuccess Whether it succeeded.
     */
    public void sendPosEcTrack(Pos pos, String event, boolean isSuccess) {
        try {
            JSONObject obj = new JSONObject();
            WebViewUtils.appendEventData(obj, "event", event);
            WebViewUtils.appendEventData(obj, "tid", "sdk");
            JSONObject data = new JSONObject();
            // Stored as the string "true" or "false", not as a JSON boolean.
            data.put("is_success", "" + isSuccess);
            obj.put("data", data);

            LrHelper.report(pos, obj);
        } catch (JSONException e) {
            LrHelper.reportSdkException(pos, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    public boolean isHideCloseCalled() {
        return isHideCloseCalled;
    }

    /**
     * Forwards the whole message object as JSON text. A null message throws, and postMessage's
     * catch reports it.
     */
    private void processIm(JSONObject jsonObject) {
        IMMessageSender.onMessage(jsonObject.toString());
    }

    private void loadWebview(JSONObject data) {
        String url = "";
        try {
            // getString throws when "url" is missing or data has no such key. That is reported and
            // nothing loads.
            url = data.getString("url");
        } catch (JSONException e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }
        // OpenWebView is initialised lazily with the application on the first load, before reload
        // can be used.
        if(!OpenWebView.getInstance().inited()) {
            OpenWebView.getInstance().init(BTUtil.getApplication());
        }
        OpenWebView.getInstance().reload(url);
    }

    //显示OpenWebView窗口
    private void showWebview(JSONObject data) {
        DeveloperLog.LogD(LOG_TAG, "show webview start");

        // Opens the OpenActivity window in a new task, since the start comes from the application
        // context.
        Intent i = new Intent(BTUtil.getApplication(), OpenActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BTUtil.getApplication().startActivity(i);

        DeveloperLog.LogD(LOG_TAG, "show webview end");
    }

    /**
     * Broadcasts to every web view WvManager holds, tagged "ow".
     */
    public void reportOpenWvEvent(String event, String url) {
        String openWvEvent = WvManager.getInstance().buildOpenWvEvent(event, "ow", url);
        WvManager.getInstance().postMessageToAllWv(openWvEvent);
    }
    /**
     * 跳系统默认浏览器
     * @param uri
     * @return
     */
    private Intent defaultIntent(String uri) {
        // Limits resolution to the package DeviceUtil reports and clears any explicit component,
        // so the action and the category decide the target. setFlags replaces all flags with
        // NEW_TASK.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        it.setPackage(DeviceUtil.getDefaultWebView());
        it.addCategory(Intent.CATEGORY_BROWSABLE);
        it.setComponent(null);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return it;
    }

    /**
     * Deletions are pushed before new positions, so the page removes old entries before adding new
     * ones. Null or empty lists send nothing.
     */
    private void checkLazyPosition() {
        List<Pos> posList = DelayPositionDownloadCache.getInstance().getLastCachedPos();
        List<Pos> delPosList = DelayPositionDownloadCache.getInstance().getLastDeletedPos();
        if (delPosList != null && !delPosList.isEmpty()) {
            postPosReadyMessage(delPosList, DelayPositionUpdate.kDelete);
        }
        if (posList!=null && !posList.isEmpty()) {
            postPosReadyMessage(posList, DelayPositionUpdate.kNew);
        }
    }

    private void postPosReadyMessage(List<Pos> posList, String type) {
        String posReadyMsg = DelayPositionUpdate.buildPosReadyMessage(posList, "wv.posReady", type);
        // buildPosReadyMessage can return null, and then nothing is sent.
        if (posReadyMsg!= null) {
            WebViewUtils.sendEvent(mWebView, posReadyMsg);
        }
    }

    /**
     * Receives window-control methods and, when no custom handler exists, the wv methods not
     * handled here. data may be null.
     */
    public interface MessageListener {
        void onReceiveMessage(String method, JSONObject data);
    }
}
