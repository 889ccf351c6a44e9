/*
 * Static helpers the storage classes use to move cookie values between the Android WebView cookie
 * store, JSON objects and date strings. Cookies parses and writes the cookie header format through
 * CookieManager. Dates formats and parses the expiry strings kept after "<,>". Jsons converts
 * between cookie maps, JSON objects and their text. Cookies.init must run before setCookie, since
 * setCookie syncs through the CookieSyncManager instance that init creates.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ADGUtils {


    static class Cookies {
        /**
         * Splits a header like "a=1; b=x=y; c" into a→1, b→x=y and c→"". Only the first "="
         * separates key and value, and pairs with an empty key, such as from a trailing ";", are
         * dropped. Null or empty input gives an empty map.
         */
        public static Map cookieToMap(String str) {
            Map map = new HashMap();
            if (str != null) {
                if (str.length() > 0) {
                    for (String pair : str.split(";", -1)) {
                        String[] cp = pair.trim().split("=", 2);
                        if (cp[0].length() > 0) {
                            map.put(cp[0], cp.length > 1 ? cp[1] : "");
                        }
                    }
                }
            }
            return map;
        }

        public static String getCookie(String url) {
            return CookieManager.getInstance().getCookie(url);
        }

        public static void init(Context context) {
            // CookieSyncManager.getInstance needs createInstance to have run first; accepting
            // cookies and dropping expired ones then prepares the store for getCookie and
            // setCookie.
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().removeExpiredCookie();
        }

        public static void setCookie(String url, String key, String val, String expires) {
            // Nothing is set for a null or empty key.
            if (key != null) {
                if (key.length() > 0) {
                    String domain;
                    // The cookie domain is chosen by matching the URL against two fixed host
                    // fragments in order, with a fixed fallback domain for any other URL.
                    if (url.contains("d.adserver.example")) {
                        domain = "d.adserver.example";
                    } else if (url.contains(".partner-ads.example")) {
                        domain = ".partner-ads.example";
                    } else {
                        domain = "api-test.adplatform.example";
                    }
                    // Builds e.g. "k=v; domain=D; path=/;expires=E;". The expires part is left out
                    // for a null or empty expiry, which makes it a session cookie.
                    String cookieString = key + "=" + val + "; domain=" + domain + "; path=/;"
                            + (expires != null && expires.length() > 0 ? "expires=" + expires + ";" : "");
                    CookieManager.getInstance().setCookie(url, cookieString);
                    CookieSyncManager.getInstance().sync();
                }
            }
        }
    }

    static class Dates {
        /**
         * Returns null for 0 days, which formatDate turns into ""; any other value, including a
         * negative one, shifts the current date by that many days.
         */
        public static Date addDates(Integer num) {
            if (num == 0) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, num);
            return calendar.getTime();
        }

        public static String formatDate(Date date) {
            // Uses the same pattern, locale and GMT zone as parseDate, so the strings produced
            // here parse back; the US locale keeps day and month names in English.
            SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            if (date != null) {
                return df.format(date);
            }
            return "";
        }

        public static boolean isPast(String str) {
            return isPast(parseDate(str));
        }

        public static boolean isPast(Date date) {
            Date now = new Date();
            // A null date counts as past, so missing or unparseable expiries are treated as
            // expired.
            return date == null || date.getTime() < now.getTime();
        }

        /**
         * Returns null for null, empty or non-matching text instead of throwing; the parse error
         * is only logged.
         */
        public static Date parseDate(String str) {
            Date date = null;
            SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            if (str != null) {
                if (str.length() > 0) {
                    try {
                        date = df.parse(str);
                    } catch (ParseException e) {
                        ADGLogger.i("ADGDateUtils", "parseDate:ParseException");
                    }
                }
            }
            return date;

        }
    }


    static class Jsons {
        /**
         * The argument is a URL: its WebView cookies are read, split into a map and wrapped as a
         * JSON object with string values.
         */
        public static JSONObject cookie2json(String referrer) {
            Map map = Cookies.cookieToMap(Cookies.getCookie(referrer));
            try {
                return new JSONObject(map);
            } catch (NullPointerException e) {
                ADGLogger.i("ADGJsonUtils", "cookie2Json:JsonParseError");
                return null;
            }
        }

        public static String json2cookie(JSONObject json) {
            return json2str(json);
        }

        public static String json2str(JSONObject json) {
            if (json != null) {
                return json.toString();
            }
            return "{}";
        }

        /**
         * putOpt skips the write when val is null, so an existing key keeps its old value; a null
         * or empty key is ignored.
         */
        public static JSONObject put(JSONObject json, String key, String val) {
            try {
                if (key != null) {
                    if (key.length() > 0) {
                        json.putOpt(key, val);
                    }
                }
            } catch (JSONException e) {
                ADGLogger.i("ADGJsonUtils", "put:JsonPutError");
            }
            return json;
        }

        /**
         * Returns null rather than throwing for null or malformed text; save and sync check for
         * null before using the result.
         */
        public static JSONObject str2json(String json_str) {
            try {
                if (json_str == null) {
                    throw new JSONException("String is null");
                }
                return new JSONObject(json_str);
            } catch (JSONException e) {
                ADGLogger.i("ADGJsonUtils", "str2Json:JsonParseError");
                return null;
            }
        }
    }
}
