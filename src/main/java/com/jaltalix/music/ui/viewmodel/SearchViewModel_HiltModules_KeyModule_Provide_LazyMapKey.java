/*
 * Holds SearchViewModel's class name as a string, the lazy key for KeyModule's entry.
 */
package com.jaltalix.music.ui.viewmodel;

public final class SearchViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.jaltalix.music.ui.viewmodel.SearchViewModel";

  static SearchViewModel keepFieldType;
}
