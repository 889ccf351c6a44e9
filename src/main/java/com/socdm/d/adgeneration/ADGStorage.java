/*
 * Keeps selected WebView cookie values in a JSON file on external storage. save reads the stored
 * JSON, merges in cookies from CookieManager for the keys listed in defaults, and writes it back.
 * sync pushes the stored values back into the cookie store for a URL. Every file access first
 * takes a lock file through acquireLock and removes it in a finally block, and everything is
 * skipped when permission is false. Subclasses supply the paths and the defaults map, which serves
 * both as the list of managed keys and as their lifetimes in days.
 */
package com.socdm.d.adgeneration;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

abstract class ADGStorage {
    private boolean permission = false;
    /**
     * Latches to false the first time the lock file is found unusable, and nothing here sets it
     * back. From then on reads return "{}" and writes do nothing for the life of this object.
     */
    private boolean sdcardUsable = true;
    /**
     * Maps each key to an Integer lifetime in days, filled by putDefaults; only these keys are
     * ever saved or synced.
     */
    Map defaults = new HashMap();

    abstract void putDefaults();

    abstract String getDirectory();

    abstract String getFilePath();

    abstract String getLockPath();

    /**
     * The abstract getDirectory and putDefaults run here, before any subclass constructor body, so
     * overrides must not depend on subclass fields.
     */
    public ADGStorage(boolean permission) {
        this.permission = permission;
        File directory = new File(getDirectory());
        if (!directory.exists()) {
            directory.mkdirs();
        }
        putDefaults();
    }

    /**
     * Lines are concatenated without separators, so "a\nb" yields "ab". An IOException keeps
     * whatever was read so far, and the reader is closed in every case.
     */
    static String readStream(InputStreamReader isreader) {
        BufferedReader reader = new BufferedReader(isreader);
        StringBuilder stringBuilder = new StringBuilder();
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            ADGLogger.i("ADGStorage", "isToStr:IOException");
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                ADGLogger.i("ADGStorage", "isToStr:IOException");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Values are stored as value<,>expiry: "abc<,>EXP" yields "EXP", while "abc", null or "" yield
     * "". Only the first separator splits, so any later "<,>" stays in the expiry.
     */
    private static String extractExpires(String value) {
        String expires = "";
        if (value != null) {
            if (value.length() > 0) {
                if (value.contains("<,>")) {
                    expires = value.split("<,>", 2)[1];
                }
            }
        }
        return expires;
    }

    private void deleteLock() {
        File f = new File(getLockPath());
        if (f.exists()) {
            f.delete();
        }
    }

    void writeSdcard(String data) {
        File f = new File(getLockPath());
        String state = Environment.getExternalStorageState();
        if (sdcardUsable) {
            // The usability check only runs when a lock file already exists. In that case the card
            // counts as unusable unless the lock is writable and the storage state is "mounted".
            if (f.exists() && (!(f.canWrite() && state.equals("mounted")))) {
                sdcardUsable = false;
                ADGLogger.i("ADGStorage", "canWrite:Cannot access SDcard");
            }
        }
        // acquireLock returns false on success, so this branch runs only while the lock is held,
        // and the finally below releases it.
        if (sdcardUsable && !acquireLock()) {
            File file = new File(this.getFilePath());
            file.getParentFile().mkdir();
            try {
                // false means truncate, so each write replaces the whole file with data.
                FileOutputStream fos = new FileOutputStream(file, false);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                PrintWriter pw = new PrintWriter(osw);
                pw.write(data);
                pw.close();
                osw.close();
                fos.close();
            } catch (FileNotFoundException e) {
                ADGLogger.i("ADGStorage", "writeSDcard:FileNotFoundException");
            } catch (UnsupportedEncodingException e) {
                ADGLogger.i("ADGStorage", "writeSDcard:UnsupportedEncodingException");
            } catch (IOException e) {
                ADGLogger.i("ADGStorage", "writeSDcard:IOException");
            } finally {
                deleteLock();
            }
        }
    }

    String readSdcard() {
        // Returned unchanged when storage is unusable, the lock cannot be taken or the file is
        // missing, so those cases yield an empty JSON object.
        String str = "{}";
        File file = new File(getLockPath());
        String state = Environment.getExternalStorageState();
        if (sdcardUsable) {
            if (file.exists() && (!(file.canRead() && state.equals("mounted")))) {
                sdcardUsable = false;
                ADGLogger.i("ADGStorage", "canRead:Cannot access SDcard");
            }
        }
        if (sdcardUsable && !acquireLock()) {
            try {
                FileInputStream fis = new FileInputStream(this.getFilePath());
                InputStreamReader is = new InputStreamReader(fis, "UTF8");
                str = readStream(is);
                is.close();
                fis.close();
            } catch (FileNotFoundException e) {
                ADGLogger.i("ADGStorage", "readSDcard:FileNotFoundException");
            } catch (UnsupportedEncodingException e) {
                ADGLogger.i("ADGStorage", "readSDcard:UnsupportedEncodingException");
            } catch (IOException e) {
                ADGLogger.i("ADGStorage", "readSDcard:IOException");
            } finally {
                deleteLock();
            }
        }
        return str;
    }

    // Returns false once the lock file has been created, true if it could not be.
    final boolean acquireLock() {
        // With the counter starting at 5, the loop makes up to seven createNewFile attempts with
        // six 100 ms sleeps, about 0.6 s in all, before giving up with true.
        int i = 5;
        File lock = new File(getLockPath());
        try {
            while (!lock.createNewFile()) {
                if (i < 0) {
                    return true;
                }
                // A lock file older than 600000 ms (ten minutes) is treated as stale and deleted,
                // so the next attempt can create it.
                if (lock.lastModified() < Calendar.getInstance().getTime().getTime() - 600000) {
                    lock.delete();
                }
                Thread.sleep(100);
                i--;
            }
            return false;
        } catch (Exception e) {
        }
        return true;
    }

    public boolean getPermission() {
        return this.permission;
    }

    public String read() {
        if (this.permission) {
            return readSdcard();
        }
        return "{}";
    }

    /**
     * The argument is used as the URL whose WebView cookies are read. For each managed key present
     * there, an unexpired stored value is kept, and an expired or missing one is replaced by the
     * cookie value plus a fresh expiry. Example: mns_at (30 days) becomes
     * value<,>date-30-days-ahead. MNS_u (0 days) gets no suffix, so its expiry always parses as
     * missing and it is refreshed on every save.
     */
    public void save(String cookie) {
        if (this.permission) {
            JSONObject newJCookie = ADGUtils.Jsons.cookie2json(cookie);
            // If the stored text does not parse, nothing is merged and "{}" is written back,
            // replacing the file.
            JSONObject storageJCookie = ADGUtils.Jsons.str2json(readSdcard());
            if (storageJCookie != null) {
                for (Map.Entry entry : (Set<Map.Entry>) this.defaults.entrySet()) {
                    if (newJCookie.has((String) entry.getKey())) {
                        String currentValue = storageJCookie.optString((String) entry.getKey());
                        // isPast treats an empty or unparseable expiry as past, so values without
                        // an expiry are overwritten.
                        if (ADGUtils.Dates.isPast(extractExpires(currentValue))) {
                            Integer days = (Integer) entry.getValue();
                            currentValue = newJCookie.optString((String) entry.getKey()) + (days.intValue() != 0 ? "<,>" + ADGUtils.Dates.formatDate(ADGUtils.Dates.addDates(days)) : "");
                        }
                        ADGUtils.Jsons.put(storageJCookie, (String) entry.getKey(), currentValue);
                    }
                }
            }
            writeSdcard(ADGUtils.Jsons.json2cookie(storageJCookie));
        }
    }

    /**
     * Copies every non-null stored key back into the cookie store for url, splitting
     * value<,>expiry into the cookie value and its expires attribute. For example, "abc<,>EXP"
     * sets abc with expires=EXP, while "abc" sets a session cookie.
     */
    public void sync(String url) {
        if (this.permission) {
            JSONObject storageJCookie = ADGUtils.Jsons.str2json(readSdcard());
            if (storageJCookie != null) {
                Iterator it = this.defaults.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    if (!storageJCookie.isNull((String) entry.getKey())) {
                        String value = storageJCookie.optString((String) entry.getKey());
                        String valueOnly = value;
                        if (value != null) {
                            if (value.length() > 0) {
                                if (value.contains("<,>")) {
                                    valueOnly = value.split("<,>", 2)[0];
                                }
                            }
                        }
                        ADGUtils.Cookies.setCookie(url, (String) entry.getKey(), valueOnly, extractExpires(value));
                    }
                }
            }
        }
    }
}
