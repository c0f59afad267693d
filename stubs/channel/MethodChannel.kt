// Stand-in for the UI engine's platform channel, which no registry serves: a method call with its
// arguments, the handler that serves it, the result it answers through, and the smallest registry
// by which the app hands its handler to the engine and the engine invokes a method by name.
package channel

import replies.Reply

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

interface MethodResult

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

object MethodChannel {
    private val handlers = HashMap<String, MethodCallHandler>()

    fun setMethodCallHandler(name: String, handler: MethodCallHandler) {
        handlers[name] = handler
    }

    /** The engine's side: calls [method] on the handler registered under [name] and answers its reply. */
    fun invokeMethod(name: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        handlers.getValue(name).onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}
