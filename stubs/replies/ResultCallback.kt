// Stand-in for the UI engine's reply to a platform-channel call: the callback that a handler
// answers through, and the engine's reply that records the answer.
package replies

import channel.MethodResult

interface ResultCallback : MethodResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

class Reply : ResultCallback {
    var answer: String? = null
        private set

    override fun success(result: Any?) {
        answer = "success $result"
    }

    override fun error(code: String, message: String?, details: Any?) {
        answer = "error $code: $message"
    }

    override fun notImplemented() {
        answer = "notImplemented"
    }

    override fun toString() = answer ?: "no reply"
}
