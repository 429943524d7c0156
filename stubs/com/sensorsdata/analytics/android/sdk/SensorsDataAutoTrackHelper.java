package com.sensorsdata.analytics.android.sdk;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Plain stand-in for the Sensors Data analytics SDK (not served): a dialog click is only logged.
 */
public class SensorsDataAutoTrackHelper {
    public static void trackDialog(DialogInterface dialog, int which) {
        Log.i("SensorsData", "dialog click: " + which);
    }
}
