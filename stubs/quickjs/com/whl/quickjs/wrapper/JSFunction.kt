// Stand-in for QuickJS for Android's com.whl.quickjs.wrapper.JSFunction (not served by any
// reachable registry): calls a Rhino function.
package com.whl.quickjs.wrapper

import org.mozilla.javascript.Context
import org.mozilla.javascript.Function

class JSFunction internal constructor(context: QuickJSContext, private val fn: Function) : JSObject(context, fn) {
    /** Calls the function with [args] (strings, numbers, booleans, null); a JS throw becomes [QuickJSException]. */
    fun call(vararg args: Any?): Any? = context.guard {
        val jsArgs = args.map { Context.javaToJS(it, context.scope) }.toTypedArray()
        toJava(fn.call(context.cx, context.scope, context.scope, jsArgs))
    }
}
