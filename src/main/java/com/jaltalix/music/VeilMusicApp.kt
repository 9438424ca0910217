/*
 * Application entry point that Hilt injects with the web server and script store, and that also
 * serves as Coil's image loader factory. During onCreate it loads the QuickJS native library,
 * installs crash capture, routes GainProcessor logs into the web server's log, boots the server on
 * a process-wide IO scope, and then loads scripts in the background. The image loader sizes its
 * memory cache from the device's memory class.
 */
package com.jaltalix.music

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.jaltalix.music.data.store.ScriptStore
import com.jaltalix.music.media.GainProcessor
import com.jaltalix.music.media.InAppWebServer
import com.jaltalix.music.util.CrashReporter
import com.whl.quickjs.android.QuickJSLoader
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 应用入口：启动时初始化 QuickJS、安装崩溃捕获、启动内置 Web 服务并载入脚本。 */
@HiltAndroidApp(Application::class)
class VeilMusicApp : Hilt_VeilMusicApp(), ImageLoaderFactory {

    @Inject lateinit var webServer: InAppWebServer
    @Inject lateinit var scripts: ScriptStore

    /** 应用级协程作用域，仅活在进程生命周期内。 */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 低内存机型减小图片内存缓存。 */
    override fun newImageLoader(): ImageLoader {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val lowRam = activityManager?.isLowRamDevice == true
        // If the activity manager is unavailable, memoryClass falls back to 128, which lands in
        // the smallest 12MB bucket.
        val memoryClassMb = activityManager?.memoryClass ?: 128
        // Example: memoryClass 192 gives 24MB and 512 gives 32MB, while a low-RAM device always
        // gets 12MB.
        val memoryCacheMb = when {
            lowRam || memoryClassMb <= 128 -> 12
            memoryClassMb <= 256 -> 24
            else -> 32
        }
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    // 内存缓存上限为 12/24/32MB，按机型内存等级选取。
                    .maxSizeBytes(memoryCacheMb * 1024 * 1024)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    // 150MB 本地缓存。
                    .maxSizeBytes(150L * 1024 * 1024)
                    .build()
            }
            .allowRgb565(true)
            // 忽略服务端缓存头。
            .respectCacheHeaders(false)
            // 取消图片 crossfade 动画。
            .crossfade(false)
            .build()
    }

    override fun onCreate() {
        // Must run first, because Hilt injects webServer and scripts here, and the later lines
        // read them.
        super.onCreate()
        // A native load failure is only logged, so startup continues.
        runCatching { QuickJSLoader.init() }.onFailure { Log.e("VeilMusicApp", "QuickJS so 加载失败：${it.message}") }
        CrashReporter.install(this)
        // 把 GainProcessor 的日志转发到 webServer 的日志。
        GainProcessor.setLogger { tag, message -> webServer.addLog(tag, message) }
        // The server receives appScope, so its coroutines share the process-lifetime scope, where
        // a SupervisorJob keeps one failed child from cancelling the others.
        webServer.boot(appScope)
        appScope.launch {
            // Script loading runs on IO, off the main thread, and a failure goes to the web server
            // log instead of crashing.
            runCatching { scripts.loadAll() }.onFailure { webServer.addLog("ERROR", "脚本载入失败：${it.message}") }
        }
    }

    /** Frees the web helper's port when the process is told it ends (emulated hosts call this; devices don't). */
    override fun onTerminate() {
        // Stops the server before the base class finishes termination.
        webServer.stop()
        super.onTerminate()
    }
}
