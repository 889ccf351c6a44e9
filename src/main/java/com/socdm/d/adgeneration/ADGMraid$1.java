/*
 * Runnable that tells the MRAID creative in the ad's WebView that the bridge is ready, by calling
 * fireReadyEvent through a javascript: URL.
 */
package com.socdm.d.adgeneration;

class ADGMraid$1 implements Runnable {
    private ADGMraid mraid;

    ADGMraid$1(ADGMraid mraid) {
        this.mraid = mraid;
    }

    @Override
    public void run() {
        this.mraid.adView.webView.loadUrl("javascript:mraidview.fireReadyEvent()"); // Calling an JavaScript event that notify ready status to MRAID ad (Creative)
    }
}
