/*
 * Shows a toast whose view is built in code on the UI thread: a vertical layout on info's
 * background colour holding an optional image from a URI, then a bold title and a plain body. The
 * text colour for both lines is picked from the background's brightness, and ToastInfo carries
 * every setting that show reads.
 */
package com.talrinix.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrinix.sdk.utils.BTHandler;

/**
 * A toast with a title, a body and an optional image, on its background colour.
 */
public class PushToast {

    public static void show(final Context context, final ToastInfo info) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundColor(info.bgColor);
                // 12 dp in pixels; at density 2 this is 24 px on each side.
                int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
                layout.setPadding(padding, padding, padding, padding);
                // The image goes first only when imgUri is neither null nor empty, so without one
                // the title is child 0.
                if (!TextUtils.isEmpty(info.imgUri)) {
                    ImageView image = new ImageView(context);
                    image.setImageURI(Uri.parse(info.imgUri));
                    layout.addView(image);
                }
                // Dark text on a light background, light text on a dark one.
                int brightness = (Color.red(info.bgColor) * 299 + Color.green(info.bgColor) * 587
                        + Color.blue(info.bgColor) * 114) / 1000;
                // Example: the default 0xFF323232 has red, green and blue of 50 each, so
                // brightness is 50 × 1000 / 1000 = 50, not above 128, and the text is white.
                int textColor = brightness > 128 ? Color.BLACK : Color.WHITE;
                layout.addView(text(context, info.title, textColor, Typeface.DEFAULT_BOLD));
                layout.addView(text(context, info.body, textColor, Typeface.DEFAULT));
                Toast toast = new Toast(context.getApplicationContext());
                toast.setView(layout);
                // Any duration other than 1 gives the short length.
                toast.setDuration(info.duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    private static TextView text(Context context, String text, int color, Typeface typeface) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTypeface(typeface);
        return view;
    }

    public static class ToastInfo {
        public int type = 0;
        public String title = "";
        public String body = "";
        public String imgUri;
        public int bgColor = 0xFF323232;
        //0 short, 1 long
        public int duration = 0;
    }
}
