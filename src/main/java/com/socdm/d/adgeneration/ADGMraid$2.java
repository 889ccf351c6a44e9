/*
 * Runnable that moves the MRAID creative to the 'default' state, then reports the ad to the ad
 * view as shown and starts it.
 */
package com.socdm.d.adgeneration;

class ADGMraid$2 implements Runnable {
    private ADGMraid mraid;

    ADGMraid$2(ADGMraid mraid) {
        this.mraid = mraid;
    }

    @Override
    public void run() {
        this.mraid.adView.webView.loadUrl("javascript:mraidview.fireChangeEvent( { state: 'default' } )"); // Calling an JavaScript event that notify state status to MRAID ad (Creative)
        mraid.adView.onShown();
        mraid.adView.start();
    }
}
