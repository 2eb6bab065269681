package io.audioengine.mobile;

import dagger.internal.Factory;

/**
 * Dagger factory that builds a new RequestBus on every get(). Any single-instance scoping is left to the
 * component.
 */
public final class RequestBus_Factory implements Factory<RequestBus> {
  private static final RequestBus_Factory INSTANCE = new RequestBus_Factory();

  @Override
  public RequestBus get() {
    return new RequestBus();
  }

  public static RequestBus_Factory create() {
    return INSTANCE;
  }

  public static RequestBus newInstance() {
    return new RequestBus();
  }
}
