/*
 * Stand-in for the Facebook SDK's session (sign-in is not to be had here): signing in for read
 * succeeds at once on the device. The callback arrives on the UI thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }

    private SessionState state = SessionState.CREATED;

    public Session(Context context) {
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    /**
     * The real SDK signs in through OPENING, asking for the permissions. Here they are ignored and
     * the state is OPENED at once.
     */
    public void openForRead(final OpenRequest request) {
        state = SessionState.OPENED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (null != request.callback) request.callback.call(Session.this, state, null);
            }
        });
    }
}
