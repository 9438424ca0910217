/*
 * Builds an InAppWebServer from five providers held by the factory. create stores them, and each
 * get call pulls one value from every provider and passes them to newInstance. newInstance calls
 * the constructor directly, so every get returns a new server. Whether the injected values are
 * shared or fresh depends on how each provider is bound, not on this class.
 */
package com.jaltalix.music.media;

import android.content.Context;

import com.jaltalix.music.data.VeilPreferences;
import com.jaltalix.music.data.repository.LxRepository;
import com.jaltalix.music.data.store.ScriptStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class InAppWebServer_Factory implements Factory<InAppWebServer> {
  /**
   * The providers stay unresolved here; they are asked for values only inside get, so building the
   * factory resolves none of its dependencies.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ScriptStore> scriptsProvider;

  private final Provider<VeilPreferences> prefsProvider;

  private final Provider<LxRepository> repoProvider;

  private final Provider<OkHttpClient> httpProvider;

  public InAppWebServer_Factory(Provider<Context> contextProvider,
      Provider<ScriptStore> scriptsProvider, Provider<VeilPreferences> prefsProvider,
      Provider<LxRepository> repoProvider, Provider<OkHttpClient> httpProvider) {
    this.contextProvider = contextProvider;
    this.scriptsProvider = scriptsProvider;
    this.prefsProvider = prefsProvider;
    this.repoProvider = repoProvider;
    this.httpProvider = httpProvider;
  }

  @Override
  public InAppWebServer get() {
    // The argument order must match the InAppWebServer constructor: context, scripts, prefs, repo,
    // http. Swapping two providers of the same type would compile but wire the wrong value.
    return newInstance(contextProvider.get(), scriptsProvider.get(), prefsProvider.get(), repoProvider.get(), httpProvider.get());
  }

  public static InAppWebServer_Factory create(Provider<Context> contextProvider,
      Provider<ScriptStore> scriptsProvider, Provider<VeilPreferences> prefsProvider,
      Provider<LxRepository> repoProvider, Provider<OkHttpClient> httpProvider) {
    return new InAppWebServer_Factory(contextProvider, scriptsProvider, prefsProvider, repoProvider, httpProvider);
  }

  public static InAppWebServer newInstance(Context context, ScriptStore scripts,
      VeilPreferences prefs, LxRepository repo, OkHttpClient http) {
    return new InAppWebServer(context, scripts, prefs, repo, http);
  }
}
