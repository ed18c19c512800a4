package com.talrinix.sdk.owv;

import android.app.Activity;
import android.content.Context;

import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.web.BTWebView;

/**
 * The one web view that pages open other pages in; OpenActivity puts it on screen.
 */
public class OpenWebView {

    private static final class OpenHolder {
        private static final OpenWebView INSTANCE = new OpenWebView();
    }

    public static OpenWebView getInstance() {
        return OpenHolder.INSTANCE;
    }

    private volatile boolean mInited;
    private BTWebView mWebView;
    private Activity mHost;

    private OpenWebView() {
    }

    public boolean inited() {
        return mInited;
    }

    /**
     * Creates the web view on the UI thread, on the application context.
     */
    public void init(final Context context) {
        mInited = true;
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView = new BTWebView(context.getApplicationContext());
                mWebView.setType("ow");
            }
        });
    }

    public void reload(final String url) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    /**
     * Blanks the page and forgets its history.
     */
    public void clear() {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("about:blank");
                    mWebView.clearHistory();
                }
            }
        });
    }

    /**
     * Closes the screen showing the page; clear also blanks the page.
     */
    public void close(boolean clear) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHost != null) {
                    mHost.finish();
                }
            }
        });
        if (clear) {
            clear();
        }
    }

    BTWebView attach(Activity host) {
        mHost = host;
        return mWebView;
    }

    void detach(Activity host) {
        if (mHost == host) {
            mHost = null;
        }
    }
}
