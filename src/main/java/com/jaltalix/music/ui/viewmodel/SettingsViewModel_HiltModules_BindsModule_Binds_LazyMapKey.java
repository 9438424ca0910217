/*
 * Holds SettingsViewModel's class name as a string, the lazy key for BindsModule's entry.
 */
package com.jaltalix.music.ui.viewmodel;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.jaltalix.music.ui.viewmodel.SettingsViewModel";

  static SettingsViewModel keepFieldType;
}
