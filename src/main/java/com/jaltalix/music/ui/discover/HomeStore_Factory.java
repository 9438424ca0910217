/*
 * Builds HomeStore from an LxRepository provider and a VeilPreferences provider. get resolves both
 * and passes them to newInstance, which calls the HomeStore constructor, so each get makes a new
 * store.
 */
package com.jaltalix.music.ui.discover;

import com.jaltalix.music.data.VeilPreferences;
import com.jaltalix.music.data.repository.LxRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeStore_Factory implements Factory<HomeStore> {
  private final Provider<LxRepository> repoProvider;

  private final Provider<VeilPreferences> prefsProvider;

  public HomeStore_Factory(Provider<LxRepository> repoProvider,
      Provider<VeilPreferences> prefsProvider) {
    this.repoProvider = repoProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public HomeStore get() {
    // The repository comes before the preferences, matching newInstance's parameters. Any sharing
    // of the store happens in whatever scope wraps this factory, not here.
    return newInstance(repoProvider.get(), prefsProvider.get());
  }

  public static HomeStore_Factory create(Provider<LxRepository> repoProvider,
      Provider<VeilPreferences> prefsProvider) {
    return new HomeStore_Factory(repoProvider, prefsProvider);
  }

  public static HomeStore newInstance(LxRepository repo, VeilPreferences prefs) {
    return new HomeStore(repo, prefs);
  }
}
