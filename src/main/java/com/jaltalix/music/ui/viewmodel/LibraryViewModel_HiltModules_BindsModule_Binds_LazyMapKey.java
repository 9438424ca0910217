/*
 * Stores LibraryViewModel's fully qualified name as the lazy class key string for
 * BindsModule.binds.
 */
package com.jaltalix.music.ui.viewmodel;

public final class LibraryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.jaltalix.music.ui.viewmodel.LibraryViewModel";

  static LibraryViewModel keepFieldType;
}
