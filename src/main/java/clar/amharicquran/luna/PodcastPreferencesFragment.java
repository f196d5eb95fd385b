/*
 * Shows the podcast preferences from an XML resource and keeps each list preference's summary
 * equal to its selected entry. The change listener is registered in onResume and removed in
 * onPause, so summaries update only while the screen is visible.
 */
package clar.amharicquran.luna;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
   private ListPreference playModePreference;

   @Override
   public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
   {
      addPreferencesFromResource(R.xml.podcast_preferences);
      playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
   }

   @Override
   public void onPause()
   {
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
      // Sets the play mode summary on every resume, since changes made while paused were not heard
      // by the listener.
      playModePreference.setSummary(playModePreference.getEntry().toString());
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (prefs != null) {
         prefs.registerOnSharedPreferenceChangeListener(this);
      }
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      // Looks up the changed key on this screen; keys not shown here return null and are ignored.
      Preference pref = findPreference(key);
      if (pref != null){
         if (pref instanceof ListPreference)
         {
            // Only list preferences get a summary update, showing the readable entry rather than
            // the stored value.
            pref.setSummary(((ListPreference) pref).getEntry());
         }
      }
   }

}
