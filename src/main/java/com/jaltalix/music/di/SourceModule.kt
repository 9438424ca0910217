/*
 * Builds the music-source subsystem as app-wide singletons, so each object is created once and
 * reused. A single OkHttpClient is shared by the catalog wrapper, the script HTTP client and the
 * built-in resolver. The catalog services are built on CatalogHttp. SourceManager combines the
 * preload script text, the script HTTP client, the other-source finder and the built-in resolver.
 * Dagger creates objects in the order the constructor parameters require.
 */
package com.jaltalix.music.di

import android.content.Context
import com.jaltalix.music.data.store.ScriptStore
import com.jaltalix.music.source.OtherSourceFinder
import com.jaltalix.music.source.SourceManager
import com.jaltalix.music.source.builtin.BuiltInLyricResolver
import com.jaltalix.music.source.builtin.BuiltInResolver
import com.jaltalix.music.source.catalog.Boards
import com.jaltalix.music.source.catalog.CatalogHttp
import com.jaltalix.music.source.catalog.Catalogs
import com.jaltalix.music.source.catalog.HotSearch
import com.jaltalix.music.source.catalog.Songlists
import com.jaltalix.music.source.js.ScriptHttpClient
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient

/**
 * 音源子系统 DI 装配。
 */
@Module
@InstallIn(SingletonComponent::class)
object SourceModule {

    /**
     * Connecting fails after 10 seconds and reads or writes after 20; failed connections are
     * retried, and every dependent shares this client's settings.
     */
    @Provides @Singleton
    fun provideOkHttp(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Catalogs, Songlists, Boards, HotSearch and the built-in lyric resolver all receive this same
     * wrapper instance.
     */
    @Provides @Singleton
    fun provideCatalogHttp(client: OkHttpClient): CatalogHttp = CatalogHttp(client)

    /** 脚本执行用 HTTP 客户端（共享同一 OkHttpClient） */
    @Provides @Singleton
    fun provideScriptHttp(client: OkHttpClient): ScriptHttpClient = ScriptHttpClient(client)

    @Provides @Singleton
    fun provideCatalogs(http: CatalogHttp): Catalogs = Catalogs(http)

    @Provides @Singleton
    fun provideSonglists(http: CatalogHttp): Songlists = Songlists(http)

    @Provides @Singleton
    fun provideBoards(http: CatalogHttp): Boards = Boards(http)

    @Provides @Singleton
    fun provideHotSearch(http: CatalogHttp): HotSearch = HotSearch(http)

    /**
     * Unlike the lyric resolver, this takes the raw OkHttpClient instead of CatalogHttp.
     */
    @Provides @Singleton
    fun provideBuiltInResolver(client: OkHttpClient): BuiltInResolver = BuiltInResolver(client)

    @Provides @Singleton
    fun provideBuiltInLyrics(http: CatalogHttp): BuiltInLyricResolver = BuiltInLyricResolver(http)

    /** 换源寻歌：以 Catalogs 为搜索源 */
    @Provides @Singleton
    fun provideOtherSourceFinder(catalogs: Catalogs): OtherSourceFinder = OtherSourceFinder(catalogs)

    /** preload 脚本（从 assets 读取） */
    @Provides @Singleton
    fun providePreloadScript(@ApplicationContext context: Context): String =
        context.assets.open("script/user-api-preload.js").bufferedReader().use { it.readText() }

    /**
     * The preload parameter is filled from the String binding in providePreloadScript, so the
     * asset file is read once, on first injection.
     */
    @Provides @Singleton
    fun provideSourceManager(
        preload: String,
        http: ScriptHttpClient,
        finder: OtherSourceFinder,
        builtIn: BuiltInResolver,
    ): SourceManager = SourceManager(preload, http, finder, builtIn)

    /**
     * Requesting ScriptStore first builds SourceManager and everything it depends on.
     */
    @Provides @Singleton
    fun provideScriptStore(@ApplicationContext context: Context, manager: SourceManager): ScriptStore =
        ScriptStore(context, manager)
}
