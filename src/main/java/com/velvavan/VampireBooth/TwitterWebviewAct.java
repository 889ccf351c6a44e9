/*
 * A small activity started for a result: it loads the sign-in page in a WebView and returns the
 * PIN the user types.
 */
package com.velvavan.VampireBooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

/**
 * The Twitter sign-in page: shows the page named by the String extra "URL"; OK returns what was
 * typed in the PIN field as the result (extra "PIN").
 */
public class TwitterWebviewAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_webview);
		String url = getIntent().getStringExtra("URL");
		// With no "URL" extra the page stays blank, but OK still returns whatever PIN was typed.
		if (null != url) ((WebView) findViewById(R.id.twitter_webview_webview)).loadUrl(url);
		final EditText pin = (EditText) findViewById(R.id.twitter_auth_pincode);
		findViewById(R.id.twitter_auth_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only OK sets a result; leaving any other way gives the default cancelled result.
				setResult(RESULT_OK, new Intent().putExtra("PIN", pin.getText().toString()));
				finish();
			}
		});
	}
}
