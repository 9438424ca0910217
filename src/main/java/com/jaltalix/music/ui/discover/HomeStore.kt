/*
 * Loads the home page's recommendations for a music source and publishes them through a StateFlow.
 * Songlists and boards are fetched at the same time on the IO dispatcher, turned into cards, and
 * assembled into a hero card plus up to two shelves. Each finished result is cached by source, and
 * lastLoaded decides whether a result that arrives late may still replace what is shown. Only one
 * load runs at a time, because each new load cancels the previous job.
 */
package com.jaltalix.music.ui.discover

import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.repository.LxRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the recommendation cards for the home page. Loaded results are cached per source, so
 * switching back to a source without forcing a reload reuses its previous recommendations.
 */
@Singleton
class HomeStore @Inject constructor(
    val repo: LxRepository,
    private val prefs: VeilPreferences,
) {
    private val _state = MutableStateFlow(DiscoverState())
    val state: StateFlow<DiscoverState> = _state.asStateFlow()

    /**
     * The source the screen currently expects; results for any other source are cached but not
     * shown.
     */
    private var lastLoaded: SourceID? = null
    private var loadJob: Job? = null
    /**
     * The launched block resumes on Main, so its writes to cache, lastLoaded and the state happen
     * there; only the network work moves to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val cache = mutableMapOf<SourceID, DiscoverState>()

    fun loadIfNeeded(source: SourceID, force: Boolean = false) {
        // A state that has a hero but no sections fails this check, so it goes on to load, which
        // can still serve it from the cache.
        if (!force && lastLoaded == source && _state.value.sections.isNotEmpty()) return
        load(source, force)
    }

    fun refresh() {
        // Always fetches again for the source currently saved in preferences, skipping the cache.
        load(prefs.homeSource.value, force = true)
    }

    private fun load(source: SourceID, force: Boolean) {
        // Cancels the running load even when the cache answers, so an older fetch cannot finish
        // later as the current one.
        loadJob?.cancel()
        if (!force) cache[source]?.let {
            lastLoaded = source
            _state.value = it
            return
        }
        lastLoaded = source
        _state.value = DiscoverState(loading = true, source = source, sections = emptyList())
        loadJob = scope.launch {
            val next = runCatching {
                withContext(Dispatchers.IO) {
                    val catalog = coroutineScope {
                        val songlists = async { repo.recommendedSonglists(source) }
                        val boards = async { repo.boards(source) }
                        // If either request fails, coroutineScope cancels the other, and
                        // runCatching records the whole load as failed.
                        songlists.await() to boards.await()
                    }
                    val songlistCards = repo.songlistCards(catalog.first)
                    val boardCards = repo.boardCards(catalog.second)
                    val hero = songlistCards.firstOrNull()
                    val sections = buildList {
                        // The first songlist is shown as the hero, so the shelf starts after it.
                        val rest = songlistCards.drop(1)
                        if (rest.isNotEmpty()) {
                            // With 20 songlists, the first becomes the hero, 19 remain and 18 are
                            // shown.
                            add(DiscoverSection("推荐歌单", rest.take(18)))
                        }
                        if (boardCards.isNotEmpty()) {
                            add(DiscoverSection("排行榜", boardCards.take(18)))
                        }
                    }
                    DiscoverState(
                        loading = false,
                        source = source,
                        hero = hero,
                        sections = sections,
                        error = if (sections.isEmpty() && hero == null) {
                            "该数据源暂时没有返回内容"
                        } else {
                            null
                        },
                    )
                }
            }
            next
                .onSuccess { loaded ->
                    cache[source] = loaded
                    // If the user switched from A to B mid-load, A's result is cached but not
                    // shown.
                    if (lastLoaded == source) _state.value = loaded
                }
                .onFailure { throwable ->
                    if (lastLoaded == source && throwable !is CancellationException) _state.update {
                        // Content already on screen is kept; only loading and error change.
                        it.copy(loading = false, error = throwable.message ?: "加载失败")
                    }
                }
        }
    }

    /**
     * Always fetches fresh data for the new source and ignores its cached result.
     */
    fun onSourceChanged(source: SourceID) {
        lastLoaded = null
        _state.value = DiscoverState(loading = true, source = source)
        load(source, force = true)
    }
}
