package com.altatix.slack.store

import com.altatix.client.response.slack.SlackChannelResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

class SlackStoreTest {
    @Test
    fun `a saved connection and settings read back, owner-only, until removed`(
        @TempDir folder: Path,
    ) {
        val store = SlackStore(folder)
        val connection = StoredSlack("xoxp-1-abcd", "U1", "ann", "T1", "Acme", "https://acme.slack.com/", listOf("im:read"), "id-1")
        val settings = SlackSettings(listOf(SlackChannelResponse("C1", "eng", isPrivate = true)), listOf("deploy"), 42L)

        store.saveConnection(connection)
        store.saveSettings(settings)

        assertEquals(connection, SlackStore(folder).connection())
        assertEquals(settings, SlackStore(folder).settings())
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(folder.resolve("slack-credentials.json"))))
        store.remove()
        assertNull(store.connection())
        assertEquals(SlackSettings(), store.settings())
    }
}
