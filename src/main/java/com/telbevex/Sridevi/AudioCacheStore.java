package com.telbevex.Sridevi;

/**
 * The audio cache: one entry per item URI (called filename here). A URI the cache does not hold
 * reads as CacheItem.empty(), status NONE, no file and an empty path.
 */
public interface AudioCacheStore {
    CacheItem getCacheItem(String filename);
    String getCacheDirectory();
    void setCacheListener(AudioCacheListener cacheListener);
    /** Stores the playback resume position. */
    void setItemProgress(String filename, int progress);
    void setItemProgressStatus(String filename, int progress, CacheItem.Status status);
    void setItemStatus(String filename, CacheItem.Status status);
    void setItemPath(String filename, String filepath);
    void setItemDownloaded(String filename, boolean downloaded);
    boolean containsItem(String filename);
    /** True when the cache holds the item and has marked it downloaded; the disk is not checked. */
    boolean hasFile(String filename);
    CacheItem.Status getItemStatus(String filename);
    String getItemPath(String filename);
    String getItemName(String filename);
    /** The file a download of this URI is written to, inside the cache directory. */
    String createFilePath(String filename);
}
