/*
 * Builds SettingsViewModel for Dagger. The constructor or create stores one provider per
 * dependency. Each get call asks every provider for a value and passes the results to newInstance,
 * which calls the SettingsViewModel constructor in the same order. The factory keeps no state
 * besides the providers, so each get returns a new ViewModel.
 */
package com.jaltalix.music.ui.viewmodel;

import android.content.Context;

import com.jaltalix.music.data.VeilPreferences;
import com.jaltalix.music.data.store.ScriptStore;
import com.jaltalix.music.media.InAppWebServer;
import com.jaltalix.music.source.SourceManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<VeilPreferences> prefsProvider;

  private final Provider<ScriptStore> scriptsProvider;

  private final Provider<SourceManager> sourcesProvider;

  private final Provider<InAppWebServer> webServerProvider;

  public SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<VeilPreferences> prefsProvider, Provider<ScriptStore> scriptsProvider,
      Provider<SourceManager> sourcesProvider, Provider<InAppWebServer> webServerProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.scriptsProvider = scriptsProvider;
    this.sourcesProvider = sourcesProvider;
    this.webServerProvider = webServerProvider;
  }

  /**
   * Dependencies are fetched from the providers on every call, not when the factory is built.
   */
  @Override
  public SettingsViewModel get() {
    return newInstance(contextProvider.get(), prefsProvider.get(), scriptsProvider.get(), sourcesProvider.get(), webServerProvider.get());
  }

  /**
   * Static alternative to the constructor, taking the same five providers in the same order.
   */
  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<VeilPreferences> prefsProvider, Provider<ScriptStore> scriptsProvider,
      Provider<SourceManager> sourcesProvider, Provider<InAppWebServer> webServerProvider) {
    return new SettingsViewModel_Factory(contextProvider, prefsProvider, scriptsProvider, sourcesProvider, webServerProvider);
  }

  /**
   * Argument order must match the SettingsViewModel constructor, and get passes values in exactly
   * this order.
   */
  public static SettingsViewModel newInstance(Context context, VeilPreferences prefs,
      ScriptStore scripts, SourceManager sources, InAppWebServer webServer) {
    return new SettingsViewModel(context, prefs, scripts, sources, webServer);
  }
}
