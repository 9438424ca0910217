/*
 * Registers DiscoverViewModel in Hilt's view-model map. BindsModule maps the class key to the
 * injected instance as a ViewModel, and KeyModule adds that key to the key set.
 */
package com.jaltalix.music.ui.discover;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

public final class DiscoverViewModel_HiltModules {
  private DiscoverViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DiscoverViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(DiscoverViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DiscoverViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence matters; the boolean is always true.
      return true;
    }
  }
}
