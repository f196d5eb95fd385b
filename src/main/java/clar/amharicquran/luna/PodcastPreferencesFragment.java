package clar.amharicquran.luna;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
   private ListPreference playModePreference;

   @Override
   public final void a()
   {
      // The preference manager exists only after super.onCreate, so an earlier call fails at once.
      if (a_4 == null)
      {
         throw new RuntimeException("This should be called after super.onCreate.");
      }
      PreferenceScreen screen = a_4.a(d_3, b());
      // replace the manager's preference screen and post binding its preferences
      PreferenceManager preferenceManager = a_4;
      boolean screenChanged;
      // The screen is only swapped when it differs. The old screen gets l() before it is replaced.
      if (screen != preferenceManager.c)
      {
         if (preferenceManager.c != null)
         {
            preferenceManager.c.l();
         }
         preferenceManager.c = screen;
         screenChanged = true;
      }
      else
      {
         screenChanged = false;
      }
      if (screenChanged && screen != null)
      {
         b = true;
         // Message 1 is posted at most once: only when c is set, and not if one is already queued.
         if (c && !e.hasMessages(1))
         {
            e.obtainMessage(1).sendToTarget();
         }
      }
      // onResume uses this field, so the screen must contain a ListPreference keyed
      // DEFAULT_PLAY_MODE.
      playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
   }

   @Override
   public void onPause()
   {
      // Unregistering here, paired with registering in onResume, means preference changes are only
      // observed while the fragment is resumed.
      super.onPause();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (prefs != null) {
         prefs.unregisterOnSharedPreferenceChangeListener(this);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      playModePreference.a((CharSequence) playModePreference.f().toString());
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (prefs != null) {
         prefs.registerOnSharedPreferenceChangeListener(this);
      }
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      Preference pref = a(key);
      // Keys that are not on this screen return null and are skipped. Only ListPreferences are
      // refreshed.
      if (pref != null){
         if (pref instanceof ListPreference)
         {
            pref.a(((ListPreference) pref).f());
         }
      }
   }

}
