/*
 * Runnable that reverses the shown step: it fires the 'hidden' state change, reports the ad as
 * hidden and stops the ad view.
 */
package com.socdm.d.adgeneration;

class ADGMraid$3 implements Runnable {
    private ADGMraid mraid;

    ADGMraid$3(ADGMraid mraid) {
        this.mraid = mraid;
    }

    @Override
    public void run() {
        this.mraid.adView.webView.loadUrl("javascript:mraidview.fireChangeEvent( { state: 'hidden' } )");
        this.mraid.adView.onHidden();
        this.mraid.adView.stop();
    }
}
