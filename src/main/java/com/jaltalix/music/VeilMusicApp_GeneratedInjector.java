/*
 * Declares VeilMusicApp's members-injection method, which SingletonC implements through Dagger.
 */
package com.jaltalix.music;

public interface VeilMusicApp_GeneratedInjector {
  void injectVeilMusicApp(VeilMusicApp veilMusicApp);
}
