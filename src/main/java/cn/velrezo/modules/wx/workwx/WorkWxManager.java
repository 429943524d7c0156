/*
 * Forwards React Native requests for login and for sharing text, images, files, videos and web
 * links to the IWWAPI client, and settles each request's Promise with the outcome. Every login or
 * share call first runs registerCheck, which validates the schema, appid and agentid options,
 * stores them with the package name and app label in fields, and registers the schema. The share
 * helpers then read those fields to fill each message. shareToWorkWxSession picks the helper from
 * the "type" option. Image and web-link shares load a bitmap through Glide, write it to a file
 * with Util.Bitmap2File, and send from the load callback.
 */
package cn.velrezo.modules.wx.workwx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.velrezo.modules.wx.Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.wework.api.IWWAPI;
import com.tencent.wework.api.IWWAPIEventHandler;
import com.tencent.wework.api.WWAPIFactory;
import com.tencent.wework.api.model.WWAuthMessage;
import com.tencent.wework.api.model.WWMediaFile;
import com.tencent.wework.api.model.WWMediaImage;
import com.tencent.wework.api.model.WWMediaLink;
import com.tencent.wework.api.model.WWMediaText;
import com.tencent.wework.api.model.WWMediaVideo;

import java.io.File;

public class WorkWxManager {

    /**
     * First argument to Promise.reject: 100 for a missing or empty registration option, 200 for a
     * missing share parameter or unknown type, 300 when sendMessage returns false, 400 when Glide
     * cannot load the image.
     */
    private final String WorkShareCode_RegisterFail = "100";
    private final String WorkShareCode_ParamsError = "200";
    private final String WorkShareCode_ApiFail = "300";
    private final String WorkShareCode_DownloadFail = "400";

    /**
     * invoke returns false，something wrong happened when invoke external methods!
     */
    private static final String INVOKE_FAILED = "IWWAPI API invoke returns false.";

    //分享扩展字段
    //分享文本
    private static final String sTitle = "title";

    //分享图片、H5扩展字段
    private static final String sIgnoreSize = "ignoreSize";

    //分享图片扩展字段
    private static final String sImageUrl = "imageUrl";

    //分享文件扩展字段
    private static final String sFileName = "fileName";
    private static final String sFilePath = "filePath";

    //分享H5扩展字段
    private static final String sWebpageUrl = "webpageUrl";
    private static final String sThumbImageSize = "thumbImageSize";

    //分享视频扩展字段
    private static final String sVideoUrl = "videoUrl";

    //分享H5扩展字段
    private static final String sDescription = "description";

    private static final String ShareType = "type";
    /**
     * Compared with equals() against the "type" option, so matching is exact and case-sensitive;
     * for example "Text" matches none and is rejected with code 200.
     */
    private static final String ShareTypeText = "text";           //文本分享
    private static final String ShareTypeImage = "image";         //图片分享
    private static final String ShareTypeFile = "file";           //文件分享
    private static final String ShareTypeVideo = "video";         //视频分享
    private static final String ShareTypeH5 = "h5";

    /**
     * Created lazily, from the Context passed in, by whichever public method or registerCheck runs
     * first; once set it is never replaced.
     */
    private IWWAPI mIwwapi;
    /**
     * When non-null, every sendMessage call uses the two-argument overload with this handler;
     * otherwise the one-argument overload is used.
     */
    private IWWAPIEventHandler mEventHandler;       //用于分发企业微信的消息
    /**
     * Set only in registerCheck and used by Glide in shareImg and shareH5; those are reached only
     * through shareToWorkWxSession after registerCheck succeeds, so it is set by then.
     */
    private Context mContext;

    /**
     * Overwritten by each registerCheck and read by login and the share helpers. The keys are
     * assigned one at a time, so a check that fails on appid or agentid still leaves the earlier
     * values replaced.
     */
    private String mSchema;
    private String mAppId;
    private String mAppName;
    private String mAgentid;
    private String mPackageName;

    /**
     * Holder idiom: the JVM initializes Holder, and so creates INSTANCE, once, on the first
     * getInstance call.
     */
    private static class Holder {
        private static WorkWxManager INSTANCE = new WorkWxManager();
    }

    public static WorkWxManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @param eventHandler: 分发消息接口
     */
    public void setEventHandler(IWWAPIEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * 判断是否安装了企业微信
     *
     * @param context
     * @return 安装返回 true , 未安装返回 false
     */
    public boolean isWorkWxInstalled(Context context) {
        if (mIwwapi == null) {
            mIwwapi = WWAPIFactory.createWWAPI(context);
        }
        return mIwwapi.isWWAppInstalled();
    }

    /**
     * 判断当前API是否支持功能函数
     *
     * @param context
     * @return 支持返回 true , 不支持返回 false
     */
    public boolean isWWAppSupportAPI(Context context) {
        if (mIwwapi == null) {
            mIwwapi = WWAPIFactory.createWWAPI(context);
        }
        return mIwwapi.isWWAppSupportAPI();
    }

    /**
     * 启动企业微信客户端
     */
    public boolean openWWApp(Context context) {
        // Same lazy creation as the two methods above, so any of these three can be the first call
        // on the singleton.
        if (mIwwapi == null) {
            mIwwapi = WWAPIFactory.createWWAPI(context);
        }
        return mIwwapi.openWWApp();
    }

    /**
     * 授权登录
     *
     * @param context  context
     * @param options  授权配置
     * @param callback 回调
     */
    public void login(Context context, ReadableMap /* String, Object */ options, Promise callback) {
        // registerCheck has already rejected the Promise on failure, so the method only returns
        // here and does not touch callback again.
        if (!registerCheck(context, options, callback)) {
            return;
        }

        WWAuthMessage.Req req = new WWAuthMessage.Req();
        req.sch = mSchema;
        req.appId = mAppId;
        req.agentId = mAgentid;

        // State is optional; when the key is absent req.state keeps whatever default
        // WWAuthMessage.Req gives it.
        if (options.hasKey("work_wx_state")) {
            req.state = options.getString("work_wx_state");
        }

        // 调用企业微信Api发送代码
        boolean result = mEventHandler != null ? mIwwapi.sendMessage(req, mEventHandler) : mIwwapi.sendMessage(req);
        // The Promise resolves with null as soon as sendMessage returns true, so it carries no
        // authorization data; a false return rejects with code 300.
        if (result) {
            callback.resolve(null);
        } else {
            callback.reject(WorkShareCode_ApiFail, INVOKE_FAILED);
        }
    }

    /**
     * 分享代码
     *
     * @param context
     * @param options
     * @param callback
     */
    public void shareToWorkWxSession(Context context, ReadableMap /* String, Object */ options, Promise callback) {
        if (!registerCheck(context, options, callback)) {
            return;
        }

        // A missing "type" is rejected here. A present but unrecognized value reaches the final
        // else branch and is rejected with the same code 200.
        if (!options.hasKey("type")) {
            callback.reject(WorkShareCode_ParamsError, "'type' can not be null");
            return;
        }
        String shareType = options.getString("type");
        if (ShareTypeText.equals(shareType)) {
            shareText(options, callback);
        } else if (ShareTypeImage.equals(shareType)) {
            shareImg(options, callback);
        } else if (ShareTypeFile.equals(shareType)) {
            shareFile(options, callback);
        } else if (ShareTypeVideo.equals(shareType)) {
            shareVideo(options, callback);
        } else if (ShareTypeH5.equals(shareType)) {
            shareH5(options, callback);
        } else {
            callback.reject(WorkShareCode_ParamsError, "do not support type");
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // private method
    ///////////////////////////////////////////////////////////////////////////

    private boolean registerCheck(Context context, ReadableMap options, Promise callback) {
        //获取应用信息
        if (mContext == null) {
            // The application context is kept rather than the caller's, so later Glide loads are
            // tied to the application's lifetime instead of a single screen's.
            mContext = context.getApplicationContext();
        }

        //初始化open API
        if (mIwwapi == null) {
            mIwwapi = WWAPIFactory.createWWAPI(context);
        }
        // Keys are checked in order: schema, appid, agentid. Each must exist and be non-empty per
        // TextUtils.isEmpty. The first failure rejects with code 100 and returns false. Example:
        // options with a schema and an appid but no agentid overwrite mSchema and mAppId, then
        // reject with "'work_wx_agentid' can not be null!".
        if (!options.hasKey("work_wx_schema")) {
            callback.reject(WorkShareCode_RegisterFail, "'work_wx_schema' can not be null!");
            return false;
        }
        mSchema = options.getString("work_wx_schema");
        if (TextUtils.isEmpty(mSchema)) {
            callback.reject(WorkShareCode_RegisterFail, "'work_wx_schema' can not be empty!");
            return false;
        }
        if (!options.hasKey("work_wx_appid")) {
            callback.reject(WorkShareCode_RegisterFail, "'work_wx_appid' can not be null!");
            return false;
        }
        mAppId = options.getString("work_wx_appid");
        if (TextUtils.isEmpty(mAppId)) {
            callback.reject(WorkShareCode_RegisterFail, "'work_wx_appid' can not be empty!");
            return false;
        }
        if (!options.hasKey("work_wx_agentid")) {
            callback.reject(WorkShareCode_RegisterFail, "'work_wx_agentid' can not be null!");
            return false;
        }
        mAgentid = options.getString("work_wx_agentid");
        if (TextUtils.isEmpty(mAgentid)) {
            callback.reject(WorkShareCode_RegisterFail, "'work_wx_agentid' can not be empty!");
            return false;
        }
        //获取包名
        mPackageName = context.getPackageName();
        //获取应用名
        mAppName = context.getString(context.getApplicationInfo().labelRes);

        // Registration repeats on every login or share with the current schema; its return value
        // is not checked before true is returned.
        mIwwapi.registerApp(mSchema);
        return true;
    }

    /**
     * @param options {title: "分享的文本内容"}
     * @param callback callback
     */
    private void shareText(ReadableMap /* String, Object */ options, Promise callback) {
        // Only the key's presence is checked; an empty title is still sent as a WWMediaText.
        if (!options.hasKey("title")) {
            callback.reject(WorkShareCode_ParamsError, "'title' can not be null");
            return;
        }
        String title = options.getString("title");

        WWMediaText msg = new WWMediaText(title);
        msg.appPkg = mPackageName;
        msg.appName = mAppName; // 显示名称
        msg.appId = mAppId;
        msg.agentId = mAgentid;

        boolean result = mEventHandler != null ? mIwwapi.sendMessage(msg, mEventHandler) : mIwwapi.sendMessage(msg);
        if (result) {
            callback.resolve(null);
        } else {
            callback.reject(WorkShareCode_ApiFail, INVOKE_FAILED);
        }
    }

    /**
     * @param data {imageUrl: "分享的图片地址",
     *             ignoreSize: "传给 Util.Bitmap2File 的大小参数，默认100"}
     * @param callback callback
     */
    private void shareImg(final ReadableMap data, final Promise callback) {
        if (!data.hasKey("imageUrl")) {
            callback.reject(WorkShareCode_ParamsError, "'imageUrl' can not be null");
            return;
        }

        String url = data.getString("imageUrl");
        // The Glide load runs asynchronously, so shareImg returns at once and the Promise is
        // settled later from onResourceReady or onLoadFailed.
        Glide.with(mContext)
                .asBitmap()
                .load(url)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        WWMediaImage msg = new WWMediaImage();
                        // Defaults to 100 and is passed as-is to Util.Bitmap2File: no "ignoreSize"
                        // gives Bitmap2File(resource, 100), and "ignoreSize": 60 gives
                        // Bitmap2File(resource, 60).
                        int size = 100;
                        if (data.hasKey("ignoreSize")) {
                            size = data.getInt("ignoreSize");
                        }

                        File file = Util.Bitmap2File(resource, size);
                        // The name and path come from the file Bitmap2File wrote, so the message
                        // points at that local copy, not at the original imageUrl.
                        msg.fileName = file.getName();
                        msg.filePath = file.getPath();
                        msg.appPkg = mPackageName;
                        msg.appName = mAppName; // 显示名称
                        msg.appId = mAppId;
                        msg.agentId = mAgentid;

                        boolean result = mEventHandler != null ? mIwwapi.sendMessage(msg, mEventHandler) : mIwwapi.sendMessage(msg);
                        if (result) {
                            callback.resolve(null);
                        } else {
                            callback.reject(WorkShareCode_ApiFail, INVOKE_FAILED);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // Uses code 400 but the same INVOKE_FAILED text as API failures, so
                        // callers can tell a download failure only by the code.
                        callback.reject(WorkShareCode_DownloadFail, INVOKE_FAILED);
                    }

                    // Left empty: the bitmap is used only inside onResourceReady and is not kept
                    // in any field.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {}
                });
    }

    /**
     * @param options {filePath: "分享的文件路径",
     *            fileName: "文件名带后缀"}
     * @param callback callback
     */
    private void shareFile(ReadableMap options, Promise callback) {
        // Both keys are required. Their values go into the message unchanged, with no check that
        // the path exists or that the name matches it.
        if (!options.hasKey("filePath")) {
            callback.reject(WorkShareCode_ParamsError, "'filePath' can not be null");
            return;
        }
        if (!options.hasKey("fileName")) {
            callback.reject(WorkShareCode_ParamsError, "'fileName' can not be null");
            return;
        }
        String filePath = options.getString("filePath");
        String fileName = options.getString("fileName");

        WWMediaFile msg = new WWMediaFile();
        msg.fileName = fileName;
        msg.filePath = filePath;
        msg.appPkg = mPackageName;
        msg.appName = mAppName; // 显示名称
        msg.appId = mAppId;
        msg.agentId = mAgentid;

        boolean result = mEventHandler != null ? mIwwapi.sendMessage(msg, mEventHandler) : mIwwapi.sendMessage(msg);
        if (result) {
            callback.resolve(null);
        } else {
            callback.reject(WorkShareCode_ApiFail, INVOKE_FAILED);
        }
    }

    /**
     * @param options {videoUrl: "分享的视频地址"}
     * @param callback callback
     */
    private void shareVideo(ReadableMap options, Promise callback) {
        if (!options.hasKey("videoUrl")) {
            callback.reject(WorkShareCode_ParamsError, "'videoUrl' can not be null");
            return;
        }

        String videoUrl = options.getString("videoUrl");

        WWMediaVideo video = new WWMediaVideo();
        // The file name is fixed to "video" and the URL is placed in filePath unchanged; nothing
        // is downloaded here, unlike the image and link shares.
        video.fileName = "video";
        video.filePath = videoUrl;
        video.appPkg = mPackageName;
        video.appName = mAppName;
        video.appId = mAppId;
        video.agentId = mAgentid;

        boolean result = mEventHandler != null ? mIwwapi.sendMessage(video, mEventHandler) : mIwwapi.sendMessage(video);
        if (result) {
            callback.resolve(null);
        } else {
            callback.reject(WorkShareCode_ApiFail, INVOKE_FAILED);
        }
    }

    /**
     *
     * @param data
     * {
     *   webpageUrl: "分享的H5地址",
     *   imageUrl: "分享H5的显示图片地址",
     *   thumbImageSize: "分享H5显示的图片大小，默认80",
     *   ignoreSize: "传给 Util.Bitmap2File 的大小参数，默认100",
     *   title: "分享H5的显示标题",
     *   description: "分享H5的标题下显示的文字描述",
     * }
     * @param callback
     */
    private void shareH5(ReadableMap /* String, Object */ data, Promise callback) {
        // webpageUrl and imageUrl are required before any loading starts; title and description
        // are optional and stay unset when absent.
        if (!data.hasKey("webpageUrl")) {
            callback.reject(WorkShareCode_ParamsError, "'webpageUrl' can not be null");
            return;
        }
        if (!data.hasKey("imageUrl")) {
            callback.reject(WorkShareCode_ParamsError, "'imageUrl' can not be null");
            return;
        }

        // thumbImageSize (default 80) goes to Glide's override, which requests a square target of
        // that side. ignoreSize (default 100) goes separately to Bitmap2File. Example:
        // thumbImageSize 120 without ignoreSize gives override(120), then Bitmap2File(resource,
        // 100).
        int size = 80;
        if (data.hasKey("thumbImageSize")) {
            size = data.getInt("thumbImageSize");
        }
        String url = data.getString("imageUrl");
        Glide.with(mContext)
                .asBitmap()
                .load(url)
                .override(size)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        WWMediaLink msg = new WWMediaLink();
                        File file = Util.Bitmap2File(resource, data.hasKey("ignoreSize")?data.getInt("ignoreSize"):100);
                        // thumbUrl gets the local path of the thumbnail just written, not the
                        // remote imageUrl.
                        msg.thumbUrl = file.getPath(); // 图片url，终端支持链接url和文件路径（必填）
                        // Read inside the callback from the captured final data map; its presence
                        // was checked before the load began.
                        msg.webpageUrl = data.getString("webpageUrl"); // 链接地址（必填）
                        if (data.hasKey("title")) {
                            msg.title = data.getString("title"); // 链接标题
                        }
                        if (data.hasKey("description")) {
                            msg.description = data.getString("description"); // 链接描述
                        }
                        msg.appPkg = mPackageName;
                        msg.appName = mAppName;
                        msg.appId = mAppId;
                        msg.agentId = mAgentid;
                        boolean result = mEventHandler != null ? mIwwapi.sendMessage(msg, mEventHandler) : mIwwapi.sendMessage(msg);
                        if (result) {
                            callback.resolve(null);
                        } else {
                            callback.reject(WorkShareCode_ApiFail, INVOKE_FAILED);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // As in shareImg, a failed thumbnail load rejects with code 400 and no
                        // link is sent.
                        callback.reject(WorkShareCode_DownloadFail, INVOKE_FAILED);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }
}
