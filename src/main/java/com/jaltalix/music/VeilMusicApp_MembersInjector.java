/*
 * Sets VeilMusicApp's webServer and scripts fields from two Dagger providers. create wraps the
 * providers, and injectMembers pulls one value from each and assigns it through the static
 * helpers, setting the web server first and the scripts second.
 */
package com.jaltalix.music;

import com.jaltalix.music.data.store.ScriptStore;
import com.jaltalix.music.media.InAppWebServer;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class VeilMusicApp_MembersInjector implements MembersInjector<VeilMusicApp> {
  private final Provider<InAppWebServer> webServerProvider;

  private final Provider<ScriptStore> scriptsProvider;

  public VeilMusicApp_MembersInjector(Provider<InAppWebServer> webServerProvider,
      Provider<ScriptStore> scriptsProvider) {
    this.webServerProvider = webServerProvider;
    this.scriptsProvider = scriptsProvider;
  }

  public static MembersInjector<VeilMusicApp> create(Provider<InAppWebServer> webServerProvider,
      Provider<ScriptStore> scriptsProvider) {
    return new VeilMusicApp_MembersInjector(webServerProvider, scriptsProvider);
  }

  @Override
  public void injectMembers(VeilMusicApp instance) {
    // Each injectMembers call invokes get() on both providers, so whether instances are shared
    // depends on how the providers are scoped.
    injectWebServer(instance, webServerProvider.get());
    injectScripts(instance, scriptsProvider.get());
  }

  /**
   * Writes the field directly with no checks, and it can also be called on its own to set just
   * this one field.
   */
  public static void injectWebServer(VeilMusicApp instance, InAppWebServer webServer) {
    instance.webServer = webServer;
  }

  public static void injectScripts(VeilMusicApp instance, ScriptStore scripts) {
    instance.scripts = scripts;
  }
}
