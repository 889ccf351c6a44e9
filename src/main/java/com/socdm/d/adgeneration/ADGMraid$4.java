/*
 * Runnable that collapses an MRAID ad back to its normal size: it resizes the WebView to the ad
 * size, fires the 'default' state change and reports the collapse.
 */
package com.socdm.d.adgeneration;

import android.content.res.Resources;
import android.widget.FrameLayout;

class ADGMraid$4 implements Runnable {
    private ADGMraid mraid;

    ADGMraid$4(ADGMraid mraid) {
        this.mraid = mraid;
    }

    @Override
    public void run() {
        Resources resources = mraid.adView.context.getResources();
        int width = resources.getDisplayMetrics().widthPixels;
        int height = resources.getDisplayMetrics().heightPixels;
        width = width > height ? height : width;
        // Scale maps a 320-wide layout onto the shorter screen side. For example, a 1080x1920
        // display gives 3.375, so a 50-high ad becomes 168 pixels; the width goes through
        // scaleWidth instead.
        float scale = ((float) width) / 320;
        mraid.adView.webView.setLayoutParams(new FrameLayout.LayoutParams(mraid.adView.scaleWidth(mraid.adView.adSize.getWidth()), (int) (((float) this.mraid.adView.adSize.getHeight()) * scale)));
        mraid.adView.webView.loadUrl("javascript:mraidview.fireChangeEvent( { state: 'default' } )");
        this.mraid.adView.onCollapsed();
    }
}
