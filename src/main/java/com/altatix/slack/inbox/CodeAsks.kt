package com.altatix.slack.inbox

import com.altatix.client.response.slack.SlackPullResponse

/** Cheap, zero-LLM signals of a pasted [trace], GitHub [pulls], and source [paths]. */
internal object CodeAsks {
    /**
     * The host only has to contain "github", so enterprise hosts match too. Groups are host,
     * owner, repo and number.
     */
    private val PULL = Regex("""https?://([\w.-]*github[\w.-]*)/([\w.-]+)/([\w.-]+)/pull/(\d+)""")

    // A stack frame: `at Foo(File.kt:12)`, `at pkg.Foo(Main.java:3)`
    private val FRAME = Regex(
        """^\s*at\s+[\w$.<>/\[\] ]+\(?[^()\s]*:\d+(?::\d+)?\)?\s*$""",
        RegexOption.MULTILINE,
    )
    /**
     * Only the panic and goroutine headers are anchored to a line start. The other two headers
     * match anywhere in the text.
     */
    private val HEADER =
        Regex("""Traceback \(most recent call last\)|^panic: |^goroutine \d+ \[|Exception in thread """",
            RegexOption.MULTILINE)

    // A relative source path: it needs at least one directory and a source extension
    private val PATH =
        Regex(
            """(?<![\w/:.@-])((?:[\w.-]+/)+[\w.-]+\.(?:kt|kts|java|scala|groovy|ts|tsx|js|jsx|mjs|cjs|py|go|rs|rb|php|cs|swift|c|h|cc|cpp|hpp|vue|svelte|sql|tf|ya?ml|toml|gradle|json|md|sh))(?::\d+)?(?![\w/])""",
        )
    /**
     * URLs are blanked to a space before path matching, so paths inside links are skipped and the
     * words around them stay apart.
     */
    private val URL = Regex("""https?://\S+""")

    fun pulls(text: String): List<SlackPullResponse> = PULL
        .findAll(text)
        .map(MatchResult::destructured)
        .map { (host, owner, repo, number) ->
            SlackPullResponse(owner, repo, number.toInt(), "https://$host/$owner/$repo/pull/$number")
        }
        .distinctBy { it.url }
        .toList()

    /** True for a Python/panic/goroutine/Java thread header or two or more stack frames. */
    fun trace(text: String): Boolean = HEADER.containsMatchIn(text) || FRAME.findAll(text).take(2).count() == 2

    /** Distinct repo-relative source paths a message points at, outside URLs. */
    fun paths(text: String): List<String> = PATH
        .findAll(text.replace(URL, " "))
        .map { it.groupValues[1] }
        .distinct()
        .toList()
}
