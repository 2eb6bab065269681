package io.audioengine.mobile;

import dagger.internal.Factory;

/**
 * Dagger factory that builds a new DownloadRequestBus on every get(). Any single-instance scoping is left to the
 * component.
 */
public final class DownloadRequestBus_Factory implements Factory<DownloadRequestBus> {
  private static final DownloadRequestBus_Factory INSTANCE = new DownloadRequestBus_Factory();

  @Override
  public DownloadRequestBus get() {
    return new DownloadRequestBus();
  }

  public static DownloadRequestBus_Factory create() {
    return INSTANCE;
  }

  public static DownloadRequestBus newInstance() {
    return new DownloadRequestBus();
  }
}
