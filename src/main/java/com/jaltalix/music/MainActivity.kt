/*
 * Hands the whole UI to Compose; super.onCreate runs first because the Hilt base class prepares
 * its saved-state handle holder there.
 */
package com.jaltalix.music

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.jaltalix.music.ui.AppShell
import dagger.hilt.android.AndroidEntryPoint

/** 唯一的 Activity：以应用主题承载 AppShell。 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppShell() }
    }
}
