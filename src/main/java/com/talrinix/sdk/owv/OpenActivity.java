/*
 * Hosts OpenWebView's single web view. onCreate registers this screen through attach and shows the
 * view, or finishes at once if none was created yet. onDestroy detaches the screen and pulls the
 * view out of its layout so that a later screen can show it again. showFullScreen, which
 * BTActivity also uses, builds the layout in code.
 */
package com.talrinix.sdk.owv;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talrinix.sdk.web.BTWebView;

/**
 * Shows OpenWebView's page full screen with a Close button.
 */
public class OpenActivity extends Activity {
    private BTWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = OpenWebView.getInstance().attach(this);
        if (mWebView == null) {
            finish();
            return;
        }
        showFullScreen(this, mWebView);
    }

    /**
     * Shows content full screen with a Close button that finishes the activity.
     *
     * @return the Close button
     */
    public static Button showFullScreen(final Activity activity, View content) {
        // A view can have only one parent, so it is taken out of the previous screen's layout
        // first.
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        FrameLayout root = new FrameLayout(activity);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Button button = new Button(activity);
        button.setText("Close");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        // Added after the content, so the button draws above it in the top end corner.
        root.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.setContentView(root);
        return button;
    }

    @Override
    protected void onDestroy() {
        // detach ignores a host that was already replaced, so a newer screen stays registered.
        OpenWebView.getInstance().detach(this);
        if (mWebView != null && mWebView.getParent() != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        super.onDestroy();
    }
}
