/*
 * Keeps one JSON value of a given type in a single file: read yields null when the file is absent
 * or fails to parse, and write fills a sibling .tmp file and moves it over the target, so readers
 * see the old or the new content, never half of it.
 */
package com.altatix.slack.store

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

class OwnerOnlyFile<T : Any>(
    private val file: Path,
    private val type: Class<T>,
) {

    fun read(): T? =
        try {
            if (Files.isRegularFile(file)) Json.mapper.readValue(Files.readString(file), type) else null
        } catch (error: Exception) {
            System.err.println("Ignoring ${file.fileName}: it could not be read (${error::class.simpleName}).")
            null
        }

    fun write(value: T) {
        Files.createDirectories(file.toAbsolutePath().parent)
        val temp = file.resolveSibling("${file.fileName}.tmp")
        // createFile fails if the temp already exists, so a leftover from an interrupted write is
        // cleared first.
        Files.deleteIfExists(temp)
        // Owner-only permissions where the file system supports POSIX attributes.
        runCatching {
            Files.createFile(temp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        }
            .getOrElse { Files.createFile(temp) }
        Files.writeString(temp, Json.write(value))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun delete() {
        Files.deleteIfExists(file)
    }
}
