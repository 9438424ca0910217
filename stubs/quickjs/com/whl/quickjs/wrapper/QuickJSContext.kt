// Stand-in for QuickJS for Android's com.whl.quickjs.wrapper.QuickJSContext (not served by any
// reachable registry): the members SourceManager calls, running on Mozilla Rhino in ES6 mode.
package com.whl.quickjs.wrapper

import org.mozilla.javascript.Context
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.ScriptableObject

/**
 * One JS context. Like QuickJS it is bound to the thread that created it: every call must come
 * from that thread. Pending promise jobs run after each evaluate and each function call.
 */
class QuickJSContext private constructor() {
    internal val cx: Context = Context.enter().apply {
        languageVersion = Context.VERSION_ES6
        optimizationLevel = -1
    }
    internal val scope: ScriptableObject = cx.initStandardObjects()

    /** Runs [script]; a JS error or syntax error throws [QuickJSException]. */
    fun evaluate(script: String, fileName: String): Any? =
        guard { cx.evaluateString(scope, script, fileName, 1, null) }

    fun getGlobalObject(): JSObject = JSObject(this, scope)

    /** Releases the context; it must not be used afterwards. */
    fun destroy() = Context.exit()

    internal fun <T> guard(block: () -> T): T = try {
        block().also { cx.processMicrotasks() }
    } catch (e: RhinoException) {
        throw QuickJSException(e.message ?: e.toString())
    }

    companion object {
        @JvmStatic
        fun create(): QuickJSContext = QuickJSContext()
    }
}

/** A JS exception or syntax error, with the engine's message. */
class QuickJSException(message: String) : RuntimeException(message)
