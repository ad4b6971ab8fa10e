package com.mivorio.dev245803.app338311;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the screens' about dialog: the app's name with an OK button.
 */
public final class DialogFactory {

    public static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(ActivityHelper.getAppName(activity, 0))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
