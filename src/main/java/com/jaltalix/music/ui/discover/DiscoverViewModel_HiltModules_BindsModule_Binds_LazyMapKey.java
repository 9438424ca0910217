/*
 * Stores DiscoverViewModel's fully qualified name as the lazy class key string for
 * BindsModule.binds.
 */
package com.jaltalix.music.ui.discover;

public final class DiscoverViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.jaltalix.music.ui.discover.DiscoverViewModel";

  static DiscoverViewModel keepFieldType;
}
