/*
 * Stands in for the Android host under Robolectric. service() builds each service once, keeps it
 * in a static map and registers its binder for the known bind actions. run() delivers
 * started-service intents to those same instances and idles the main looper between them. await()
 * repeats run() while polling a condition, so work on background threads can finish. Tests must
 * call reset() first, because the map and the patched statics outlive a single test.
 */
package clar.amharicquran.luna;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part that Robolectric leaves out: it runs started services and answers binds with live ones. */
final class Host
{
   /**
    * null covers binds whose intent has no action; every action is given the same live binder.
    */
   private static final String[] BIND_ACTIONS = { null, "clar.amharicquran.luna.audio.action.START",
         "clar.amharicquran.luna.audio.action.PLAY", "clar.amharicquran.luna.AudioCache.action.START" };
   private static final Map<Class<?>, Service> services = new HashMap<>();
   /**
    * Increases with each delivered intent, so every onStartCommand call gets a new start id.
    */
   private static int startId;

   static Application app()
   {
      return RuntimeEnvironment.getApplication();
   }

   /** Forgets the previous test's services, broadcast receivers and shared registries. */
   static void reset()
   {
      services.clear();
      // Setting the broadcast manager's singleton to null drops every receiver an earlier test
      // registered; cacheMaps is set to null the same way.
      setStatic(LocalBroadcastManager.class, "mInstance", null);
      setStatic(AudioCacheService.class, "cacheMaps", null);
      Podcast37264_PlaylistManager.setPlaylist(null);
   }

   static <T extends Service> T service(Class<T> c)
   {
      Service s = services.get(c);
      if (s == null)
      {
         // Only onCreate runs here; started intents reach the service through run().
         s = Robolectric.buildService(c).create().get();
         services.put(c, s);
         ComponentName name = new ComponentName(app(), c);
         for (String action : BIND_ACTIONS)
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                  new Intent(action, null, app(), c), name, s.onBind(new Intent(action, null, app(), c)));
      }
      return c.cast(s);
   }

   /** Runs each started service intent on its live service until none is left. */
   @SuppressWarnings("unchecked")
   static void run()
   {
      // Idling first lets posted main-thread work start services before the queue is drained.
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent;
      while ((intent = shadowOf(app()).getNextStartedService()) != null)
      {
         try
         {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(c).onStartCommand(intent, 0, ++startId);
         }
         catch (ClassNotFoundException e)
         {
            throw new AssertionError(e);
         }
         // Idling after each delivery lets that delivery start further services, which the loop
         // then picks up.
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   static void await(BooleanSupplier condition)
   {
      // Polls every 10 ms for up to 10 seconds and calls run() between checks, so intents started
      // from background threads are delivered.
      long end = System.currentTimeMillis() + 10000;
      run();
      while (!condition.getAsBoolean())
      {
         if (System.currentTimeMillis() > end)
            fail("condition not met in 10 s");
         try
         {
            Thread.sleep(10);
         }
         catch (InterruptedException e)
         {
            throw new AssertionError(e);
         }
         run();
      }
   }

   static List<Intent> received(String... actions)
   {
      final List<Intent> list = new ArrayList<>();
      IntentFilter filter = new IntentFilter();
      for (String action : actions)
         filter.addAction(action);
      // With the default category in the filter, broadcasts that carry that category still match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            list.add(intent);
         }
      }, filter);
      // The returned list fills as matching broadcasts arrive.
      return list;
   }

   private static void setStatic(Class<?> c, String field, Object value)
   {
      try
      {
         Field f = c.getDeclaredField(field);
         f.setAccessible(true);
         f.set(null, value);
      }
      catch (ReflectiveOperationException e)
      {
         throw new AssertionError(e);
      }
   }
}
