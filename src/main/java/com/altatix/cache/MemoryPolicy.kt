package com.altatix.cache

import java.time.Duration

/** How many entries a [MemoryCache] keeps, and how long one lives after it was last read. */
data class MemoryPolicy(
    val maxSize: Long,
    val expireAfterAccess: Duration,
)
