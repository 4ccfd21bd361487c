package com.altatix.cache

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Snapshots on disk under [folder], one folder an owner. Keys may hold slashes and JSON text, so
 * file names are their SHA-256 digests.
 */
class DiskSpace(private val folder: Path) {
    fun put(
        owner: String,
        key: String,
        bytes: ByteArray,
    ) {
        val file = file(owner, key)
        Files.createDirectories(file.parent)
        Files.write(file, bytes)
    }

    /** The snapshot saved for [owner] under [key], or null when there is none. */
    fun get(
        owner: String,
        key: String,
    ): ByteArray? = file(owner, key).takeIf(Files::isRegularFile)?.let(Files::readAllBytes)

    fun clearAll() {
        if (!Files.exists(folder)) return
        Files.walk(folder).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }

    private fun file(
        owner: String,
        key: String,
    ): Path = folder.resolve(digest(owner)).resolve(digest(key))

    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
