package com.calmetra.wmc.cloudstorage;

/**
 * Class responsible for providing the proper CloudStorage implementations.
 */
public class CloudStorageManager
{

    /**
     * Created lazily once and always a DropboxCloudStorage; volatile keeps the double-checked lock
     * from exposing a half built object.
     */
    private static volatile CloudStorage instance = null;

    /**
     * @return Instance for CloudStorage.
     */
    public static CloudStorage getInstance()
    {
        if (instance == null) {
            synchronized (CloudStorageManager.class) {
                if (instance == null) {
                    instance = new DropboxCloudStorage();
                }
            }
        }
        return instance;
    }
}
