/*
 * Builds the preferences activity, checks its action-bar title and up affordance, and finds the
 * play-mode list in the fragment under podcast_pref_content. The list's summary must follow the
 * chosen value, while getDefaultPlayMode reads the same stored setting. Selecting home must finish
 * the activity.
 */
package clar.amharicquran.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
   @Test
   public void choosingThePlayModeShowsItAndUpCloses()
   {
      ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
      PodcastPreferences activity = controller.get();
      assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());
      assertTrue((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
      PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
            .findFragmentById(R.id.podcast_pref_content);
      ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
      // With nothing stored yet, the summary reads Stream and the static reader gives STREAM, so
      // the default value maps to that entry.
      assertEquals("Stream", mode.getSummary().toString());
      assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

      // setValue stores the value directly without any click, yet both the summary and
      // getDefaultPlayMode must reflect DOWNLOAD at once.
      mode.setValue("DOWNLOAD");
      assertEquals("Download", mode.getSummary().toString());
      assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

      // A RoboMenuItem with android.R.id.home takes the place of tapping the up arrow.
      activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
      assertTrue(activity.isFinishing());
   }
}
