package com.altatix.cache

import com.github.benmanes.caffeine.cache.AsyncCache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.Ticker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future

/**
 * A size-bounded cache whose entries expire after access. Concurrent gets of one key share one
 * [get] ask, run in [scope]; a failed ask is not kept, and its exception reaches every caller.
 * [ticker], when given, reads the time in nanoseconds.
 */
class MemoryCache<K : Any, V : Any>(
    private val scope: CoroutineScope,
    policy: MemoryPolicy,
    ticker: (() -> Long)? = null,
) {
    private val cache: AsyncCache<K, V> =
        Caffeine
            .newBuilder()
            .maximumSize(policy.maxSize)
            .expireAfterAccess(policy.expireAfterAccess)
            .apply { if (ticker != null) ticker(Ticker { ticker() }) }
            .buildAsync()

    suspend fun get(
        key: K,
        ask: suspend () -> V,
    ): V = cache.get(key) { _, _ -> scope.future { ask() } }.await()

    fun invalidate(key: K) = cache.synchronous().invalidate(key)

    fun invalidateAll() = cache.synchronous().invalidateAll()

    /** The value cached for [key] right now, without waiting for an ask still running. */
    fun peek(key: K): V? = cache.getIfPresent(key)?.takeIf { it.isDone && !it.isCompletedExceptionally }?.join()
}
