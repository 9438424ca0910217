/*
 * Builds DiscoverViewModel from a HomeStore provider and a VeilPreferences provider. get resolves
 * both on each call and passes them to newInstance, which constructs the view model directly.
 */
package com.jaltalix.music.ui.discover;

import com.jaltalix.music.data.VeilPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DiscoverViewModel_Factory implements Factory<DiscoverViewModel> {
  private final Provider<HomeStore> storeProvider;

  private final Provider<VeilPreferences> prefsProvider;

  public DiscoverViewModel_Factory(Provider<HomeStore> storeProvider,
      Provider<VeilPreferences> prefsProvider) {
    this.storeProvider = storeProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public DiscoverViewModel get() {
    // The store comes before the preferences, matching newInstance's parameters. Whether the
    // HomeStore is shared between view models depends on how its provider is bound.
    return newInstance(storeProvider.get(), prefsProvider.get());
  }

  public static DiscoverViewModel_Factory create(Provider<HomeStore> storeProvider,
      Provider<VeilPreferences> prefsProvider) {
    return new DiscoverViewModel_Factory(storeProvider, prefsProvider);
  }

  public static DiscoverViewModel newInstance(HomeStore store, VeilPreferences prefs) {
    return new DiscoverViewModel(store, prefs);
  }
}
