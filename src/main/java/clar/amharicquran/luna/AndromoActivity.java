/*
 * Gives content screens a fixed lifecycle. onCreate has the subclass set its layout, onPostCreate
 * applies colours after the subclass's own onCreate, and onResume loads ads whenever the subclass
 * enables them. Subclasses supply the layout, title, toolbar choice and colouring through the
 * abstract methods. initViews only finds the toolbar once setContentLayout has run.
 */
package clar.amharicquran.luna;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's content screens: it sets the content layout, sets up the toolbar and
 * applies the colours once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
   protected Toolbar toolbar;

   protected abstract boolean isAdsEnabled();

   protected abstract void setContentLayout();

   protected abstract String getScreenName();

   public abstract String[] getActivityClasses();

   protected abstract boolean hasToolbar();

   protected abstract String getActivityTitleText();

   /**
    * Minus one for either colour means the theme's own.
    */
   protected abstract void applyColors(int backgroundColor, int primaryColor);

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Runs right after super.onCreate, so the layout already exists when the subclass's onCreate
      // goes on to look up its views.
      setContentLayout();
   }

   /**
    * Runs after the subclass's onCreate, so the views it inflated there are coloured too.
    */
   @Override
   protected void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);
      applyColors(-1, -1);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      // Checked on every resume, so ads load again each time the screen comes back to the
      // foreground.
      if (isAdsEnabled())
         loadAds();
   }

   protected void initViews()
   {
      if (hasToolbar())
      {
         toolbar = (Toolbar)findViewById(R.id.toolbar);
         // A layout with no R.id.toolbar leaves toolbar null, and then neither the support action
         // bar nor the title is set here.
         if (toolbar != null)
         {
            setSupportActionBar(toolbar);
            setTitle(getActivityTitleText());
         }
      }
   }

   /**
    * Subclasses that show ads add them here; the base screen has none of its own.
    */
   public void loadAds()
   {
   }

   protected boolean inflateOptionsMenu(MenuInflater inflater, Menu menu)
   {
      // Returns whatever the default onCreateOptionsMenu returns for this menu.
      return super.onCreateOptionsMenu(menu);
   }
}
