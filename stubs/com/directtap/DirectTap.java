/*
 * Stand-in for the DirectTap ad SDK, which is not to be had here: Starter records that the SDK was
 * started, Banner builds a plain placeholder banner, FullScreen shows a plain panel over the
 * window that a tap closes. No network.
 */
package com.directtap;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DirectTap {

    static String appCode = null;

    public static class Starter {
        private final String code;

        public Starter(Activity activity, String code) {
            this.code = code;
        }

        public void start() {
            appCode = code;
        }
    }

    public static class Banner {
        private final Activity activity;

        public Banner(Activity activity) {
            this.activity = activity;
        }

        public DirectTapBanner build() {
            return new DirectTapBanner(activity);
        }
    }

    public static class FullScreen {
        private final Activity activity;

        public FullScreen(Activity activity) {
            this.activity = activity;
        }

        public void show() {
            final DirectTapBanner panel = new DirectTapBanner(activity);
            panel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((ViewGroup) panel.getParent()).removeView(panel);
                }
            });
            activity.addContentView(panel, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
