/*
 * Exposes the hot-update and APK-install flow to JavaScript as the native module named CUpdate.
 * Check, update and result requests hand a one-shot listener to CUpdateManager. They resolve their
 * promise with the shared result object, converted through Gson to JSON and then to a WritableMap.
 * APK download resolves once on success and streams progress as PROGRESS events. Install first
 * checks the install permission and, when it is denied, offers a dialog that opens the permission
 * setting. The module also shows and hides the restart overlay through RestartManger.
 */
package com.dorvivel.rnupdate.local.modules;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.dorvivel.rnupdate.local.innerInstall.UpdateManager;
import com.dorvivel.yjroottools.modules.CBaseModule;
import com.dorvivel.yjroottools.utils.CReactUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热更新module
 */
public class CUpdateModule extends CBaseModule {

    /**
     * Kept so it can be passed as the Context argument to CUpdateManager.
     */
    private ReactContext mReactContext;

    public CUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @ReactMethod
    public void checkUpdate(String apiVersion, Promise promise){
        // CUpdateManager stores this as the check listener, and that listener only ever receives
        // onCheckComplete.
        CUpdateManager.check(mReactContext, apiVersion, new CUpdateListener() {
            @Override
            public void onUpdateComplete() {

            }

            @Override
            public void onCheckComplete() {
                promise.resolve(getUpdateWritableMap());
            }
        });
    }

    @ReactMethod
    public void update(String apiVersion, Promise promise){
        // Stored as the update listener; it resolves once, when CUpdateManager reports the update
        // as complete.
        CUpdateManager.update(mReactContext, apiVersion, new CUpdateListener() {

            @Override
            public void onUpdateComplete() {
                promise.resolve(getUpdateWritableMap());
            }

            @Override
            public void onCheckComplete() {

            }
        });
    }

    /**
     * 异步获取
     * @param promise
     */
    @ReactMethod
    public void getResult(Promise promise){
        // Resolves immediately unless the stored code is -1. In that case it waits for the next
        // onUpdateComplete.
        CUpdateManager.getResultByAsync(mReactContext, new CUpdateListener() {
            @Override
            public void onUpdateComplete() {
                promise.resolve(getUpdateWritableMap());
            }

            @Override
            public void onCheckComplete() {

            }
        });
    }

    @ReactMethod
    public void applyBundle(Promise promise){
        // 更新app数据
        CUpdateManager.initLocal(mReactContext);
        promise.resolve(getUpdateWritableMap());
    }

    @Override
    public String getName() {
        return "CUpdate";
    }

    private WritableMap getUpdateWritableMap(){
        CUpdateData updateData = CUpdateManager.getResultBySync(mReactContext);
        if(updateData == null) {
            updateData = new CUpdateData();
        }
        try {
            // Gson serializes by field name, so the keys seen in JavaScript follow CUpdateData's
            // field names.
            String json = new Gson().toJson(updateData);
            return CReactUtil.jsonObject2WritableMap(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned when the Gson output cannot be parsed as a JSONObject; the promise is then
        // resolved with null.
        return null;
    }

    /**
     * 下载更新apk包
     */
    @ReactMethod
    public void downloadApk(String url, Promise promise) {
        // A promise can settle only once, so success and failure settle it while progress goes out
        // as repeated events.
        UpdateManager.getInstance().download(getReactApplicationContext(), url,
                new UpdateManager.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(String downloadApkPath) {
                        WritableMap event = Arguments.createMap();
                        event.putString("status", "SUCCESS");
                        event.putString("filePath", downloadApkPath);
                        promise.resolve(event);
                    }

                    @Override
                    public void onDownloading(int progress) {
                        WritableMap event = Arguments.createMap();
                        // Progress is sent as a string, e.g. 25 becomes "25".
                        event.putString("progress", progress + "");
                        sendEvent("PROGRESS", event);
                    }

                    @Override
                    public void onDownloadFailed() {
                        promise.reject(new Throwable("FAILED"));
                    }
                });
    }

    @ReactMethod
    public void cancleDownloadApk() {
        UpdateManager.getInstance().cancel();
    }

    @ReactMethod
    private void sendEvent(String eventName, Object params) {
        // Emits through the device event emitter, so JavaScript receives it by listening for the
        // event name.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @ReactMethod
    public void installApk(String downloadApkPath, Promise promise) {
        // The promise is settled only inside install, after permission is granted either here or
        // from the settings screen.
        UpdateManager.getInstance().checkInstallPermission(getCurrentActivity(), new UpdateManager.InstallPermissionCallBack() {
            @Override
            public void onGranted() {
                install(downloadApkPath, promise);
            }

            @Override
            public void onDenied() {
                // The negative button only closes the dialog; the positive one opens the
                // install-permission setting.
                new AlertDialog.Builder(getCurrentActivity())
                        .setTitle("温馨提示")
                        .setMessage("必须授权才能安装APK，请设置允许安装")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UpdateManager.getInstance().openInstallPermissionSetting(getCurrentActivity(), new UpdateManager.InstallPermissionCallBack() {
                                    @Override
                                    public void onGranted() {
                                        install(downloadApkPath, promise);
                                    }

                                    @Override
                                    public void onDenied() {
                                        // On a second denial a toast is shown.
                                        Toast.makeText(getReactApplicationContext(), "我需要权限才能安装！", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                // Reports the dialog click to the Sensors Data analytics SDK.
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        }).create().show();
            }
        });

    }

    private void install(String downloadApkPath, Promise promise) {
        UpdateManager.getInstance().installAPK(getCurrentActivity(), downloadApkPath, new UpdateManager.InstallCallBack() {
            @Override
            public void onSuccess() {
                // Resolves with the string INSTALL_SUCCESS rather than a map.
                promise.resolve("INSTALL_SUCCESS");
            }

            @Override
            public void onFail(Exception e) {
                promise.reject(new Throwable("INSTALL_FAIL"));
            }
        });
    }

    /**
     * 显示重启覆盖层
     * @param options
     * options 格式如下：{
     *     timeoutTips: int // 超时时间，超过该时间显示预警文案，单位：秒。用于加载时长较长的场景（如：代码更新后重启加载到预警会显示预警文案）
     * }
     */
    @ReactMethod
    public void showRestartView(ReadableMap options) {
        // Null options and options without timeoutTips both fall back to 20 seconds.
        if(options == null) {
            RestartManger.showRestartView(getCurrentActivity(), 20);
            return;
        }
        // 超时时间，超过该时间显示预警文案，单位：秒
        if(options.hasKey("timeoutTips")) {
            int timeoutTips = options.getInt("timeoutTips");
            RestartManger.showRestartView(getCurrentActivity(), timeoutTips);
        } else {
            RestartManger.showRestartView(getCurrentActivity(), 20);
        }
    }

    /**
     * 隐藏重启覆盖层
     */
    @ReactMethod
    public void hideRestartView() {
        RestartManger.hideRestartView(getCurrentActivity());
    }

}
