package io.audioengine.mobile;

import dagger.internal.Factory;

/**
 * Dagger factory that builds a new PlayerStateBus on every get(). Any single-instance scoping is left to the
 * component.
 */
public final class PlayerStateBus_Factory implements Factory<PlayerStateBus> {
  private static final PlayerStateBus_Factory INSTANCE = new PlayerStateBus_Factory();

  @Override
  public PlayerStateBus get() {
    return new PlayerStateBus();
  }

  public static PlayerStateBus_Factory create() {
    return INSTANCE;
  }

  public static PlayerStateBus newInstance() {
    return new PlayerStateBus();
  }
}
