/*
 * Stand-in for the DirectTap ad SDK, which is not to be had here: Starter records that the SDK was
 * started, Banner builds a plain placeholder banner. No network.
 */
package com.directtap;

import android.app.Activity;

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
}
