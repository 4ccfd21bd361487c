package com.altatix.cache

import java.util.concurrent.ConcurrentHashMap

/** The back end's memory caches, by name. */
class CacheRegistry {
    private val caches = ConcurrentHashMap<String, MemoryCache<*, *>>()

    fun register(
        name: String,
        cache: MemoryCache<*, *>,
    ) {
        caches[name] = cache
    }
}
