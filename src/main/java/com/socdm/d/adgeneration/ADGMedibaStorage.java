/*
 * Stores the shared cookie JSON on external storage in an encrypted form through the KSL library.
 * A write first lets the base class write the plain text file, then takes the lock file again. It
 * then streams the plain file into a ".ksf" file opened through ksl(), and finally deletes both
 * the lock and the plain file. A read skips the plain file and decrypts the ".ksf" file directly,
 * returning "{}" when the lock cannot be taken or decryption fails. Both paths use the same lock
 * file as the base class.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.mediba.jp.KSL;
import com.mediba.jp.KSLException;
import com.mediba.jp.KSLInputStream;
import com.mediba.jp.KSLOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class ADGMedibaStorage extends ADGStorage {
    /**
     * Needed only by ksl(). It is assigned after super() returns, so the overrides the base
     * constructor calls (putDefaults, getDirectory) must not use it.
     */
    private Context context;

    public ADGMedibaStorage(Context c, boolean permission) {
        super(permission);
        context = c;
    }

    /**
     * The encrypted copy sits next to the plain file: ".../mediba.txt" becomes
     * ".../mediba.txt.ksf".
     */
    private static String toEncryptedPath(String filePath) {
        return filePath + ".ksf";
    }

    /**
     * Returns true when nothing exists at the path, so a missing file counts as deleted; otherwise
     * it reports File.delete's result, which callers here ignore.
     */
    private static boolean deleteFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            return f.delete();
        }
        return true;
    }

    @Override
    final void putDefaults() {
        defaults.put("MNS_u", 0);
        defaults.put("MNS_o", 0);
        defaults.put("kl_segs", 1);
        defaults.put("mns_at", 30);
        defaults.put("mns_at_q", 2);
        defaults.put("mns_at_o", 30);
        defaults.put("fq", 0);
    }

    @Override
    final void writeSdcard(String data) {
        // The base write takes and releases the lock itself, so the plain file is complete before
        // the lock is requested again below.
        super.writeSdcard(data);
        if (!acquireLock()) {
            try {
                String filepath_encrypted = ADGMedibaStorage.toEncryptedPath(getFilePath());
                FileInputStream in;
                try {
                    in = new FileInputStream(getFilePath());
                } catch (FileNotFoundException e) {
                    Log.i("ADGStorage", "encode:FileNotFoundException");
                    // Returning here still runs the outer finally, which removes the lock and the
                    // plain file.
                    return;
                }
                KSLOutputStream kslo = this.ksl().openFile(filepath_encrypted,
                        4, 0);
                try {
                    int len;
                    int maxbuffer = 1024;
                    byte[] buffer = new byte[maxbuffer];
                    // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the
                    // loop.
                    while ((len = in.read(buffer)) > 0) {
                        kslo.write(buffer, 0, len);
                    }
                    kslo.close();
                    in.close();
                } catch (IOException e) {
                    Log.i("ADGStorage", "encode:IOException");
                    return;
                }
            } catch (KSLException e) {
                Log.i("ADGStorage", "writeSDcard:KSLException " + e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                Log.i("ADGStorage", "writeSDcard:KSLException " + e.getMessage());
            } catch (ExceptionInInitializerError e) {
                Log.i("ADGStorage", "writeSDcard:KSLException " + e.getMessage());
            } catch (Exception e) {
                Log.i("ADGStorage",
                        "writeSDcard:UnexpectedException " + e.getClass() + ":" + e.getMessage());
            } finally {
                // Runs on every exit from the try, so the lock is released and the plain text file
                // is removed whether encryption succeeded or not.
                deleteFile(this.getLockPath());
                deleteFile(this.getFilePath());
            }
        }
    }

    @Override
    final String getDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/com.mediba.directory";
    }

    @Override
    final String getFilePath() {
        return getDirectory() + "/mediba.txt";
    }

    @Override
    final String getLockPath() {
        return getDirectory() + "/lock_mediba.tmp";
    }

    @Override
    final String readSdcard() {
        String filepath_decrypted;
        // Stays "{}" when the lock cannot be taken or decryption fails, matching the base class's
        // empty result.
        String str = "{}";
        filepath_decrypted = ADGMedibaStorage.toEncryptedPath(getFilePath());
        if (!acquireLock()) {
            if (!filepath_decrypted.endsWith(".ksf")) {
                str = null;
            } else {
                try {
                    KSLInputStream input = ksl().openFileReadOnly(
                            filepath_decrypted);
                    // Returning from inside the try still runs the finally below, so the lock is
                    // released after a successful read too.
                    return readStream(new InputStreamReader(input));
                } catch (KSLException e) {
                    Log.i("ADGStorage", "readSDcard:KSLException " + e.getMessage());
                    // Only for error code 5 is the ".ksf" file deleted, so the next read no longer
                    // opens it; other codes leave it in place.
                    if (e.getErrorCode() == 5) {
                        ADGMedibaStorage.deleteFile(ADGMedibaStorage.toEncryptedPath(getFilePath()));
                    }
                } catch (UnsatisfiedLinkError e) {
                    Log.i("ADGStorage", "readSDcard:KSLException " + e.getMessage());
                } catch (ExceptionInInitializerError e) {
                    Log.i("ADGStorage", "readSDcard:KSLException " + e.getMessage());
                } catch (Exception e) {
                    Log.i("ADGStorage",
                            "readSDcard:UnexpectedException " + e.getClass() + ":" + e.getMessage());
                } finally {
                    deleteFile(getLockPath());
                }
            }
        }
        return str;
    }

    public KSL ksl() {
        // Each call asks KSL.get for the instance tied to the stored context.
        return KSL.get(this.context);
    }
}
