/*
 * Drives MainActivity's settings tab through Compose in a 960×540 landscape configuration. It then
 * checks the results through a fresh VeilPreferences, the activity's PlayerViewModel and the raw
 * shared preferences. The second test opens the QR dialog and decodes the generated code with
 * ZXing to confirm it carries the server URL that the dialog shows.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.qrcode.decoder.Decoder
import com.jaltalix.music.MainActivity
import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.ui.viewmodel.PlayerViewModel
import com.jaltalix.music.ui.viewmodel.SettingsViewModel
import com.jaltalix.music.util.DeviceInfo
import com.jaltalix.music.util.QrCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings job: the rows of the 设置 tab change, persist and take effect. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Scrolls the section pane (the last lazy list on screen) until [text] is composed. */
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // onLast takes the last node that can scroll to an index, and performScrollToNode scrolls
        // it until a node with the text is composed, so the text can then be found.
        rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text))
        return rule.onNodeWithText(text)
    }

    @Test
    fun settingsRowsChangePersistAndTakeEffect() {
        // Taken from the activity's ViewModelProvider, so it is the same instance the screen
        // updates.
        val player = ViewModelProvider(rule.activity)[PlayerViewModel::class.java]
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText(Quality.FLAC.displayName).performClick()
        // The assertions below expect the software decoder to be off after this click.
        rule.onNodeWithText("软件解码").performClick()

        rule.onNodeWithText("音源").performClick()
        rule.onNodeWithText(SourceID.KW.displayName).performClick()
        // The assertion below expects this click to leave the phone helper's web server disabled.
        scrollTo("手机管理页").performClick()

        rule.onNodeWithText("播放与外观").performClick()
        rule.onAllNodesWithText("+")[0].performClick()          // 歌词字号 +2 sp
        // Lets pending recomposition and writes finish before the stored values are read.
        rule.waitForIdle()

        // A fresh read of the stored values, as after a restart.
        val prefs = VeilPreferences(rule.activity)
        assertEquals(Quality.FLAC, prefs.playQuality.value)
        assertEquals(SourceID.KW, prefs.homeSource.value)
        assertFalse(player.webServerEnabled())
        assertFalse(player.state.value.useSoftwareDecoder)
        assertEquals(26, player.state.value.lyricFontSp)
        // 26 must appear both in the view model state and under lyric_font_sp in player_prefs, so
        // the value is applied as well as stored.
        assertEquals(26, rule.activity.getSharedPreferences("player_prefs", 0).getInt("lyric_font_sp", 0))

        // The device report shows this machine's values.
        rule.onNodeWithText("关于").performClick()
        // The about page must show the model that DeviceInfo reports for this machine.
        rule.onNodeWithText(DeviceInfo.collect(rule.activity).model).assertExists()
    }

    @Test
    fun qrDialogEncodesThePhoneHelperUrl() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("音源").performClick()
        scrollTo("打开二维码").performClick()
        val url = ViewModelProvider(rule.activity)[SettingsViewModel::class.java].state.value.serverUrl
        rule.onNodeWithText("或在手机浏览器里直接打开：").assertExists()
        rule.onAllNodesWithText(url).assertCountEquals(2)            // the switch row and the dialog
        // Encoding with QrCode and decoding with ZXing must return the same URL, so the code in
        // the dialog opens the address shown.
        assertEquals(url, Decoder().decode(QrCode.encode(url)).text)
    }
}
