/*
 * The single callback through which AudioCacheMap reports an item's new status, called without the
 * map's lock held.
 */
package clar.amharicquran.luna;

/**
 * Told each time the status of a cache item changes.
 */
public interface AudioCacheStatusListener
{
   void onStatusChanged(String key, CacheItem.CacheState status);
}
