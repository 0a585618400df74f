package com.fennelix.tahsin.quran.mp3;

/**
 * A request for the cache service made while it is not bound; the screens keep none yet.
 */
final class CacheRequest {
}
