// Stand-in for QuickJS for Android's com.whl.quickjs.wrapper.JSCallFunction (not served by any
// reachable registry): a Kotlin/Java function callable from JS.
package com.whl.quickjs.wrapper

fun interface JSCallFunction {
    fun call(vararg args: Any?): Any?
}
