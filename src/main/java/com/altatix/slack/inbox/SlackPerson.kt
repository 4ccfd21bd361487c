package com.altatix.slack.inbox

import com.altatix.slack.api.SlackJson
import tools.jackson.databind.JsonNode
import java.net.URI

/** Who sent a message, shown the way Slack shows it: a display name and a profile picture. */
data class SlackPerson(val name: String?, val avatarUrl: String? = null) {

    companion object {

        private val IMAGE_HOSTS = setOf("avatars.slack-edge.com", "ca.slack-edge.com", "a.slack-edge.com")

        /** Name: display name, then real name, then handle. Picture: the first Slack-hosted image field. */
        fun from(user: JsonNode): SlackPerson {
            val profile = user.get("profile")
            val name = SlackJson.text(profile, "display_name")
                ?: SlackJson.text(profile, "real_name")
                ?: SlackJson.text(user, "name")
            // Smaller sizes are tried first and image_192 last; a field that is not a Slack-hosted
            // https URL is skipped in favour of the next one.
            val avatar = listOf("image_72", "image_48", "image_32", "image_24", "image_192")
                .firstNotNullOfOrNull { size -> SlackJson.text(profile, size)?.takeIf(::slackImage) }
            return SlackPerson(name, avatar)
        }

        /**
         * Reject anything that is not an https picture on a Slack image host.
         *
         * The host is parsed for real instead of prefix-matched:
         * "https://avatars.slack-edge.com.evil.example/x" starts with an allowed string but
         * its host is not.
         */
        private fun slackImage(url: String): Boolean {
            val uri = try {
                URI.create(url)
            } catch (_: IllegalArgumentException) {
                return false
            }
            // The authority must match a host exactly, so a URL with a port or user info is
            // rejected as well.
            return uri.scheme == "https" && uri.rawAuthority in IMAGE_HOSTS
        }
    }
}
