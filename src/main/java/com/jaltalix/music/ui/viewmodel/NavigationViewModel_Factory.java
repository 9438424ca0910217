/*
 * Builds NavigationViewModel from three providers: the in-app web server, the library store and
 * the repository. create keeps the providers, and get resolves each of them once per call before
 * handing the values to newInstance, which invokes the constructor directly.
 */
package com.jaltalix.music.ui.viewmodel;

import com.jaltalix.music.data.repository.LxRepository;
import com.jaltalix.music.data.store.LibraryStore;
import com.jaltalix.music.media.InAppWebServer;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NavigationViewModel_Factory implements Factory<NavigationViewModel> {
  /**
   * The web server comes from the same kind of provider that InAppWebServer_Factory can back.
   */
  private final Provider<InAppWebServer> webServerProvider;

  private final Provider<LibraryStore> libraryProvider;

  private final Provider<LxRepository> repoProvider;

  public NavigationViewModel_Factory(Provider<InAppWebServer> webServerProvider,
      Provider<LibraryStore> libraryProvider, Provider<LxRepository> repoProvider) {
    this.webServerProvider = webServerProvider;
    this.libraryProvider = libraryProvider;
    this.repoProvider = repoProvider;
  }

  @Override
  public NavigationViewModel get() {
    // Values are pulled in constructor order: web server, library, repository. Reordering these
    // would pass the wrong object only if the types matched, since all three types differ.
    return newInstance(webServerProvider.get(), libraryProvider.get(), repoProvider.get());
  }

  public static NavigationViewModel_Factory create(Provider<InAppWebServer> webServerProvider,
      Provider<LibraryStore> libraryProvider, Provider<LxRepository> repoProvider) {
    return new NavigationViewModel_Factory(webServerProvider, libraryProvider, repoProvider);
  }

  public static NavigationViewModel newInstance(InAppWebServer webServer, LibraryStore library,
      LxRepository repo) {
    return new NavigationViewModel(webServer, library, repo);
  }
}
