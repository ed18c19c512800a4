/*
 * Keeps one process-wide registry of BTWebView instances, each paired with a BTJsBridge, all keyed
 * by ec id from AssetsManager. init creates, registers and loads a view and bridge for each ec id
 * not yet present, on the UI thread, then calls the callback. Later calls route position ids,
 * touches, reload requests and show, close and position events to the bridge registered for an ec
 * id. Messages from a page come back through JsMsgListener: "reload" reloads the page, and
 * anything else goes to the listener registered for that id. release detaches a view and resets
 * its ids to 0, but leaves the view and bridge in the registry so a later init reuses them.
 */
package com.talrinix.sdk.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EcWebView {

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation happen exactly once.
     */
    private static final class EcHolder {
        private static final EcWebView INSTANCE = new EcWebView();
    }

    public static EcWebView getInstance() {
        return EcHolder.INSTANCE;
    }

    /**
     * The three maps share the ec id as key. mEcWebs and mJsBridges are filled together in init
     * and are never emptied by this class.
     */
    private Map<Integer, BTWebView> mEcWebs = new ConcurrentHashMap<>();
    private Map<Integer, BTJsBridge> mJsBridges = new ConcurrentHashMap<>();
    private Map<Integer, DispatchJsMessageListener> mListeners = new ConcurrentHashMap<>();

    private EcWebView() {
    }

    /**
     * Builds views for every ec id AssetsManager currently knows. Ids already in mEcWebs are
     * skipped, so repeated calls only add new ids.
     */
    public void init(final Context context, final InitCallBack callBack) {
        BTHandler.runOnUiThread(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {

                // Runs on the UI thread, since WebView creation and loading happen here; the
                // callback fires only after the whole loop.
                Set<Integer> ecids = AssetsManager.getInstance().getEc().keySet();
                for (Integer id : ecids) {
                    if (mEcWebs.containsKey(id)) {
                        continue;
                    }
                    // The application context is used so the cached views do not hold the caller's
                    // context.
                    BTWebView wv = new BTWebView(context.getApplicationContext());
                    wv.setListener(new DispatchTouchEventListener(id));
                    wv.setType("ec");
                    wv.setEcId(id);

                    WvManager.getInstance().addWebView(id, wv);

                    BTJsBridge jsBridge = new BTJsBridge();
                    jsBridge.injectJavaScriptAndPosition(0, 1, wv);
                    // The bridge's messages are tagged with the id read from the asset record and
                    // used by JsMsgListener for reload and listener lookups.
                    jsBridge.setMessageListener(new JsMsgListener(AssetsManager.getInstance().getById(id).getId()));
                    jsBridge.setEcId(id);

                    // Starts the load before the pair is stored; getEcWeb can return the view only
                    // after this run completes.
                    wv.loadUrl(AssetsManager.getInstance().getById(id).getFilePath());

                    mEcWebs.put(id, wv);
                    mJsBridges.put(id, jsBridge);

                }
                // Called even when no new view was created.
                callBack.onFinish();
            }
        });
    }

    /**
     * Reads the singleton's maps on each message, so a listener registered or removed after init
     * still takes effect.
     */
    private static class JsMsgListener implements BTJsBridge.MessageListener {
        private int mEcId;

        JsMsgListener(int id) {
            mEcId = id;
        }

        @Override
        public void onReceiveMessage(String eventType, JSONObject jsonObject) {
            try {
                // A "reload" message reloads the page from the ec's file path; every other event
                // type is forwarded.
                if ("reload".equals(eventType)) {
                    EcWebView.getInstance().reload(mEcId, AssetsManager.getInstance().getById(mEcId).getFilePath());
                } else {
                    // Events for an id with no registered listener are dropped silently.
                    DispatchJsMessageListener listener = EcWebView.getInstance().mListeners.get(mEcId);
                    if (listener != null) {
                        listener.onReceiveMessage(eventType, jsonObject);
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a missing asset record, is reported instead of
                // propagating to the bridge.
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }
    }

    /**
     * Same steps as the bulk init, but for one ec id; the callback fires even if the id already
     * had a view.
     */
    public void init(final Context context, final int ecid, final InitCallBack callBack) {
        BTHandler.runOnUiThread(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {

                    if (!mEcWebs.containsKey(ecid)) {
                        BTWebView wv = new BTWebView(context.getApplicationContext());
                        wv.setListener(new DispatchTouchEventListener(ecid));
                        wv.setType("ec");
                        wv.setEcId(ecid);

                        WvManager.getInstance().addWebView(ecid, wv);

                        BTJsBridge jsBridge = new BTJsBridge();
                        jsBridge.injectJavaScriptAndPosition(0, 1, wv);
                        jsBridge.setMessageListener(new JsMsgListener(AssetsManager.getInstance().getById(ecid).getId()));
                        jsBridge.setEcId(ecid);

                        wv.loadUrl(AssetsManager.getInstance().getById(ecid).getFilePath());

                        mEcWebs.put(ecid, wv);
                        mJsBridges.put(ecid, jsBridge);

                    }
                callBack.onFinish();
            }
        });
    }

    /**
     * Inner class because it reads mJsBridges from the singleton; id is the ec id the view was
     * created for.
     */
    private class DispatchTouchEventListener implements BTWebView.BTWebViewListener {
        private int id;

        DispatchTouchEventListener(int id) {
            this.id = id;
        }

        @Override
        public void onDispatchTouchEvent(String posKey, float x, float y) {
            // The area key is resolved to a position id first. When that gives no position, the
            // ec id given at construction is tried as a position id; the bridge is looked up by
            // that ec id.
            Integer posId = DelayPositionDownloadCache.getInstance().getPosId(posKey);
            Pos pos = null;
            if (posId != null) {
                pos = PosManager.getInstance().getPosition(posId);
            }

            if (pos == null) {
                pos = PosManager.getInstance().getPosition(id);
            }
            BTJsBridge target = mJsBridges.get(id);
            if (target != null) {
                // pos may still be null if neither lookup found a position; it is passed through
                // as is.
                target.sendClickTrack(pos, "sdk_pos_click", posKey, x, y);
            }
        }
    }

    /**
     * The view's posId is updated only when a bridge exists for the ec id; an unknown ec id
     * changes nothing.
     */
    public void setPid(int ecid, int posId) {
        DeveloperLog.LogD("EcWebView", String.format("setPid, ecid: %d, posid: %d", ecid, posId));
        if (mJsBridges != null && mJsBridges.containsKey(ecid)) {
            mJsBridges.get(ecid).setPid(posId);
            if (mEcWebs != null && mEcWebs.containsKey(ecid)) {
                mEcWebs.get(ecid).setPosId(posId);
            }
        }
    }

    /**
     * A later call for the same ec id replaces the earlier listener; a null listener is ignored,
     * so use release to remove one.
     */
    public void setDispatchMessageListener(int ecid, DispatchJsMessageListener listener) {
        if (mListeners != null && listener != null) {
            mListeners.put(ecid, listener);
        }
    }

    /**
     * Returns null for ec ids that init has not yet finished creating.
     */
    public BTWebView getEcWeb(int ecid) {
        return mEcWebs.get(ecid);
    }

    /**
     * Returns early without posting when the view is unknown or the URL is empty.
     */
    public void reload(final int ecid, final String url) {
        final BTWebView webView = getEcWeb(ecid);
        if (webView == null || TextUtils.isEmpty(url)) {
            return;
        }

        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeveloperLog.LogD("EcWebView", String.format("reload start, ecid: %d, url: %s ", ecid, url));
                // The view is looked up again inside the posted runnable, so the state at run time
                // is what counts.
                if (mEcWebs != null && mEcWebs.containsKey(ecid)) {
                    BTWebView wv = mEcWebs.get(ecid);
                    wv.loadUrl(url);
                    // Called after starting the new load so the previous page is not left in back
                    // history.
                    wv.clearHistory();
                }
                DeveloperLog.LogD("EcWebView", String.format("reload end, ecid: %d, url: %s ", ecid, url));
            }
        });
    }

    /**
     * Returns false when no bridge exists for the ec id.
     */
    public boolean isHideCloseCalled(int ecid) {
        if (mJsBridges != null && mJsBridges.containsKey(ecid)) {
            return mJsBridges.get(ecid).isHideCloseCalled();
        }
        return false;
    }

    /**
     * Routes by pos.getEcid(). A null pos or an unknown ec id is logged and reported as an SDK
     * exception instead of being sent.
     */
    public void reportEcShow(Pos pos, String eventType) {

        DeveloperLog.LogD("EcWebView", String.format("reportEcShow, event: %s", eventType));
        if (mJsBridges != null && pos != null && mJsBridges.containsKey(pos.getEcid())) {
            DeveloperLog.LogD("EcWebView", String.format("reportEcShow event: %s posid: %d ecid: %d", eventType, pos.getId(), pos.getEcid()));
            mJsBridges.get(pos.getEcid()).reportShowEvent(pos, eventType);
        } else {
            // Causes are checked in order, so a null pos reports "pos invalid" before any ec id
            // lookup would run.
            String cause = "";
            if (mJsBridges == null) {
                cause = "jsbridges invalid";
            } else if (pos == null) {
                cause = "pos invalid";
            } else if (!mJsBridges.containsKey(pos.getEcid())) {
                cause = String.format("can not found ecid %d in jsbridges", pos.getEcid());
            }
            DeveloperLog.LogD("EcWebView", String.format("reportEcShow failed, event: %s, cause: %s", eventType, cause));
            LrHelper.reportSdkException(pos, cause, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Same routing and failure reporting as reportEcShow, but sends a close track with the given
     * time.
     */
    public void reportEcClose(Pos pos, String eventType, long time) {

        DeveloperLog.LogD("EcWebView", String.format("reportEcClose, event: %s", eventType));
        if (mJsBridges != null && pos != null && mJsBridges.containsKey(pos.getEcid())) {
            mJsBridges.get(pos.getEcid()).sendCloseTrack(pos, eventType, time);
        } else {
            String cause = "";
            if (mJsBridges == null) {
                cause = "jsbridges invalid";
            } else if (pos == null) {
                cause = "pos invalid";
            } else if (!mJsBridges.containsKey(pos.getEcid())) {
                cause = String.format("can not found ecid %d in jsbridges", pos.getEcid());
            }
            DeveloperLog.LogD("EcWebView", String.format("reportEcClose failed, event: %s, cause: %s", eventType, cause));
            LrHelper.reportSdkException(pos, cause, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Removes only the message listener. The bridge and view stay registered, with their ids reset
     * to 0, so a later init for this ec id is skipped and setPid must be called again.
     */
    public void release(int ecid) {
        DeveloperLog.LogD("EcWebView", String.format("release ecid: %d", ecid));
        if (mListeners != null && mListeners.containsKey(ecid)) {
            mListeners.remove(ecid);
        }
        if (mJsBridges != null && mJsBridges.containsKey(ecid)) {
            mJsBridges.get(ecid).setPid(0);
            mJsBridges.get(ecid).setEcId(0);
        }
        if (mEcWebs != null && mEcWebs.containsKey(ecid)) {
            mEcWebs.get(ecid).setPosId(0);
            // The parent is cast to ViewGroup so the view can be detached and later reattached
            // elsewhere.
            if (mEcWebs.get(ecid).getParent() != null) {
                ((ViewGroup) mEcWebs.get(ecid).getParent()).removeView(mEcWebs.get(ecid));
            }
        }
    }

    public interface InitCallBack {
        void onFinish();
    }

    public interface DispatchJsMessageListener {
        void onReceiveMessage(String msg, JSONObject json);
    }

    /**
     * Same routing and failure reporting as reportEcShow, sending a position event track through
     * the bridge.
     */
    public void reportPosEcEvent(Pos pos, String eventType) {

        DeveloperLog.LogD("EcWebView", String.format("reportPosEcEvent, event: %s", eventType));
        if (mJsBridges != null && pos != null && mJsBridges.containsKey(pos.getEcid())) {
            mJsBridges.get(pos.getEcid()).sendPosEcTrack(pos, eventType);
        } else {
            String cause = "";
            if (mJsBridges == null) {
                cause = "jsbridges invalid";
            } else if (pos == null) {
                cause = "pos invalid";
            } else if (!mJsBridges.containsKey(pos.getEcid())) {
                cause = String.format("can not found ecid %d in jsbridges", pos.getEcid());
            }
            DeveloperLog.LogD("EcWebView", String.format("reportPosEcEvent failed, event: %s, cause: %s", eventType, cause));
            LrHelper.reportSdkException(pos, cause, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }
}
