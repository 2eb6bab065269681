package io.audioengine.mobile;

import dagger.internal.Factory;

/**
 * Dagger factory that builds a new DownloadEventBus on every get(). Any single-instance scoping is left to the
 * component.
 */
public final class DownloadEventBus_Factory implements Factory<DownloadEventBus> {
  private static final DownloadEventBus_Factory INSTANCE = new DownloadEventBus_Factory();

  @Override
  public DownloadEventBus get() {
    return new DownloadEventBus();
  }

  public static DownloadEventBus_Factory create() {
    return INSTANCE;
  }

  public static DownloadEventBus newInstance() {
    return new DownloadEventBus();
  }
}
