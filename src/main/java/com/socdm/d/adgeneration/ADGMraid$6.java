/*
 * Runnable that resizes the ad WebView for an MRAID resize or expand. It reads the requested
 * height from params, scales it to the screen and stretches the width to the parent. It then fires
 * either 'expanded' or 'resized' and stops ad rotation.
 */
package com.socdm.d.adgeneration;

import android.content.res.Resources;
import android.widget.FrameLayout;

import java.util.Iterator;
import java.util.Map;

class ADGMraid$6 implements Runnable {
    private ADGMraid mraid;

    ADGMraid$6(ADGMraid mraid) {
        this.mraid = mraid;
    }

    @Override
    public void run() {
        // Stays 0 when params has no "h" entry, giving a zero-height WebView; "w" is skipped
        // because the width always fills the parent.
        float height = 0;
        Iterator keys = mraid.params.entrySet().iterator();
        while (keys.hasNext()) {
            String entryKey = (String) ((Map.Entry) keys.next()).getKey();
            if (!"w".equals(entryKey)) {
                if ("h".equals(entryKey)) {
                    // Values are strings; a non-numeric height makes Float.valueOf throw
                    // NumberFormatException out of run.
                    height = Float.valueOf((String) this.mraid.params.get(entryKey)).floatValue();
                }
            }
        }

        Resources resources = mraid.adView.context.getResources();
        int width = resources.getDisplayMetrics().widthPixels;
        int height_d = resources.getDisplayMetrics().heightPixels;
        width = width > height_d ? height_d : width;
        float scale = ((float) width) / 320;
        // -1 is the MATCH_PARENT width. The height uses the same shorter-side/320 scale as the
        // collapse path, e.g. h=250 on a 720-wide portrait screen gives 250*2.25 = 562.
        mraid.adView.webView.setLayoutParams(new FrameLayout.LayoutParams(-1, (int) (((float) height) * scale)));
        // An expand request sets expandRequested beforehand; the flag is cleared here so a later
        // resize reports 'resized' again.
        if (mraid.expandRequested) {
            mraid.adView.webView.loadUrl("javascript:mraidview.fireChangeEvent( { state: 'expanded' } )");
            mraid.setExpandRequested(false);
        } else {
            mraid.adView.webView.loadUrl("javascript:mraidview.fireChangeEvent( { state: 'resized' } )");
        }

        this.mraid.adView.adRotateStop();
    }
}
