/*
 * Base for the player screens. onCreate sets the subclass's layout and, only when isToolbarEnabled
 * is true, installs R.id.toolbar as the action bar. onPostCreate then reports the toolbar's
 * background colour through onToolbarSwatchReady. The remaining methods are defaults a screen
 * overrides; as shown, they report no toolbar, no analytics strings, no parent classes and no
 * detail or parent-reachable state.
 */
package com.cyvario.acc;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

//The base of every player screen: its layout, its toolbar and the hooks a screen overrides.
public abstract class AndromoActivity extends AppCompatActivity {

  //Tells whether a screen's parent screen can be reached from it.
  public static class ParentChecker {
    //Reachable when the activity names a parent class; the style the screens pass changes nothing.
    public boolean isReachable(AndromoActivity activity, String style) {
      return activity.getParentClassNamesArray().length > 0;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before the toolbar lookup below, because findViewById finds nothing
    // until a content view exists.
    setContentView();
    if (isToolbarEnabled()) {
      // The cast needs R.id.toolbar to be a support Toolbar in every layout whose screen turns the
      // toolbar on.
      setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
  }

  //The screen looks up the views the toolbar's colours are given to after super.onCreate, so
  //they are handed over once its onCreate has returned. -1 is no colour: the screen then takes
  //the text colour from the toolbar theme.
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Drawable background = isToolbarEnabled() ? findViewById(R.id.toolbar).getBackground() : null;
    // Only a plain ColorDrawable yields a colour. A gradient, an image or a missing background
    // passes -1, and so does a screen with the toolbar off.
    int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
    onToolbarSwatchReady(backgroundColor, -1);
  }

  //Sets the screen's layout, which holds the view R.id.toolbar.
  protected abstract void setContentView();

  protected void setToolbarTitle(int stringRes) {
    setTitle(stringRes);
  }

  //The toolbar's background colour and the colour for what is drawn on it, each -1 for none.
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
  }

  //Ends a screen's onCreateOptionsMenu once it has inflated its items; no screen asks for more.
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
    return super.onCreateOptionsMenu(menu);
  }

  //A hook for ads that load late: the screens load theirs in onCreate, nothing calls it here.
  public void onDelayedAdLoad() {
  }

  protected boolean isToolbarEnabled() {
    // With false, onCreate installs no toolbar and onPostCreate reports -1, so a screen whose
    // layout has a toolbar must override this.
    return false;
  }

  protected String getActivityTitleForAnalytics() {
    return null;
  }

  protected String getActivityTypeForAnalytics() {
    return null;
  }

  public String[] getParentClassNamesArray() {
    // An empty array makes ParentChecker report the parent as unreachable.
    return new String[0];
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }
}
