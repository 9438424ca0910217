/*
 * Builds CollectionViewModel from a SavedStateHandle provider and an LxRepository provider. get
 * resolves both on each call and hands the results to newInstance, which calls the constructor
 * directly.
 */
package com.jaltalix.music.ui.collection;

import androidx.lifecycle.SavedStateHandle;

import com.jaltalix.music.data.repository.LxRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CollectionViewModel_Factory implements Factory<CollectionViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<LxRepository> repoProvider;

  public CollectionViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<LxRepository> repoProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repoProvider = repoProvider;
  }

  @Override
  public CollectionViewModel get() {
    // Saved state is fetched first and the repository second, matching newInstance's parameter
    // order. Each get yields a separate view model instance.
    return newInstance(savedStateProvider.get(), repoProvider.get());
  }

  public static CollectionViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<LxRepository> repoProvider) {
    return new CollectionViewModel_Factory(savedStateProvider, repoProvider);
  }

  public static CollectionViewModel newInstance(SavedStateHandle savedState, LxRepository repo) {
    return new CollectionViewModel(savedState, repo);
  }
}
