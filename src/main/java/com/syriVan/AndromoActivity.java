/*
 * Base activity that builds each screen's layout, turns its toolbar into the action bar and routes
 * the Up button. onCreate calls the subclass's setContentView() first, so the toolbar lookup finds
 * the view that layout has just made. onPostCreate then reports the theme's colorPrimary to
 * onToolbarSwatchReady. Up is resolved by ParentChecker.findParent, which walks
 * getParentClassNamesArray() and keeps the first name the package manager knows as an activity of
 * this package. onOptionsItemSelected starts that parent with CLEAR_TOP and then finishes this
 * screen.
 */
package com.syriVan;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: the screen gives its layout through setContentView(), whose Toolbar (id
 * toolbar) becomes the action bar, and Up goes to the first of its parent classes that is an
 * activity of this app.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  /**
   * Finds the parent a screen's Up goes to: the first of getParentClassNamesArray() that is an
   * activity of this app.
   */
  public static class ParentChecker {
    /** _flavor names the look of the screen; every screen here is "material", found the same way. */
    public boolean isReachable(AndromoActivity _activity, String _flavor) {
      // _flavor is never read, so the answer depends only on whether findParent resolves a
      // declared activity.
      return findParent(_activity) != null;
    }

    /**
     * Package-private so onOptionsItemSelected can reuse the same lookup. A null array, or names
     * none of which resolves, gives null; isReachable is then false, and Up only finishes the
     * screen.
     */
    static ComponentName findParent(AndromoActivity _activity) {
      final String[] names = _activity.getParentClassNamesArray();
      if (names != null) {
        for (final String name : names) {
          // ComponentName(Context, String) pairs the class name with this app's package, so only
          // activities of this package can match.
          final ComponentName parent = new ComponentName(_activity, name);
          try {
            // getActivityInfo throws NameNotFoundException for a component the manifest doesn't
            // declare. The returned info is not kept; only the absence of an exception counts.
            // Example: with names {"A", "B"} and only B declared, A throws, B succeeds, and B is
            // returned.
            _activity.getPackageManager().getActivityInfo(parent, 0);
            return parent;
          } catch (PackageManager.NameNotFoundException e) {
            // Not an activity of this app: the next name is tried.
          }
        }
      }
      return null;
    }
  }

  /** Sets the screen's layout; it holds the Toolbar with id toolbar when isToolbarEnabled(). */
  protected abstract void setContentView();

  /** The screen's title and type for analytics, which this app does not send anywhere. */
  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  /** True when the screen colours the window itself; otherwise the theme's colours stay. */
  protected abstract boolean getHandleCustomWindowColor();

  /** The class names of the screens that Up may go to, in order of preference. */
  public abstract String[] getParentClassNamesArray();

  /** A detail screen shows Up even without a parent, and Up then closes it. */
  protected abstract boolean isDetailActivity();

  /**
   * onCreate reads this together with isDetailActivity() to decide whether the Up arrow appears.
   */
  protected abstract boolean isParentReachable();

  /**
   * When false, onCreate and onPostCreate never look for the toolbar.
   */
  protected abstract boolean isToolbarEnabled();

  @Override
  protected void onCreate(Bundle _savedInstanceState) {
    super.onCreate(_savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      // A layout without R.id.toolbar leaves the action bar untouched; the null checks let that
      // case pass without failing.
      final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          // A detail screen shows Up even when no parent resolves; onOptionsItemSelected then only
          // finishes it.
          actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
      }
    }
  }

  /**
   * Hands the toolbar's colour to onToolbarSwatchReady once the screen's onCreate has built its
   * views. The toolbar has no text colour of its own here, so -1 lets the screen take it from its
   * toolbar theme.
   */
  @Override
  protected void onPostCreate(Bundle _savedInstanceState) {
    super.onPostCreate(_savedInstanceState);
    if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
      // The toolbar is looked up again because onPostCreate cannot know whether onCreate found it.
      // Running after super.onPostCreate means the subclass's onCreate has finished.
      onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }
  }

  /** Called with the toolbar's colour and its text colour, -1 when there is none. */
  protected void onToolbarSwatchReady(int _swatchColor, int _textColor) {
  }

  protected void setToolbarTitle(int _resId) {
    // Once setSupportActionBar has installed the toolbar, setTitle shows the title on it.
    setTitle(_resId);
  }

  /**
   * Ends a screen's onCreateOptionsMenu once it has inflated its own items. The base adds no items
   * of its own, whatever _withBaseItems asks, so the menu shows as the screen made it.
   */
  public boolean onCreateOptionsMenu(MenuInflater _inflater, Menu _menu, boolean _withBaseItems) {
    // The result of AppCompatActivity's onCreateOptionsMenu decides whether the menu shows;
    // _inflater is not used.
    return super.onCreateOptionsMenu(_menu);
  }

  /** Called when ads may be loaded after the screen has shown; no ad service calls it here. */
  public void onDelayedAdLoad() {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem _item) {
    // android.R.id.home is the id the action bar gives its Up button.
    if (_item.getItemId() == android.R.id.home) {
      final ComponentName parent = ParentChecker.findParent(this);
      if (parent != null) {
        // FLAG_ACTIVITY_CLEAR_TOP brings a parent already in the task forward and closes the
        // screens above it, rather than stacking a new copy on top.
        startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      }
      // finish() runs whether or not a parent was found, so Up with no parent simply closes the
      // screen.
      finish();
      return true;
    }
    // Other items go to the framework's handling.
    return super.onOptionsItemSelected(_item);
  }
}
