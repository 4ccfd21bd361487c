/*
 * Splits Slack state across two files in one folder: credentials and settings are read and saved
 * independently, and remove deletes both.
 */
package com.altatix.slack.store

import java.nio.file.Path

class SlackStore(folder: Path) {

    private val connection = OwnerOnlyFile(folder.resolve("slack-credentials.json"), StoredSlack::class.java)

    private val settings = OwnerOnlyFile(folder.resolve("slack.json"), SlackSettings::class.java)

    /**
     * A saved connection with a blank token counts as no connection.
     */
    fun connection(): StoredSlack? = connection.read()?.takeIf { it.token.isNotBlank() }

    fun saveConnection(value: StoredSlack) = connection.write(value)

    fun settings(): SlackSettings = settings.read() ?: SlackSettings()

    fun saveSettings(value: SlackSettings) = settings.write(value)

    fun remove() {
        connection.delete()
        settings.delete()
    }
}
