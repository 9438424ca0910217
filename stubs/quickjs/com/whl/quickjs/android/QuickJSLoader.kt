// Stand-in for QuickJS for Android (com.whl.quickjs), which no reachable registry serves: the
// scripts run on Mozilla Rhino (see com.whl.quickjs.wrapper), so there is no native library to load.
package com.whl.quickjs.android

object QuickJSLoader {
    /** Loads the engine; Rhino is plain JVM code, so this only makes sure its classes are present. */
    fun init() {
        Class.forName("org.mozilla.javascript.Context")
    }
}
