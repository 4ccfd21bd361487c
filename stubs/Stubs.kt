// Starts the stand-ins of stubs/ on loopback for a manual run, and prints their addresses.
package stubs

fun main() {
    val slack = SlackStub(port = System.getenv("SLACK_STUB_PORT")?.toInt() ?: 8790)
    val model = ChatModelStub(System.getenv("MODEL_STUB_PORT")?.toInt() ?: 8791)
    println("Slack Web API stand-in: ${slack.url}")
    println("Chat model stand-in: ${model.url}")
}
