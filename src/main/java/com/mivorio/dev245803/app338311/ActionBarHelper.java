package com.mivorio.dev245803.app338311;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The feed screen's action bar helpers; they hand on to ActivityHelper.
 */
public final class ActionBarHelper {

    public static int getDefaultStyle(Activity activity) {
        return ActivityHelper.getActionBarColor(activity);
    }

    /** Sets the home button; the title stays the screen's own. */
    public static void configure(ActionBar actionBar, boolean showHomeAsUp, boolean showsRefresh) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public static void applyStyle(Activity activity, ActionBar actionBar, int style) {
        ActivityHelper.applyActionBarColor(activity, actionBar, style);
    }

    public static void applyStyle(ActionBar actionBar, int style) {
        ActivityHelper.updateActionBar(actionBar, style);
    }

    public static boolean handleItem(Activity activity, MenuItem item) {
        return ActivityHelper.handleOptionsItem(activity, item);
    }
}
