/*
 * Static entry point for hot updates, holding one shared result object and the pending listeners
 * in static fields. check and update record the action type and listener, set the API version, and
 * start CRLocalManager.update. setCode, setUpdateType and setUpdateMsg fill the shared result, and
 * onCheckComplete and onUpdateComplete fire the pending listeners. Each listener fires once and is
 * then cleared. getResultBySync refreshes device and current-version fields on every read.
 */
package com.dorvivel.rnupdate.local.modules;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorvivel.rnupdate.local.CRApiHelper;
import com.dorvivel.rnupdate.local.CRLocalFileHelper;
import com.dorvivel.rnupdate.local.CRLocalManager;
import com.dorvivel.rnupdate.local.CRLocalSpHelper;
import com.dorvivel.yjroottools.utils.DeviceHelper;

/**
 * 热更新管理器
 */
public class CUpdateManager {
    /** 回调码 **/
    public static final int CODE_SUCCESS = 0; // 检更成功
    public static final int CODE_LATEST = 1; // 已经是最新版本了
    public static final int CODE_NETWORK_ERROR = 201;
    public static final int CODE_RETDATA_IS_NULL = 202;
    public static final int CODE_MD5_IS_ERROR = 203;
    public static final int CODE_BUNDLE_IS_ERROR = 204;
    public static final int CODE_ASSET_IS_ERROR = 205;
    public static final int CODE_FORCE = 500; // 强制更新
    public static final int CODE_OTHER_ERROR = 300;

    /** 更新方式 **/
    public static final int UPDATE_TYPE_FULL = 1; // 全量更新
    public static final int UPDATE_TYPE_PATCH = 2; // 增量更新

    /** action类型 **/
    public static final int ACTION_TYPE_CHECK = 10; // 检更
    public static final int ACTION_TYPE_UPDATE = 20; // 更新

    /**
     * Shared across all callers. It is created lazily by the setters and getResultBySync, and
     * replaced with a fresh object by initLocal, which drops any earlier code and version info.
     */
    private static CUpdateData mUpdateData;
    private static CUpdateListener mCheckListener;
    /**
     * The listener from update; onUpdateComplete fires it together with mGetResultListener.
     */
    private static CUpdateListener mListener;
    private static CUpdateListener mGetResultListener;
    /**
     * Starts as ACTION_TYPE_UPDATE. check switches it to ACTION_TYPE_CHECK, and it stays that way
     * until update or setActionType changes it.
     */
    private static int mActionType = ACTION_TYPE_UPDATE;

    /**
     * 初始化更新参数
     * @param context
     */
    public static void initLocal(Context context){
        mUpdateData = new CUpdateData();
        CRLocalManager.initLocal(context);
    }

    /**
     * 检更
     * @param context
     * @param apiVersion
     */
    public static void check(Context context, String apiVersion, CUpdateListener listener) {
        mActionType = ACTION_TYPE_CHECK;
        // A second check before the first completes replaces this listener, so only the latest
        // caller is notified.
        mCheckListener = listener;
        CRApiHelper.setActApi(context, apiVersion);
        CRLocalManager.update(context); // 执行检更
    }

    /**
     * 热更新
     * @param context
     * @param apiVersion
     */
    public static void update(Context context, String apiVersion) {
        // Passes no listener, which overwrites any update listener still pending from an earlier
        // call.
        update(context, apiVersion, null);
    }

    /**
     * 热更新
     * @param context
     * @param apiVersion
     * @param listener 更新监听
     */
    public static void update(Context context, String apiVersion, CUpdateListener listener) {
        mActionType = ACTION_TYPE_UPDATE;
        mListener = listener;
        CRApiHelper.setActApi(context, apiVersion);
        CRLocalManager.update(context); // 执行更新
    }

    /**
     * 获取最新的bundle地址
     * @param context
     * @return
     */
    public static String getJSBundleFile(Context context){
        // Path of index.bundle inside the rn_dir_use directory.
        return CRLocalFileHelper.getFilePath(context, "rn_dir_use", "index.bundle");
    }

    /**
     * 获取当前版本
     * @param context
     * @return
     */
    public static String getVersion(Context context){
        return CRLocalSpHelper.getVersion(context);
    }

    /**
     * 更新结果码
     * @param code
     */
    public static void setCode(int code){
        // Lazily creating the object lets a result code be recorded even when initLocal was never
        // called.
        if(mUpdateData == null){
            mUpdateData = new CUpdateData();
        }
        mUpdateData.setCode(code);
    }

    /**
     * 设置更新方式
     * @param updateType
     */
    public static void setUpdateType(int updateType){
        if(mUpdateData == null){
            mUpdateData = new CUpdateData();
        }
        mUpdateData.setSuccessType(updateType);
    }

    /**
     * 设置action类型
     * @param actionType
     */
    public static void setActionType(int actionType){
        mActionType = actionType;
    }

    /**
     * 获取当前的action类型，检更/更新
     * @return
     */
    public static int getActionType(){
        return mActionType;
    }

    /**
     * 设置新版本信息
     * @param newVer
     * @param newMd5
     */
    public static void setUpdateMsg(String newVer, String newMd5, String newAssetMD5, String resMD5, String fullMD5){
        if(mUpdateData == null){
            mUpdateData = new CUpdateData();
        }
        mUpdateData.setNewVer(newVer);
        mUpdateData.setNewBundleMD5(newMd5);
        mUpdateData.setNewAssetMD5(newAssetMD5);
        mUpdateData.setResMD5(resMD5);
        mUpdateData.setPatchFullMD5(fullMD5);
    }

    /**
     * 同步获取最新结果
     * @return
     */
    public static CUpdateData getResultBySync(Context context) {
        // The result object is never null on return, even when context is null.
        if(mUpdateData == null) mUpdateData = new CUpdateData();
        // With no context, the object is returned without refreshing the device and version
        // fields.
        if(context == null) return mUpdateData;
        // Re-read on every call, so these fields reflect what is stored at the moment of the
        // request.
        mUpdateData.setUdid(DeviceHelper.getDeviceId(context));
        mUpdateData.setAppVer(getAppVersion(context));
        mUpdateData.setCurVer(CRLocalSpHelper.getVersion(context));
        mUpdateData.setCurBundleMD5(CRLocalSpHelper.getBundleMd5(context));
        mUpdateData.setCurAssetMD5(CRLocalSpHelper.getAssetsMd5(context));
        return mUpdateData;
    }

    /**
     * 异步获取最新结果
     * @param context
     */
    public static void getResultByAsync(Context context, CUpdateListener listener) {
        mGetResultListener = listener;
        CUpdateData updateData = getResultBySync(context);
        // When the stored code is -1, the listener stays pending and is released later by
        // onUpdateComplete. Otherwise it fires at once and is cleared.
        if(updateData.getCode() == -1) return;
        mGetResultListener.onUpdateComplete();
        mGetResultListener = null;
    }

    /**
     * 检更完毕回调
     */
    public static void onCheckComplete() {
        if(mCheckListener != null) {
            mCheckListener.onCheckComplete();
            mCheckListener = null;
        }
    }

    /**
     * 更新完毕回调
     */
    public static void onUpdateComplete() {
        if(mListener != null) {
            mListener.onUpdateComplete();
            mListener = null;
        }
        // Also releases an async result request left waiting by getResultByAsync.
        if(mGetResultListener != null) {
            mGetResultListener.onUpdateComplete();
            mGetResultListener = null;
        }
    }

    /**
     * 获取App的版本名称
     * @param context
     * @return
     */
    private static String getAppVersion(Context context){
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty string is returned when the package lookup fails.
        return "";
    }
}
