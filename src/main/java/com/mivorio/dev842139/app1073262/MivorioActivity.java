/*
 * Sets up the screen's layout and action bar in onCreate, asking each subclass through abstract
 * hooks whether the bar is shown and whether Up is offered. Up is handled by finishing the screen.
 * ParentChecker lets a subclass answer isParentReachable by checking its listed parent classes
 * against the activities declared in the package.
 */
package com.mivorio.dev842139.app1073262;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The screen's layout comes from the setContentView() hook, and its
 * title is shown in the action bar, which also offers Up when the screen has a parent to return to.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent is in the app: true when one of the class names the screen
     * lists in getParentClassNamesArray() is a declared activity. Every screen asks with the
     * "material" navigation style, the only one the app has.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            // The first declared name is enough; an empty array gives false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class that is not
                    // declared, and the loop then tries the next name.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            return false;
        }
    }

    /** Sets the screen's layout; called from onCreate before the action bar is set up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    // Analytics are not part of this build; the screens still name themselves for it.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before getSupportActionBar is read, so a layout that supplies the bar has
        // done so before it is set up.
        setContentView();

        ActionBar actionBar = getSupportActionBar();

        // With no action bar, as under a theme without one, neither hiding nor Up is applied.
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                // A hidden bar still gets its Up setting, which takes effect if a subclass shows
                // it again.
                actionBar.hide();
            }

            // Up is offered on detail screens and on screens whose parent is in the app.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        // The title set here is what the action bar shows.
        setTitle(titleId);
    }

    /** Called with the colors picked for the toolbar; -1 means no color was found. */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    /** Called when the ads may be loaded later than onCreate; the screens reload their banner. */
    public void onDelayedAdLoad() {
    }

    /**
     * Menu creation shared by the screens, after they inflated their own items. The app has no
     * common items, so addCommonItems adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The inflater and addCommonItems are not used; the result is the base class's answer for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the parent screen that opened this one.
        if (item.getItemId() == android.R.id.home) {
            // Finishing, rather than starting the parent class, shows whatever screen lies below
            // this one in the back stack, and the same applies to detail screens.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
