package com.weldero.msater.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Common set-up for the app's activities: they are laid out for portrait only.
 */
public class ActivityHelper {

    public static void init(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
