/*
 * Builds the YAML text of a Slack app manifest whose user-token scopes are exactly the keys of
 * SCOPES, in the order they are listed.
 */
package com.altatix.slack

/**
 * The Slack app manifest and the user scopes it asks for.
 *
 * [MANIFEST] is generated from [SCOPES].
 */
object SlackManifest {
    /**
     * linkedMapOf keeps insertion order, so the manifest lists scopes in the order written here;
     * the values are readable reasons and are not written into the manifest.
     */
    val SCOPES: Map<String, String> =
        linkedMapOf(
            "search:read" to "mentions, threads you wrote in, keywords",
            "im:history" to "your DMs",
            "im:read" to "which DMs you have",
            "mpim:history" to "your group DMs",
            "mpim:read" to "which group DMs you have",
            "channels:history" to "watched public channels and their threads",
            "channels:read" to "the public channels to pick from",
            "groups:history" to "watched private channels and their threads",
            "groups:read" to "the private channels to pick from",
            "emoji:read" to "custom workspace emoji",
            "users:read" to "people's names",
            "usergroups:read" to "mentions of your user groups",
        )

    val MANIFEST =
        buildString {
            appendLine("display_information:")
            appendLine("  name: wtfcode")
            appendLine("  description: Reads what needs you, for the explainer app on your own machine. Posts nothing.")
            appendLine("oauth_config:")
            appendLine("  scopes:")
            appendLine("    user:")
            // Each scope key becomes one list item under oauth_config.scopes.user, indented six
            // spaces so YAML nests it beneath user:.
            SCOPES.keys.forEach { appendLine("      - $it") }
            // YAML indentation is significant, and settings returns to column zero as a top-level
            // key.
            appendLine("settings:")
            appendLine("  org_deploy_enabled: false")
            appendLine("  socket_mode_enabled: false")
            appendLine("  token_rotation_enabled: false")
        }
}
