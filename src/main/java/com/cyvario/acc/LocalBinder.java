/*
 * Holds the service only weakly, so a client that keeps the binder does not keep the service
 * alive; reference.get() returns null once the service is collected.
 */
package com.cyvario.acc;

import android.os.Binder;

import java.lang.ref.WeakReference;

//What a local service's onBind returns: the bound client reads the service from it.
public class LocalBinder<S> extends Binder {
  public final WeakReference<S> reference;

  public LocalBinder(S service) {
    reference = new WeakReference<>(service);
  }
}
