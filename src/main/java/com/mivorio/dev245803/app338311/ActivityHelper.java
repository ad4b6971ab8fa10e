package com.mivorio.dev245803.app338311;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The station screens' shared action bar, menu and naming helpers.
 */
public final class ActivityHelper {

    /** Gives each screen its title, looked up once per key. */
    public static class TitleProvider {
        private final Map<String, String> titles = new HashMap<String, String>();

        /** The screen's label from the manifest, or the app's name when it has none. */
        public String getTitle(Context context, String key) {
            String title = titles.get(key);
            if (title == null) {
                title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle())
                        : context.getString(R.string.app_name);
                titles.put(key, title);
            }
            return title;
        }
    }

    /** The action bar colour the app's resources give. */
    public static int getActionBarColor(Activity activity) {
        return activity.getResources().getColor(R.color.action_bar);
    }

    public static void setupActionBar(ActionBar actionBar, boolean showHomeAsUp, String title) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        actionBar.setTitle(title);
    }

    public static void applyActionBarColor(Activity activity, ActionBar actionBar, int color) {
        updateActionBar(actionBar, color);
    }

    public static void updateActionBar(ActionBar actionBar, int color) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /** Home closes the screen; other items are left to the caller. */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }

    /** The app's name as the launcher shows it. */
    public static String getAppName(Context context, int actionBarColor) {
        PackageManager packageManager = context.getPackageManager();
        return String.valueOf(context.getApplicationInfo().loadLabel(packageManager));
    }
}
