package com.altatix.client.response.slack

/** The connection, its settings and the last saved inbox, as the client app shows them. */
data class SlackStatusResponse(
    val connected: Boolean,
    val team: String?,
    val teamUrl: String?,
    val user: String?,
    val userId: String?,
    val tokenHint: String?,
    val scopes: List<String>,
    val missingScopes: List<String>,
    val manifest: String,
    val settings: SlackSettingsResponse,
    val connectionId: String?,
    val inbox: SlackInboxResponse?,
)
