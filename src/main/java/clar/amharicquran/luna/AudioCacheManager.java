/*
 * Read-only view of the cache for one key: its download progress and its cache status.
 */
package clar.amharicquran.luna;

/**
 * What a client can ask of the audio cache for one key, the file URL.
 */
public interface AudioCacheManager
{
   int getProgress(String key);

   CacheItem.CacheState getStatus(String key);
}
