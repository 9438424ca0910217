/*
 * Stores NavigationViewModel's fully qualified name as the lazy class key string for
 * BindsModule.binds.
 */
package com.jaltalix.music.ui.viewmodel;

public final class NavigationViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.jaltalix.music.ui.viewmodel.NavigationViewModel";

  static NavigationViewModel keepFieldType;
}
