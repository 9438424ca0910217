/*
 * Stores CollectionViewModel's fully qualified name as the lazy class key string for
 * KeyModule.provide.
 */
package com.jaltalix.music.ui.collection;

public final class CollectionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.jaltalix.music.ui.collection.CollectionViewModel";

  static CollectionViewModel keepFieldType;
}
