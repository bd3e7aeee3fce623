package de.teldatix.android.eyeguidecf.guide2015.data;

import de.teldatix.android.eyeguidecf.StorageManager;

/**
 * The temporary cache in the app's temp folder (export zips and other scratch files). Its files
 * belong to the installed content, so reset empties the folder when new content is installed;
 * getTempDir creates it again on the next use.
 */
public final class CTempCacheDatabase {
    private static CTempCacheDatabase instance;

    /**
     * Created on first use; later calls return the same instance.
     */
    public static CTempCacheDatabase getInstance() {
        if (instance == null) {
            instance = new CTempCacheDatabase();
        }
        return instance;
    }

    public void reset() {
        StorageManager.INSTANCE.clearDirectory(StorageManager.INSTANCE.getTempDir(), true);
    }
}
