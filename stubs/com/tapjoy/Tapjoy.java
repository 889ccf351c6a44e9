/*
 * Stand-in for the Tapjoy offer-wall SDK, which is not to be had here: the offer wall is a plain
 * full-screen panel over the activity saying that no offers are available, which a tap closes.
 * No network; it lists no offers, so nothing is ever earned.
 */
package com.tapjoy;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Tapjoy {

    private static Activity activity;

    public static void setActivity(Activity a) {
        activity = a;
    }

    public static void showOffers() {
        final TextView panel = new TextView(activity);
        panel.setText("No offers are available.");
        panel.setGravity(Gravity.CENTER);
        panel.setTextColor(Color.WHITE);
        panel.setBackgroundColor(Color.rgb(20, 70, 40));
        panel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ViewGroup) panel.getParent()).removeView(panel);
            }
        });
        activity.addContentView(panel, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
