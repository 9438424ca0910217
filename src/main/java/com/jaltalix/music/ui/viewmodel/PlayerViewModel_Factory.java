/*
 * Builds PlayerViewModel from eleven providers, the widest set of dependencies among these
 * factories. create stores the providers unchanged, get resolves every one of them once per call,
 * and newInstance passes the eleven values straight to the PlayerViewModel constructor. Nothing is
 * cached, so each get returns a new view model. Any sharing of dependencies such as the web server
 * or library store comes from how their providers are bound.
 */
package com.jaltalix.music.ui.viewmodel;

import android.content.Context;

import com.jaltalix.music.data.CrossfadePreferences;
import com.jaltalix.music.data.LyricsOffsetPreferences;
import com.jaltalix.music.data.VeilPreferences;
import com.jaltalix.music.data.lx.TrackRegistry;
import com.jaltalix.music.data.playback.PlaybackResolver;
import com.jaltalix.music.data.repository.LxRepository;
import com.jaltalix.music.data.store.LibraryStore;
import com.jaltalix.music.media.BeatAnalyzer;
import com.jaltalix.music.media.InAppWebServer;
import com.jaltalix.music.source.SourceManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlayerViewModel_Factory implements Factory<PlayerViewModel> {
  /**
   * The Context provider is resolved on every get, like the other ten. This factory does not check
   * which Context it receives.
   */
  private final Provider<Context> contextProvider;

  private final Provider<LxRepository> repoProvider;

  private final Provider<TrackRegistry> registryProvider;

  private final Provider<PlaybackResolver> resolverProvider;

  /**
   * Three separate preference types are injected; veil, lyrics offset and crossfade preferences
   * each have their own provider.
   */
  private final Provider<VeilPreferences> veilPrefsProvider;

  private final Provider<LyricsOffsetPreferences> lyricsOffsetPrefsProvider;

  private final Provider<CrossfadePreferences> crossfadePrefsProvider;

  private final Provider<InAppWebServer> webServerProvider;

  private final Provider<LibraryStore> libraryProvider;

  private final Provider<SourceManager> sourceManagerProvider;

  /**
   * BeatAnalyzer can be supplied by BeatAnalyzer_Factory, which builds a new analyzer per call
   * unless the binding is scoped.
   */
  private final Provider<BeatAnalyzer> beatAnalyzerProvider;

  public PlayerViewModel_Factory(Provider<Context> contextProvider,
      Provider<LxRepository> repoProvider, Provider<TrackRegistry> registryProvider,
      Provider<PlaybackResolver> resolverProvider, Provider<VeilPreferences> veilPrefsProvider,
      Provider<LyricsOffsetPreferences> lyricsOffsetPrefsProvider,
      Provider<CrossfadePreferences> crossfadePrefsProvider,
      Provider<InAppWebServer> webServerProvider, Provider<LibraryStore> libraryProvider,
      Provider<SourceManager> sourceManagerProvider, Provider<BeatAnalyzer> beatAnalyzerProvider) {
    // The constructor only stores references. No provider is called until get runs.
    this.contextProvider = contextProvider;
    this.repoProvider = repoProvider;
    this.registryProvider = registryProvider;
    this.resolverProvider = resolverProvider;
    this.veilPrefsProvider = veilPrefsProvider;
    this.lyricsOffsetPrefsProvider = lyricsOffsetPrefsProvider;
    this.crossfadePrefsProvider = crossfadePrefsProvider;
    this.webServerProvider = webServerProvider;
    this.libraryProvider = libraryProvider;
    this.sourceManagerProvider = sourceManagerProvider;
    this.beatAnalyzerProvider = beatAnalyzerProvider;
  }

  @Override
  public PlayerViewModel get() {
    // Resolves the providers left to right in constructor order: context, repo, registry,
    // resolver, veil prefs, lyrics offset prefs, crossfade prefs, web server, library, source
    // manager, beat analyzer. If any provider throws, no view model is built and the exception
    // propagates out of get.
    return newInstance(contextProvider.get(), repoProvider.get(), registryProvider.get(), resolverProvider.get(), veilPrefsProvider.get(), lyricsOffsetPrefsProvider.get(), crossfadePrefsProvider.get(), webServerProvider.get(), libraryProvider.get(), sourceManagerProvider.get(), beatAnalyzerProvider.get());
  }

  public static PlayerViewModel_Factory create(Provider<Context> contextProvider,
      Provider<LxRepository> repoProvider, Provider<TrackRegistry> registryProvider,
      Provider<PlaybackResolver> resolverProvider, Provider<VeilPreferences> veilPrefsProvider,
      Provider<LyricsOffsetPreferences> lyricsOffsetPrefsProvider,
      Provider<CrossfadePreferences> crossfadePrefsProvider,
      Provider<InAppWebServer> webServerProvider, Provider<LibraryStore> libraryProvider,
      Provider<SourceManager> sourceManagerProvider, Provider<BeatAnalyzer> beatAnalyzerProvider) {
    // create is a static alternative to the constructor with the same eleven providers in the same
    // order.
    return new PlayerViewModel_Factory(contextProvider, repoProvider, registryProvider, resolverProvider, veilPrefsProvider, lyricsOffsetPrefsProvider, crossfadePrefsProvider, webServerProvider, libraryProvider, sourceManagerProvider, beatAnalyzerProvider);
  }

  public static PlayerViewModel newInstance(Context context, LxRepository repo,
      TrackRegistry registry, PlaybackResolver resolver, VeilPreferences veilPrefs,
      LyricsOffsetPreferences lyricsOffsetPrefs, CrossfadePreferences crossfadePrefs,
      InAppWebServer webServer, LibraryStore library, SourceManager sourceManager,
      BeatAnalyzer beatAnalyzer) {
    // The parameter order here must stay in step with both the PlayerViewModel constructor and the
    // order used in get. Adding or removing a dependency means changing all three places.
    return new PlayerViewModel(context, repo, registry, resolver, veilPrefs, lyricsOffsetPrefs, crossfadePrefs, webServer, library, sourceManager, beatAnalyzer);
  }
}
