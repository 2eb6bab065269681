package io.audioengine.mobile;

import dagger.internal.Factory;

/**
 * Dagger factory that builds a new PlayerEventBus on every get(). Any single-instance scoping is left to the
 * component.
 */
public final class PlayerEventBus_Factory implements Factory<PlayerEventBus> {
  private static final PlayerEventBus_Factory INSTANCE = new PlayerEventBus_Factory();

  @Override
  public PlayerEventBus get() {
    return new PlayerEventBus();
  }

  public static PlayerEventBus_Factory create() {
    return INSTANCE;
  }

  public static PlayerEventBus newInstance() {
    return new PlayerEventBus();
  }
}
