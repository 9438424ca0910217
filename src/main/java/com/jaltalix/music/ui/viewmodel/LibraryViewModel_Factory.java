/*
 * Builds LibraryViewModel from one LibraryStore provider. get resolves the store on each call and
 * passes it to newInstance, which constructs the view model directly.
 */
package com.jaltalix.music.ui.viewmodel;

import com.jaltalix.music.data.store.LibraryStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryViewModel_Factory implements Factory<LibraryViewModel> {
  private final Provider<LibraryStore> storeProvider;

  public LibraryViewModel_Factory(Provider<LibraryStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public LibraryViewModel get() {
    // Every call produces a new view model. The LibraryStore passed in is whatever its provider
    // returns, possibly a shared instance.
    return newInstance(storeProvider.get());
  }

  public static LibraryViewModel_Factory create(Provider<LibraryStore> storeProvider) {
    return new LibraryViewModel_Factory(storeProvider);
  }

  public static LibraryViewModel newInstance(LibraryStore store) {
    return new LibraryViewModel(store);
  }
}
