/*
 * Stand-in for the store's in-app billing helper (the billing service is not to be had here).
 * It answers unpaid: it owns nothing and lists no prices.
 */
package com.velvavan.iap3.util;

public class IabHelper {
}
