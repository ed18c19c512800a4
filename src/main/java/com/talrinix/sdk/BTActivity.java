/*
 * Shows an endcard's web view full screen for one position and keeps its Close button in step with
 * the messages the endcard's page sends. The position comes from PosManager and the web view from
 * EcWebView by endcard id. If either is missing, the failure is reported and the screen finishes
 * at once. While shown, EcWebView is told which position owns the endcard. On destroy, EcWebView
 * gets the close report with the time on screen and releases the web view.
 */
package com.talrinix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.owv.OpenActivity;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.EcWebView;

import org.json.JSONObject;

/**
 * The endcard screen: extras "pid" (the position) and optional "ecid" (else the position's).
 */
public class BTActivity extends Activity {
    private Pos mPos;
    private int mEcId;
    private long mShownAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPos = PosManager.getInstance().getPosition(getIntent().getIntExtra("pid", 0));
        // With no position found the default endcard id is 0, but that case ends in the check
        // below anyway.
        mEcId = getIntent().getIntExtra("ecid", mPos == null ? 0 : mPos.getEcid());
        BTWebView webView = EcWebView.getInstance().getEcWeb(mEcId);
        if (mPos == null || webView == null) {
            LrHelper.reportSdkException(mPos, String.format("endcard %d of position %d not found", mEcId,
                    getIntent().getIntExtra("pid", 0)), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            // Cleared because onDestroy still runs after finish(), and a null position makes it
            // skip the close report and the release.
            mPos = null;
            finish();
            return;
        }
        EcWebView.getInstance().setPid(mEcId, mPos.getId());
        final Button close = OpenActivity.showFullScreen(this, webView);
        // The page may have asked to hide Close before this screen opened, so the starting
        // visibility follows what EcWebView recorded.
        close.setVisibility(EcWebView.getInstance().isHideCloseCalled(mEcId) ? View.GONE : View.VISIBLE);
        EcWebView.getInstance().setDispatchMessageListener(mEcId, new EcWebView.DispatchJsMessageListener() {
            @Override
            public void onReceiveMessage(final String msg, JSONObject json) {
                // View changes are posted to the UI thread because the listener is not assumed to
                // be called there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("closeEc".equals(msg) || "closePos".equals(msg)) {
                            finish();
                        } else if ("hideClose".equals(msg)) {
                            close.setVisibility(View.GONE);
                        } else if ("showClose".equals(msg)) {
                            close.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        // Start time for the duration later passed to reportEcClose.
        mShownAt = System.currentTimeMillis();
        EcWebView.getInstance().reportEcShow(mPos, "ec_open");
    }

    @Override
    protected void onDestroy() {
        if (mPos != null) {
            EcWebView.getInstance().reportEcClose(mPos, "ec_close", System.currentTimeMillis() - mShownAt);
            EcWebView.getInstance().release(mEcId);
        }
        super.onDestroy();
    }
}
