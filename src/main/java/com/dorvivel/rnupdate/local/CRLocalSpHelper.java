/*
 * Keeps version, bundle MD5 and assets MD5 in the private cr_local preferences. One set is for the
 * package in use, and another, under the NEW key prefix, is for the staged package; applyNew
 * copies the staged values over the current ones.
 */
package com.dorvivel.rnupdate.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地包信息：当前使用的包，以及以 "new_" 为前缀的待生效包
 */
public class CRLocalSpHelper {
    static final String CUR = "";
    static final String NEW = "new_";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("cr_local", Context.MODE_PRIVATE);
    }

    /**
     * An absent value reads as an empty string.
     */
    public static String getVersion(Context context) {
        return sp(context).getString(CUR + "version", "");
    }

    public static String getBundleMd5(Context context) {
        return sp(context).getString(CUR + "bundle_md5", "");
    }

    public static String getAssetsMd5(Context context) {
        return sp(context).getString(CUR + "assets_md5", "");
    }

    /**
     * commit writes before returning, so the values are stored by the time the caller moves on.
     */
    static void save(Context context, String prefix, String version, String bundleMd5, String assetsMd5) {
        sp(context).edit().putString(prefix + "version", version)
                .putString(prefix + "bundle_md5", bundleMd5)
                .putString(prefix + "assets_md5", assetsMd5).commit();
    }

    /**
     * 待生效包的信息成为当前包的信息
     */
    static void applyNew(Context context) {
        SharedPreferences sp = sp(context);
        // The staged keys are left in place, and a missing one copies over as an empty string.
        save(context, CUR, sp.getString(NEW + "version", ""), sp.getString(NEW + "bundle_md5", ""),
                sp.getString(NEW + "assets_md5", ""));
    }
}
