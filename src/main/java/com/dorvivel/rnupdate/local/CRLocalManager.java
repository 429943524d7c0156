/*
 * Checks the update server and, for an update, downloads a full or patched package, verifies it
 * and stages it in rn_dir_new; initLocal later swaps it into rn_dir_use. update runs checkOrUpdate
 * on a new thread and reports the result code to CUpdateManager, whose action type picks check or
 * update. Staged metadata is saved under the NEW prefix and promoted when initLocal moves the
 * directory. The downloaded zip stays in the directory, so after the swap rn_dir_use holds
 * package.zip as the base for the next patch.
 */
package com.dorvivel.rnupdate.local;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorvivel.rnupdate.local.model.CRUpdateModel;
import com.dorvivel.rnupdate.local.model.CRUpdateRespModel;
import com.dorvivel.rnupdate.local.modules.CUpdateManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import io.sigpipe.jbsdiff.Patch;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;
import okio.ByteString;

/**
 * 检更与下载：新包校验后放在 rn_dir_new，initLocal 时替换 rn_dir_use
 */
public class CRLocalManager {
    private static final String TAG = "CRLocalManager";
    static final String DIR_USE = "rn_dir_use";
    static final String DIR_NEW = "rn_dir_new";
    static final String PACKAGE = "package.zip"; // 保留的包，供下次增量更新
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * 有待生效的包时，用它替换 rn_dir_use
     */
    public static void initLocal(Context context) {
        File staged = CRLocalFileHelper.getDir(context, DIR_NEW);
        // index.bundle exists here only after a package passed every check and was unzipped. A
        // failed attempt leaves at most package.zip, so it is never applied.
        if (!new File(staged, CRLocalFileHelper.BUNDLE).exists()) return;
        File use = CRLocalFileHelper.getDir(context, DIR_USE);
        // The old directory is cleared so the staged one can take its name.
        CRLocalFileHelper.delete(use);
        // Metadata is promoted only when the rename succeeded.
        if (staged.renameTo(use)) {
            CRLocalSpHelper.applyNew(context);
        }
    }

    /**
     * 按 CUpdateManager 当前的 action 检更或更新，在子线程执行，结束后设置结果码并回调
     */
    public static void update(Context context) {
        // The worker thread holds only the application context.
        final Context appContext = context.getApplicationContext();
        // The action is read once, before the thread starts, so the completion callback matches
        // the job that actually ran.
        final boolean check = CUpdateManager.getActionType() == CUpdateManager.ACTION_TYPE_CHECK;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    code = checkOrUpdate(appContext, check);
                } catch (Exception e) {
                    Log.e(TAG, "update failed", e);
                    code = CUpdateManager.CODE_OTHER_ERROR;
                }
                CUpdateManager.setCode(code);
                if (check) {
                    CUpdateManager.onCheckComplete();
                } else {
                    CUpdateManager.onUpdateComplete();
                }
            }
        }).start();
    }

    private static int checkOrUpdate(Context context, boolean check) throws Exception {
        CRUpdateRespModel resp;
        try {
            // A failed or non-2xx check request becomes CODE_NETWORK_ERROR. A malformed body
            // throws Gson's unchecked exception instead.
            resp = new Gson().fromJson(download(CRApiHelper.getCheckUrl(context)).utf8(), CRUpdateRespModel.class);
        } catch (IOException e) {
            Log.w(TAG, "check failed", e);
            return CUpdateManager.CODE_NETWORK_ERROR;
        }
        CRUpdateModel data = resp.getData();
        if (data == null) {
            Log.w(TAG, "no respData: " + resp.getMsg());
            return CUpdateManager.CODE_RETDATA_IS_NULL;
        }
        if (!data.isCanUpdate()) return CUpdateManager.CODE_LATEST;
        // Update details are recorded on both paths, before the check path returns.
        CUpdateManager.setUpdateMsg(data.getCanUpdateResV(), data.getBundleMD5(), data.getAssetMD5(),
                data.getResMD5(), data.getPatchFullMD5());
        // Check and update report force or plain success the same way.
        int done = data.isForce() ? CUpdateManager.CODE_FORCE : CUpdateManager.CODE_SUCCESS;
        if (check) return done;

        File dir = CRLocalFileHelper.getDir(context, DIR_NEW);
        // Emptied first so files from an earlier attempt cannot mix with the new package.
        CRLocalFileHelper.delete(dir);
        File zipFile = new File(dir, PACKAGE);
        File current = new File(CRLocalFileHelper.getDir(context, DIR_USE), PACKAGE);
        int type;
        String md5;
        ByteString pkg;
        // A patch is used only when the server offers one and a kept package exists to apply it
        // to; otherwise the full package is fetched. The patched result is checked against
        // patchFullMD5 and the full download against resMD5.
        if (!TextUtils.isEmpty(data.getPatchUrl()) && current.exists()) {
            ByteString patch = download(data.getPatchUrl());
            Buffer out = new Buffer();
            // Applies the patch to the old zip entirely in memory, writing the new zip into the
            // buffer.
            Patch.patch(CRLocalFileHelper.read(current).toByteArray(), patch.toByteArray(), out.outputStream());
            pkg = out.readByteString();
            type = CUpdateManager.UPDATE_TYPE_PATCH;
            md5 = data.getPatchFullMD5();
        } else {
            pkg = download(data.getResUrl());
            type = CUpdateManager.UPDATE_TYPE_FULL;
            md5 = data.getResMD5();
        }
        // Written before verification because ZipFile needs a file. On any mismatch below, it
        // stays without an index.bundle beside it, so initLocal ignores it.
        CRLocalFileHelper.write(zipFile, pkg);
        if (!pkg.md5().hex().equals(md5)) return CUpdateManager.CODE_MD5_IS_ERROR;
        try (ZipFile zip = new ZipFile(zipFile)) {
            if (zip.getEntry(CRLocalFileHelper.BUNDLE) == null
                    || !CRLocalFileHelper.read(zip, CRLocalFileHelper.BUNDLE).md5().hex().equals(data.getBundleMD5())) {
                return CUpdateManager.CODE_BUNDLE_IS_ERROR;
            }
            if (!CRLocalFileHelper.assetsMd5(zip).equals(data.getAssetMD5())) return CUpdateManager.CODE_ASSET_IS_ERROR;
            CRLocalFileHelper.unzip(zip, dir);
        }
        // Recorded as staged only after the files are unzipped; initLocal promotes it through
        // applyNew.
        CRLocalSpHelper.save(context, CRLocalSpHelper.NEW, data.getCanUpdateResV(), data.getBundleMD5(), data.getAssetMD5());
        CUpdateManager.setUpdateType(type);
        return done;
    }

    /**
     * Blocks the calling thread and buffers the whole body. A non-2xx response throws IOException
     * just like a network failure.
     */
    private static ByteString download(String url) throws IOException {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + url);
            return response.body().byteString();
        }
    }
}
