/*
 * Takes a snapshot of an activity's default display size in pixels when constructed and converts
 * it to density-independent pixels; for example, 1920 px at density 2.0 gives 960 dp.
 */
package com.synolix.xciptw.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenMetrics {

    private float widthDp;
    private float heightDp;
    DisplayMetrics metrics;
    private Activity activity;

    public ScreenMetrics(Activity act) {
        activity = act;
        Display display = act.getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = act.getResources().getDisplayMetrics().density;
        heightDp = metrics.heightPixels / density;
        widthDp = metrics.widthPixels / density;
    }

    public float getWidthDp() {
        return widthDp;
    }

    public float getHeightDp() {
        return heightDp;
    }

    /**
     * Reads the density fresh on each call, not from the snapshot taken in the constructor.
     */
    public float getDensity() {
        return activity.getResources().getDisplayMetrics().density;
    }
}
