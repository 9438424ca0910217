// Stand-in for androidx.tv:tv-material3 (MaterialTheme, ExperimentalTvMaterial3Api), which no reachable registry
// serves. The theme values are those of the enclosing androidx.compose.material3 MaterialTheme.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

@RequiresOptIn(message = "This tv-material API is experimental and likely to change or to be removed in the future.")
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

object MaterialTheme {
    val colorScheme @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.colorScheme
    val typography @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
    val shapes @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.shapes
}
