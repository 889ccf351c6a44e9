/*
 * Second plain-text storage with its own directory, data file, lock file and two tracked cookie
 * keys. It adds no behavior of its own, so reads and writes go straight through the ADGStorage
 * file and lock logic.
 */
package com.socdm.d.adgeneration;

import android.os.Environment;

public class ADGSOStorage extends ADGStorage {
    public ADGSOStorage(boolean permission) {
        super(permission);
    }

    @Override
    final void putDefaults() {
        // Both keys use 0 days, so save stores their values with no expiry suffix.
        defaults.put("SOC", 0);
        defaults.put("mns_at_q_ssp", 0);
    }

    @Override
    final String getDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/com.socdm.d.directory";
    }

    @Override
    final String getFilePath() {
        return getDirectory() + "/adgeneration.txt";
    }

    @Override
    final String getLockPath() {
        return getDirectory() + "/lock_so.tmp";
    }
}
