/*
 * Wraps an Android WebView so that, once any intercept area is registered, touches reach the page
 * only when they fall inside one of those areas. Areas come from two sources: a plain list, which
 * always reports the fixed key "blockList", and a map whose string keys name the tapped region. On
 * a finger lift inside an area, the registered listener gets that key and the coordinates, and the
 * touch is also passed on to the page. The same instance also pins scrolling to the origin, sizes
 * its height to the window's visible frame and tracks a loaded flag that each load call clears.
 */
package com.talrinix.sdk.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talrinix.sdk.utils.DeveloperLog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BTWebView extends WebView {

    private static final String LOG_TAG = BTWebView.class.getSimpleName();

    /**
     * Reused by every onMeasure pass as the output of getWindowVisibleDisplayFrame.
     */
    private Rect mRect = new Rect();

    /**
     * Single switch for the filtering in dispatchTouchEvent. Each of the three area setters
     * overwrites it from its own collection only: setInterceptAreas looks only at the list, while
     * addInterceptAreas and removeInterceptAreas look only at the map.
     */
    private boolean shouldInterceptTouchEvent;
    /**
     * Any hit in this list is reported under the key "blockList" rather than a per-area key.
     */
    private List<BlockArea> mAreas;

    //Key 是点击区域的标识，用以区分是哪个按钮被点击了
    private Map<String, BlockArea> mAreasMap = new ConcurrentHashMap<>();
    private BTWebViewListener mListener;
    private String mType;
    //WebView id
    private int wvId;
    //广告位id
    private int posId;

    private int ecId;

    /**
     * Cleared by both load overrides; only setLoaded can set it back to true.
     */
    private boolean isLoaded;

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    /**
     * Replaces the list outright, so null or an empty list turns interception off even if the map
     * still holds areas.
     */
    public void setInterceptAreas(List<BlockArea> areas) {
        shouldInterceptTouchEvent = areas != null && !areas.isEmpty();
        DeveloperLog.LogD(LOG_TAG, String.format("setInterceptAreas start, size=%d, %d, %d", (mAreas == null ? 0 : mAreas.size()), posId, wvId));
        mAreas = areas;
        DeveloperLog.LogD(LOG_TAG, String.format("setInterceptAreas end, size=%d, %d, %d", (mAreas == null ? 0 : mAreas.size()), wvId, posId));
    }

    /**
     * Entries with an existing key replace the old area. A null or empty argument changes nothing,
     * including the flag.
     */
    public void addInterceptAreas(Map<String, BlockArea> areas) {
        if (areas == null || areas.isEmpty()) {
            return;
        }

        DeveloperLog.LogD(LOG_TAG, String.format("addInterceptAreas start, size=%d, %d, %d", mAreasMap.size(), posId, wvId));
        mAreasMap.putAll(areas);
        DeveloperLog.LogD(LOG_TAG, String.format("addInterceptAreas end, size=%d, %d, %d", mAreasMap.size(), posId, wvId));

        shouldInterceptTouchEvent = true;
    }

    /**
     * Removes by key; unknown keys are ignored. Interception stays on only while the map is
     * non-empty, whatever the list holds.
     */
    public void removeInterceptAreas(Set<String> posKeys) {
        if (posKeys == null || posKeys.isEmpty()) {
            return;
        }

        DeveloperLog.LogD(LOG_TAG, String.format("removeInterceptAreas start, size=%d, %d, %d", mAreasMap.size(), posId, wvId));
        mAreasMap.keySet().removeAll(posKeys);
        DeveloperLog.LogD(LOG_TAG, String.format("removeInterceptAreas end, size=%d, %d, %d", mAreasMap.size(), posId, wvId));

        shouldInterceptTouchEvent = !mAreasMap.isEmpty();
    }


    /**
     * While interception is on, only ACTION_DOWN and ACTION_UP events that land inside an area
     * reach the WebView. Moves, cancels and touches outside every area return false and are
     * dropped. For example, a tap at (10, 10) with one area covering only (100..200, 100..200)
     * never reaches the page.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (!shouldInterceptTouchEvent) {
            return super.dispatchTouchEvent(ev);
        }

        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_DOWN) {
            DeveloperLog.LogD(LOG_TAG, String.format("dispatchTouchEvent, %d, %d, %d, %d", posId, wvId, ev.getAction(), ev.getEventTime()));

            String posKey = isBlockArea(ev.getX(), ev.getY());
            if (posKey != null) {

                // The listener fires on the lift only, so one tap produces one callback. The
                // matching DOWN still goes to super so the page sees a full press.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    DeveloperLog.LogD(LOG_TAG, String.format("dispatchTouchEven, intercept success, posKey: %s, %d, %d, %d, %d", posKey, ev.getAction(), posId, wvId, ev.getEventTime()));
                    if (mListener != null) {
                        mListener.onDispatchTouchEvent(posKey, ev.getX(), ev.getY());
                    }
                }

                // Runs after the listener, so listener code executes before the page handles the
                // same ACTION_UP.
                boolean result = super.dispatchTouchEvent(ev);

                DeveloperLog.LogD(LOG_TAG, String.format("intercept success, %d, %d, %d, %d, %b", ev.getAction(), posId, wvId, ev.getEventTime(), result));

                return result;
            }
        }

        // Any event not handled above ends here and is swallowed without reaching super.
        return false;
    }

    /**
     * Ignores the requested offset and always scrolls to (0, 0), so the content cannot be moved by
     * scrollTo or by anything that routes through it.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, 0);
    }

    /**
     * 判断屏幕触摸点坐标是否落在拦截区域内，在则返回Key，否则返回null.
     *
     * @param x x 坐标
     * @param y y 坐标
     * @return Key or null
     */
    private String isBlockArea(float x, float y) {

        // The list is checked before the map, so a point covered by both resolves to "blockList".
        String key = inBlockList(x, y);
        if (key != null) {
            return key;
        }
        key = inBlockMap(x, y);
        if (key != null) {
            return key;
        }

        return null;
    }

    /**
     * Only adds logging for down and up events; the result is the superclass's own.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);

        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_DOWN) {
            DeveloperLog.LogD(LOG_TAG, String.format("onInterceptTouchEvent, %d, %d, %d, %d, %b", ev.getAction(), posId, wvId, ev.getEventTime(), result));
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);

        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_DOWN) {
            DeveloperLog.LogD(LOG_TAG, String.format("onTouchEvent, %d, %d, %d, %d, %b", ev.getAction(), posId, wvId, ev.getEventTime(), result));
        }

        return result;
    }

    /**
     * Builds the settings once per instance: JavaScript and DOM storage on, file-URL cross access
     * off where the platform supports it, zoom, scroll bars and overscroll off, and a default web
     * view client attached.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public BTWebView(Context context) {
        super(context);


        WebSettings webSettings = getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setAllowFileAccess(true);

        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setBuiltInZoomControls(false);
        // Overridden further down by LOAD_CACHE_ELSE_NETWORK, which is the mode that stays in
        // effect.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(false);
        webSettings.setDisplayZoomControls(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);
        webSettings.setEnableSmoothTransition(false);
        webSettings.setGeolocationEnabled(false);
        //不允许JavaScript自动打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLightTouchEnabled(false);
        //自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        //媒体播放无需用户手势
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        //不允许在安全origin的网页中加载非安全origin的内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setNeedInitialFocus(true);
        //设置android.webkit.WebSettings.PluginState枚举类
        webSettings.setPluginState(WebSettings.PluginState.OFF);
        //优先级渲染
        webSettings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
        //不允许保存表单用户数据
        webSettings.setSaveFormData(false);
        //不允许保存密码用户数据
        webSettings.setSavePassword(false);
        //设置为false不允许webview在单个窗口中持有多个页面
        webSettings.setSupportMultipleWindows(false);
        //webview 不应该使用其内置的缩放机制
        webSettings.setSupportZoom(false);
        //设置窗口是否选择一个最优的(窗口宽度或者页面内容宽度)
        webSettings.setUseWideViewPort(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setInitialScale(0);

        //优先使用缓存，无缓存时从网络获取
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //页面是否应该调整以适应屏幕和或启用屏幕缩放控制。
        webSettings.setLoadWithOverviewMode(true);
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);


        setWebViewClient(new BTBaseWebViewClient(context));

        requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Keeps the width from the normal measure pass but sets the height to the bottom edge of the
     * window's visible display frame, regardless of the height spec. For example, if the visible
     * frame ends at y=1800 after a soft keyboard appears, the view measures 1800 pixels tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        getWindowVisibleDisplayFrame(mRect);
        setMeasuredDimension(getMeasuredWidth(), mRect.bottom);
    }

    /**
     * Holds one listener; a later call replaces it, and null stops the callbacks.
     */
    public void setListener(BTWebViewListener listener) {
        mListener = listener;
    }

    public void setWvId(int wvId) {
        this.wvId = wvId;
    }

    public int getWvId() {
        return wvId;
    }

    public void setPosId(int posId) {
        this.posId = posId;
    }

    public int getPosId() {
        return posId;
    }

    public int getEcId() {
        return ecId;
    }

    public void setEcId(int ecId) {
        this.ecId = ecId;
    }

    /**
     * Callback used by dispatchTouchEvent on ACTION_UP inside an area; key is "blockList" or the
     * map key that matched.
     */
    public interface BTWebViewListener {

        void onDispatchTouchEvent(String key, float x, float y);
    }

    /**
     * Returns at the first list area containing the point; otherwise returns null.
     */
    private String inBlockList(float x, float y) {
        DeveloperLog.LogD(LOG_TAG, String.format("inBlockList start, %d, %d", posId, wvId));

        if (mAreas == null || mAreas.isEmpty()) {
            DeveloperLog.LogD(LOG_TAG, String.format("inBlockList end, size=0, %d, %d", posId, wvId));
            return null;
        }
        for (BlockArea area : mAreas) {
            if (area.isBlockArea(x, y)) {
                return "blockList";
            }
        }

        DeveloperLog.LogD(LOG_TAG, String.format("inBlockList end, size=%d, %d, %d", mAreas.size(), posId, wvId));
        return null;
    }

    /**
     * ConcurrentHashMap gives no fixed iteration order, so when map areas overlap, which key comes
     * back for a shared point is not defined.
     */
    private String inBlockMap(float x, float y) {

        if (mAreasMap == null || mAreasMap.isEmpty()) {
            return null;
        }

        for (Map.Entry<String, BlockArea> entry : mAreasMap.entrySet()) {
            BlockArea area = entry.getValue();
            if (area.isBlockArea(x, y)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Resets the loaded flag before loading new data.
     *
     * @param baseUrl     baseUrl
     * @param data        html
     * @param mimeType    mimeType
     * @param encoding    encoding
     * @param historyUrl  historyUrl
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // The flag is cleared before the load starts, so isLoaded reads false until
        // setLoaded(true) is called.
        isLoaded = false;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        // Same reset as loadDataWithBaseURL, applied to URL loads.
        isLoaded = false;
        super.loadUrl(url);
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * The only way to mark the view loaded; the load overrides above only ever clear the flag.
     */
    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }
}
