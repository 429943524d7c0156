package com.dorvivel.yjroottools.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Replacement for the yjroottools device helper (not served): the device id is ANDROID_ID.
 */
public class DeviceHelper {
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
