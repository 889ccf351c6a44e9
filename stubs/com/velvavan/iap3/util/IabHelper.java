/*
 * Stand-in for the store's in-app billing helper (the billing service is not to be had here).
 * It keeps the store's side in memory: the purchases on record and the prices it lists, none of
 * either at first. It answers unpaid: a purchase comes back not paid unless a test's own call
 * (payNextPurchase) says otherwise, and a paid one is put on record. Answers arrive on the main
 * thread, as the store's would.
 */
package com.velvavan.iap3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(boolean success);
    }

    public interface QueryInventoryFinishedListener {
        /** purchases: times each SKU was bought; prices: the SKUs the store lists, with their price. */
        void onQueryInventoryFinished(boolean success, Map<String, Integer> purchases, Map<String, String> prices);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean paid, String sku);
    }

    private static final Map<String, Integer> purchases = new HashMap<String, Integer>();
    private static final Map<String, String> prices = new HashMap<String, String>();
    private static boolean payNext = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context) {
    }

    /** For tests only: the store answers the next purchase as paid. */
    public static void payNextPurchase() {
        payNext = true;
    }

    /** For tests only: the store has count purchases of sku on record. */
    public static void recordPurchases(String sku, int count) {
        purchases.put(sku, count);
    }

    /** For tests only: a store with nothing on record. */
    public static void clearStore() {
        purchases.clear();
        prices.clear();
        payNext = false;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(true);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Map<String, Integer> owned = new HashMap<String, Integer>(purchases);
        final Map<String, String> listed = new HashMap<String, String>(prices);
        handler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(true, owned, listed);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener) {
        final boolean paid = payNext;
        payNext = false;
        if (paid) {
            Integer n = purchases.get(sku);
            purchases.put(sku, n == null ? 1 : n + 1);
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(paid, sku);
            }
        });
    }

    /** The store's purchase screen would answer here; this stand-in answers without one. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
