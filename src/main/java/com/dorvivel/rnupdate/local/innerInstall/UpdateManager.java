/*
 * Downloads an APK, checks or requests the permission to install unknown apps, and launches the
 * system installer. A single instance, created on first getInstance, holds the OkHttp client and
 * the latest download call, so cancel can stop it. Permission requests go through a headless
 * ResultFragment that opens the settings page and, on return, re-checks the permission and reports
 * granted or denied. The path passed to onDownloadSuccess is the one installAPK takes.
 */
package com.dorvivel.rnupdate.local.innerInstall;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.dorvivel.rnupdate.local.innerInstall.utils.ActForResultCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * APK 下载与安装
 */
public class UpdateManager {
    /**
     * Request code for the settings page; ResultFragment does not compare it when the result comes
     * back.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 10086;
    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * Only the most recent call is kept, so cancel affects only that one.
     */
    private Call mCall;

    /**
     * The holder class is initialised on first access, so the JVM creates the instance lazily and
     * exactly once.
     */
    private static class Holder {
        private static final UpdateManager INSTANCE = new UpdateManager();
    }

    public static UpdateManager getInstance() {
        return Holder.INSTANCE;
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(String downloadApkPath);

        void onDownloading(int progress);

        void onDownloadFailed();
    }

    public interface InstallPermissionCallBack {
        void onGranted();

        void onDenied();
    }

    public interface InstallCallBack {
        void onSuccess();

        void onFail(Exception e);
    }

    /**
     * 下载 apk 到 App 的 files 目录，进度经 DownloadResponseBody 回调
     */
    public void download(Context context, String url, final OnDownloadListener listener) {
        // Every download writes to the same update.apk, replacing the previous one.
        final File file = new File(context.getFilesDir(), "update.apk");
        mCall = mClient.newCall(new Request.Builder().url(url).build());
        // These callbacks run on OkHttp's background thread, not the main thread.
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response and the file sink are both closed whether the copy succeeds or
                // fails.
                try (Response r = response; BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    // A non-2xx status takes the same failure path as an I/O error.
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    sink.writeAll(new DownloadResponseBody(r, 0, listener).source());
                } catch (IOException e) {
                    // The return keeps onDownloadSuccess from also firing. A cancelled call ends
                    // here or in onFailure.
                    listener.onDownloadFailed();
                    return;
                }
                listener.onDownloadSuccess(file.getAbsolutePath());
            }
        });
    }

    /**
     * 取消下载，下载随之以失败结束
     */
    public void cancel() {
        if (mCall != null) mCall.cancel();
    }

    public void checkInstallPermission(Activity activity, InstallPermissionCallBack callBack) {
        // Before Android O, installing unknown apps was not a per-app runtime permission, so it
        // counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
            callBack.onGranted();
        } else {
            callBack.onDenied();
        }
    }

    /**
     * 打开"安装未知应用"设置页，返回后重新检查权限
     */
    public void openInstallPermissionSetting(final Activity activity, final InstallPermissionCallBack callBack) {
        ResultFragment fragment = new ResultFragment();
        // The package: URI opens the settings page for this app.
        fragment.mIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        fragment.mCallback = new ActForResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // The result code is not used; the permission itself is read again.
                checkInstallPermission(activity, callBack);
            }
        };
        activity.getFragmentManager().beginTransaction().add(fragment, "install_permission").commitAllowingStateLoss();
        // Runs the add immediately, so the fragment's onCreate starts the settings activity before
        // this method returns.
        activity.getFragmentManager().executePendingTransactions();
    }

    public void installAPK(Activity activity, String downloadApkPath, InstallCallBack callBack) {
        try {
            // The authority must match a FileProvider declared for this package, and the path must
            // lie in one of its roots. Otherwise getUriForFile throws and onFail gets the
            // exception.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                    new File(downloadApkPath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, and NEW_TASK lets it start
            // in its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            // onSuccess means the installer was started, not that the installation finished.
            callBack.onSuccess();
        } catch (Exception e) {
            callBack.onFail(e);
        }
    }

    /**
     * 代为 startActivityForResult，把结果交给 ActForResultCallback
     */
    public static class ResultFragment extends Fragment {
        private Intent mIntent;
        private ActForResultCallback mCallback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // mIntent and mCallback must be set before the fragment is added, because onCreate
            // uses the intent at once.
            startActivityForResult(mIntent, REQUEST_INSTALL_PERMISSION);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The fragment removes itself before passing on the result, so it does not stay
            // attached.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            mCallback.onActivityResult(resultCode, data);
        }
    }
}
