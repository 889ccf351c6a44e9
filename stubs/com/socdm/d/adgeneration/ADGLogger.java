/* Stand-in for the ad network SDK's logger (not shipped with this app): writes to the Android log. */
package com.socdm.d.adgeneration;

import android.util.Log;

public class ADGLogger {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
