// Stand-in for the uni-app x runtime's bridge: keeps each module's function, and lets the host
// (a page script, here the example or a test) call one by module name, method id and arguments.
package io.dcloud.uts

object UTSBridge {
    private val modules = HashMap<String, (Number, Array<Any?>) -> Any?>()

    fun registerUTSMethod(moduleName: String, fn: (Number, Array<Any?>) -> Any?) {
        modules[moduleName] = fn
    }

    fun callUTSMethod(moduleName: String, methodId: Number, args: Array<Any?>): Any? {
        val fn = modules[moduleName] ?: throw UTSError("module $moduleName not registered")
        return fn(methodId, args)
    }
}
