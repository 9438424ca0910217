/*
 * Declares the method Dagger implements to fill a MainActivity's injected fields.
 */
package com.jaltalix.music;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
