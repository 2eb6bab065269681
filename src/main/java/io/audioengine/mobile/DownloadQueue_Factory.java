package io.audioengine.mobile;

import dagger.internal.Factory;

/**
 * Dagger factory that builds a new DownloadQueue on every get(). Any single-instance scoping is left to the
 * component.
 */
public final class DownloadQueue_Factory implements Factory<DownloadQueue> {
  private static final DownloadQueue_Factory INSTANCE = new DownloadQueue_Factory();

  @Override
  public DownloadQueue get() {
    return new DownloadQueue();
  }

  public static DownloadQueue_Factory create() {
    return INSTANCE;
  }

  public static DownloadQueue newInstance() {
    return new DownloadQueue();
  }
}
