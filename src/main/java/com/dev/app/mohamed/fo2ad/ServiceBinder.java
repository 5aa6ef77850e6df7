/*
 * Holds the service only weakly, so a client that keeps the binder does not keep the service
 * alive; get() may return null.
 */
package com.dev.app.mohamed.fo2ad;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

  public final WeakReference<T> serviceReference;

  public ServiceBinder(final T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
