/*
 * Draws a small text-only button in a lazy list item, after a 6 dp gap, that asks the library view
 * model to create a new list when clicked. The click handler is a CreateListReference held by
 * remember keyed on the view model. Recompositions therefore reuse one handler instance, and a new
 * one is built only when a different view model is passed in.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.jaltalix.music.ui.viewmodel.LibraryViewModel

@Composable
private fun LazyItemScope.CreateListButtonItem(vm: LibraryViewModel) {
    Spacer(Modifier.height(6.dp))
    val onCreate = remember(vm) { CreateListReference(vm) }
    // The surface stays transparent until it gains TV focus, when it fills dark grey.
    Surface(
        onClick = onCreate,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            focusedContainerColor = Color(0xFF2C2C2E),
        ),
    ) {
        Text(
            "+ Create playlist",
            color = VeilTextDim,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        )
    }
}
