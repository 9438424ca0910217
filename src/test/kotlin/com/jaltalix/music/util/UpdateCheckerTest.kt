/*
 * Tests UpdateChecker's release check, APK download, install hand-off and route order against a
 * StandInServer on loopback. Before each test, HTTPS connections trust the server's certificate
 * and `veil.github.api` points at its HTTPS base. After each test the property is cleared and the
 * server stopped, so no test sees another's state. The settings test drives SettingsViewModel
 * inside a Robolectric MainActivity and pumps the main looper until checking ends. The other tests
 * call UpdateChecker.check directly through runBlocking, or reach its private candidates method by
 * reflection.
 */
package com.jaltalix.music.util

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import com.jaltalix.music.MainActivity
import com.jaltalix.music.standin.StandInServer
import com.jaltalix.music.ui.viewmodel.SettingsViewModel
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Update job against the stand-in's releases API (HTTPS on loopback, `veil.github.api`). */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        // Trust the stand-in's self-signed certificate, as the README's trustStore settings do.
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.trustingSocketFactory())
        server = StandInServer.start()
        // This must come after start, because httpsBaseUrl is only set once the server has opened
        // its ports.
        System.setProperty("veil.github.api", server.httpsBaseUrl)
    }

    @After
    fun stop() {
        System.clearProperty("veil.github.api")
        server.stop()
    }

    /**
     * getOrThrow makes a failed check fail the test with its own exception.
     */
    private fun check(beta: Boolean) = runBlocking { UpdateChecker.check(beta, GithubProxy.DIRECT) }.getOrThrow()

    @Test
    fun updateJobFromSettingsDownloadsAndHandsTheApkToTheInstaller() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[SettingsViewModel::class.java]
        vm.setUpdateProxy(GithubProxy.DIRECT)
        vm.checkUpdate()
        // The check runs in view-model coroutines on the paused main looper, so the looper must be
        // idled until checking turns false.
        pumpUntil { !vm.update.value.checking }
        assertEquals("发现新版本 v2", vm.update.value.message)
        val info = vm.update.value.newRelease!!

        // The Settings download row: progress arrives on the main thread, then the installer.
        var progress = 0f
        // The download runs on a pool thread, leaving the test thread free to pump the looper so
        // that progress callbacks can arrive.
        val download = CompletableFuture.supplyAsync {
            runBlocking { UpdateChecker.download(activity, info, GithubProxy.DIRECT) { progress = it } }
        }
        pumpUntil { download.isDone }
        val apk = download.get().getOrThrow()
        assertArrayEquals(server.apkBytes, apk.readBytes())
        // Progress must reach 1f once the whole body has been read.
        assertEquals(1f, progress)
        UpdateChecker.install(activity, apk)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.jaltalix.music.updates/updates/updates/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)

        // The current release is not offered.
        server.releases.apply { clear(); add(StandInServer.Release("0")) }
        // Tag "0" is not newer than the current version, so the same view model now reports it is
        // up to date.
        vm.checkUpdate()
        pumpUntil { !vm.update.value.checking }
        assertEquals("已是最新版本 v1.1", vm.update.value.message)
    }

    @Test
    fun betaTakesTheNewestNonDraftReleaseAndStableTakesLatest() {
        // Beta skips draft "4" and takes prerelease "3". Stable reads /latest, which skips both
        // drafts and prereleases and gives "2".
        assertEquals("3", (check(beta = true) as UpdateResult.Newer).info.version)
        val stable = (check(beta = false) as UpdateResult.Newer).info
        assertEquals("2", stable.version)
        // apkUrl is the asset's browser_download_url on the HTTPS base, and sizeBytes is the asset
        // size.
        assertEquals("${server.httpsBaseUrl}/releases/download/2/veil-music-2.apk", stable.apkUrl)
        assertEquals(server.apkBytes.size.toLong(), stable.sizeBytes)
    }

    @Test
    fun aReleaseThatIsNotNewerIsRejected() {
        // The notes text does not change the result. Only the tag is compared.
        server.releases.apply { clear(); add(StandInServer.Release("0", notes = "当前版本")) }
        assertEquals(UpdateResult.UpToDate, check(beta = false))
        assertEquals(UpdateResult.UpToDate, check(beta = true))
    }

    @Test
    fun aRefusingApiOrNoNetworkFailsTheCheckInsteadOfReportingNoRelease() {
        // The direct route, last after the default one, answers every request with a rate limit.
        val limited = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A length of -1 sends the 403 with no body.
            createContext("/") { it.sendResponseHeaders(403, -1); it.close() }
            start()
        }
        // This replaces the HTTPS base set in @Before. The @After method still clears it.
        System.setProperty("veil.github.api", "http://${limited.address.address.hostAddress}:${limited.address.port}")
        try {
            for (beta in listOf(false, true)) {
                val result = runBlocking { UpdateChecker.check(beta, GithubProxy.GH_PROXY) }
                // Both channels must fail with the status text rather than report UpToDate.
                assertEquals("HTTP 403", result.exceptionOrNull()?.message)
            }
        } finally {
            // The server is stopped in finally, so it closes even if an assertion fails.
            limited.stop(0)
        }
    }

    @Test
    fun routesStartWithThePreferredOneThenFollowTheListOrder() {
        // candidates is private, so it is reached by reflection with isAccessible set.
        val candidates = UpdateChecker::class.java.getDeclaredMethod("candidates", GithubProxy::class.java)
            .apply { isAccessible = true }
        fun order(p: GithubProxy?) = candidates.invoke(UpdateChecker, p)
        // With no preferred route, the order matches the declaration order of GithubProxy entries.
        assertEquals(GithubProxy.entries.map { it.prefix }, order(null))
        // GHFAST moves to the front, and the rest keep their order, ending with the empty prefix.
        assertEquals(listOf("https://ghfast.top/", "https://gh-proxy.com/", "https://ghproxy.net/", "https://gh-proxy.net/", ""),
            order(GithubProxy.GHFAST))
    }
}
