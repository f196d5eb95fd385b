/*
 * Wraps the service in a WeakReference, so a client must check get() for null once the service has
 * been collected.
 */
package clar.amharicquran.luna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that outlives the
 * service does not keep it alive.
 */
public class LocalBinder<T> extends Binder
{
   public final WeakReference<T> serviceRef;

   public LocalBinder(T service)
   {
      serviceRef = new WeakReference<>(service);
   }
}
