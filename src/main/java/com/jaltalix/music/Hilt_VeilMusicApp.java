/*
 * Builds and holds the Hilt singleton component for VeilMusicApp. The component manager keeps a
 * supplier that constructs the component, and generatedComponent() returns whatever the manager
 * gives back. onCreate calls hiltInternalInject(), which casts that component to the app's
 * injector and injects the application at most once.
 */
package com.jaltalix.music;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base class the Hilt Gradle plugin would generate for {@link VeilMusicApp}: builds the
 * singleton component and injects the application's fields before its onCreate body runs.
 */
public abstract class Hilt_VeilMusicApp extends Application implements GeneratedComponentManagerHolder {
  /**
   * Set before the injector call, so a repeated hiltInternalInject() does nothing.
   */
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // The application itself goes into the context module, so @ApplicationContext bindings
      // resolve to it.
      return DaggerVeilMusicApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_VeilMusicApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((VeilMusicApp_GeneratedInjector) generatedComponent()).injectVeilMusicApp(UnsafeCasts.<VeilMusicApp>unsafeCast(this));
    }
  }
}
