/*
 * One field, set once at construction.
 */
package com.syriVan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: it holds a weak reference to the service itself,
 * which the clients read through reference.get().
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> reference;

  public ServiceBinder(T _service) {
    // Being weak, the reference lets the service be collected while a client still holds the
    // binder; get() then returns null.
    reference = new WeakReference<>(_service);
  }
}
