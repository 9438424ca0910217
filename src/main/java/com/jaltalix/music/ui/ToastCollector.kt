/*
 * Shows each emitted string as a short toast built on the given context's application context.
 */
package com.jaltalix.music.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

private class ToastCollector(
    private val context: Context,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context.applicationContext, value, Toast.LENGTH_SHORT).show()
    }
}
