/*
 * Screen for the podcast preferences: it hosts PodcastPreferencesFragment in its content area and
 * sets up a toolbar with an up arrow that closes the screen. getDefaultPlayMode lets other code
 * read the chosen play mode from default shared preferences, falling back to STREAM.
 */
package clar.amharicquran.luna;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
   protected Toolbar toolbar;

   /**
    * Reads the "DEFAULT_PLAY_MODE" key written by the preference screen. STREAM is returned when
    * the key is absent, and a stored value must match a PlayMode constant name.
    */
   public static PlayMode getDefaultPlayMode(Context context)
   {
      PlayMode result = PlayMode.STREAM;
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      if (prefs != null) {
         String name = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
         result = PlayMode.valueOf(name);
      }
      return result;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.podcast_preferences_layout);

      // Display the fragment as the main content.
      getSupportFragmentManager().beginTransaction()
              .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
              .commit();

      // Initialize the Toolbar
      toolbar = (Toolbar)findViewById(R.id.toolbar);
      // The toolbar becomes the action bar only if the layout contains one, so the settings below
      // are applied only when an action bar exists.
      if (toolbar != null) setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
         actionBar.setDisplayShowHomeEnabled(true);
         actionBar.setDisplayShowCustomEnabled(false);
         actionBar.setDisplayShowTitleEnabled(true);
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeButtonEnabled(true);
         actionBar.setTitle(R.string.options_menu_preferences);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      final int id = item.getItemId();
      // if go back button (arrow) is pressed in ActionBar
      if (id == android.R.id.home) finish();
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onStart()
   {
      super.onStart();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Reports the stop to ActivityMonitor after the framework's own handling.
      ActivityMonitor.onActivityStopped(this);
   }
}
