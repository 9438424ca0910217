/*
 * Builds SearchViewModel from three providers: repository, veil preferences and in-app web server.
 * get resolves each once per call and passes them to newInstance, which calls the constructor
 * directly, so every get yields a separate view model.
 */
package com.jaltalix.music.ui.viewmodel;

import com.jaltalix.music.data.VeilPreferences;
import com.jaltalix.music.data.repository.LxRepository;
import com.jaltalix.music.media.InAppWebServer;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  private final Provider<LxRepository> repoProvider;

  private final Provider<VeilPreferences> prefsProvider;

  /**
   * The web server dependency is the same type NavigationViewModel and PlayerViewModel receive, so
   * whether they share one server depends on its binding scope.
   */
  private final Provider<InAppWebServer> webServerProvider;

  public SearchViewModel_Factory(Provider<LxRepository> repoProvider,
      Provider<VeilPreferences> prefsProvider, Provider<InAppWebServer> webServerProvider) {
    this.repoProvider = repoProvider;
    this.prefsProvider = prefsProvider;
    this.webServerProvider = webServerProvider;
  }

  @Override
  public SearchViewModel get() {
    // The values go in constructor order: repository, preferences, web server. The three types
    // differ, so the compiler catches a misordered argument.
    return newInstance(repoProvider.get(), prefsProvider.get(), webServerProvider.get());
  }

  public static SearchViewModel_Factory create(Provider<LxRepository> repoProvider,
      Provider<VeilPreferences> prefsProvider, Provider<InAppWebServer> webServerProvider) {
    return new SearchViewModel_Factory(repoProvider, prefsProvider, webServerProvider);
  }

  public static SearchViewModel newInstance(LxRepository repo, VeilPreferences prefs,
      InAppWebServer webServer) {
    return new SearchViewModel(repo, prefs, webServer);
  }
}
