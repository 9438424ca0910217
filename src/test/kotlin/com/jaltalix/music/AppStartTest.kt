package com.jaltalix.music

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.jaltalix.music.standin.StandInServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppStartTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startStandIn() {
            // Every host the start reaches (catalogue, update check) is the loopback stand-in.
            server = StandInServer.start(port = 0)
            System.setProperty("veil.platform.base", server.baseUrl)
            System.setProperty("veil.github.api", server.httpsBaseUrl)
        }

        @AfterClass @JvmStatic
        fun stopStandIn() {
            System.clearProperty("veil.platform.base")
            System.clearProperty("veil.github.api")
            server.stop()
        }
    }

    /**
     * The rule launches nothing itself, so the nodes it searches are those of the activity the
     * test builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun appStartsWithWebHelperNavBarAndDiscover() {
        val app = ApplicationProvider.getApplicationContext<VeilMusicApp>()
        val conn = URL("http://127.0.0.1:${app.webServer.boundPort}/").openConnection() as HttpURLConnection
        // The helper answers before any activity exists, so it is started with the application
        // rather than with MainActivity.
        assertEquals(200, conn.responseCode)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Each label must match exactly one node, because a second match makes the single-node
        // lookup fail.
        listOf("我的", "搜索", "设置").forEach { compose.onNodeWithText(it).assertExists() }
        // 发现 twice: the nav tab and the Discover route's own header (with its 刷新 button).
        compose.onAllNodesWithText("发现").assertCountEquals(2)
        compose.onNodeWithText("刷新").assertExists()
    }

    @Test
    fun everyCheckedInRFieldNamesItsResource() {
        val res = ApplicationProvider.getApplicationContext<VeilMusicApp>().resources
        // Each nested R class is one resource type, and the assertion message names the failing
        // field.
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            // Style entries are dotted (Theme.VeilMusic) where the field uses '_'.
            assertEquals(
                "R.${type.simpleName}.${field.name}",
                "${type.simpleName}/${field.name}",
                res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'),
            )
        }
    }
}
