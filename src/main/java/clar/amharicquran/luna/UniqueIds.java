/*
 * Hands out increasing ints from a thread-safe counter seeded with the clock's low 20 bits, so the
 * seed is 0 to 1048575.
 */
package clar.amharicquran.luna;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ for each call within the process.
 */
public final class UniqueIds
{
   private static final AtomicInteger last = new AtomicInteger((int)(System.currentTimeMillis() & 0xFFFFF));

   private UniqueIds()
   {
   }

   public static int next()
   {
      return last.incrementAndGet();
   }
}
