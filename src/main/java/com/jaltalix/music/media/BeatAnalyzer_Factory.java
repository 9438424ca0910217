/*
 * Hands out BeatAnalyzer objects; get and newInstance both build a new analyzer on every call.
 */
package com.jaltalix.music.media;

import dagger.internal.Factory;

public final class BeatAnalyzer_Factory implements Factory<BeatAnalyzer> {
  @Override
  public BeatAnalyzer get() {
    return newInstance();
  }

  public static BeatAnalyzer_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BeatAnalyzer newInstance() {
    return new BeatAnalyzer();
  }

  /**
   * The nested holder creates the shared factory only when create first touches it.
   */
  private static final class InstanceHolder {
    static final BeatAnalyzer_Factory INSTANCE = new BeatAnalyzer_Factory();
  }
}
