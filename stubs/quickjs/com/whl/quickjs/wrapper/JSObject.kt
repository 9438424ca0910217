// Stand-in for QuickJS for Android's com.whl.quickjs.wrapper.JSObject (not served by any
// reachable registry): property access on a Rhino object.
package com.whl.quickjs.wrapper

import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

open class JSObject internal constructor(
    internal val context: QuickJSContext,
    internal val obj: Scriptable,
) {
    /** Sets [name] to a JS function that calls [value]; strings, numbers, booleans and null pass as they are. */
    fun setProperty(name: String, value: JSCallFunction) {
        obj.put(name, obj, object : BaseFunction() {
            override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? =
                Context.javaToJS(value.call(*args.map(::toJava).toTypedArray()), scope)
        })
    }

    /** The function stored under [name]; throws [QuickJSException] when it is not one. */
    fun getJSFunction(name: String): JSFunction {
        val fn = obj.get(name, obj) as? Function ?: throw QuickJSException("$name is not a function")
        return JSFunction(context, fn)
    }
}

internal fun toJava(value: Any?): Any? = when (value) {
    null, is Undefined -> null
    is CharSequence -> value.toString()
    else -> value
}
