package se.caltetec.pyramidphoneedition;

import android.content.Context;

import java.io.File;

/**
 * Removes the files kept in files/download: downloaded copies and the sign-in config.
 */
public class CacheManager {
    public void deleteDownloadedFiles(Context context) {
        File[] files = new File(context.getFilesDir(), "download").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
