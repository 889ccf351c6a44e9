/*
 * Runnable that handles an MRAID expand request by opening the creative's URL in ADGClickWebView
 * rather than enlarging the banner. It decodes the url parameter, notifies the listener, fires the
 * 'expanded' state change and then starts the activity.
 */
package com.socdm.d.adgeneration;

import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class ADGMraid$5 implements Runnable {
    private ADGMraid mraid;

    ADGMraid$5(ADGMraid mraid) {
        this.mraid = mraid;
    }

    @Override
    public void run() {
        Log.i("ADGMraid", "Processing Expand Command...");

        try {
            // The url parameter is percent-encoded; decoding turns "%2F" back into "/" before it
            // is handed to the activity.
            String url = URLDecoder.decode((String) this.mraid.params.get("url"), "utf-8");
            Intent intent = new Intent(this.mraid.adView.context, ADGClickWebView.class);
            intent.putExtra("url", url);

            // Open the url
            if (this.mraid.adView.listener != null) {
                mraid.adView.listener.onInternalBrowserOpen();
            }
            this.mraid.adView.webView.loadUrl("javascript:" + "mraidview.fireChangeEvent( { state: 'expanded' } )");
            this.mraid.adView.context.startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            // If the encoding name is rejected, nothing is opened and no state change is fired;
            // the trace is only printed.
            e.printStackTrace();
        }
    }
}
