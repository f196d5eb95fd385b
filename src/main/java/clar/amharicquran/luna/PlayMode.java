/*
 * A two-valued choice between streaming a track and downloading it first.
 */
package clar.amharicquran.luna;

/**
 * How the episode screen plays a track that is not in the cache: streamed from its URL, or
 * downloaded first.
 */
public enum PlayMode
{
   STREAM,
   DOWNLOAD
}
