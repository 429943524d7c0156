/*
 * Builds the update-check URL. The server base comes from a string resource, and the query carries
 * the API version set through setActApi plus the local app and package details read from
 * CUpdateManager's result.
 */
package com.dorvivel.rnupdate.local;

import android.content.Context;

import com.dorvivel.rnupdate.R;
import com.dorvivel.rnupdate.local.modules.CUpdateData;
import com.dorvivel.rnupdate.local.modules.CUpdateManager;

import okhttp3.HttpUrl;

/**
 * 检更接口参数
 */
public class CRApiHelper {
    /**
     * Shared by every call, and null until setActApi is called.
     */
    private static String sActApi;

    /**
     * 设置检更接口版本
     */
    public static void setActApi(Context context, String apiVersion) {
        // The context is not used; only the version string is kept.
        sActApi = apiVersion;
    }

    /**
     * 检更地址：服务器地址取自字符串资源 cupdate_check_url（宿主 App 可覆盖），带上本地版本信息
     */
    static String getCheckUrl(Context context) {
        CUpdateData data = CUpdateManager.getResultBySync(context);
        return HttpUrl.get(context.getString(R.string.cupdate_check_url)).newBuilder()
                .addQueryParameter("apiVersion", sActApi)
                .addQueryParameter("appVer", data.getAppVer())
                .addQueryParameter("resVer", data.getCurVer())
                .addQueryParameter("bundleMD5", data.getCurBundleMD5())
                .addQueryParameter("assetMD5", data.getCurAssetMD5())
                .addQueryParameter("udid", data.getUdid())
                .build().toString();
    }
}
