/*
 * Runs each native job of the update module and the WeWork manager once inside a Robolectric app,
 * against a local UpdateServer, and prints every callback. Promises, the JS event emitter and the
 * WeWork event handler are mocks that print their calls, so the output shows what JS would
 * receive. Jobs run in order: check and update a package, apply it, download and cancel an APK,
 * install, show and hide the restart view, then the WeWork calls, with Host.await after the
 * asynchronous ones.
 */
package com.dorvivel.rnupdate;

import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvivel.rnupdate.local.modules.CUpdateManager;
import com.dorvivel.rnupdate.local.modules.CUpdateModule;
import com.dorvivel.rnupdate.local.modules.CUpdatePackage;
import com.dorvivel.rnupdate.server.UpdateServer;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.wework.api.IWWAPIEventHandler;

import cn.velrezo.modules.wx.workwx.WorkWxManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * The host example (not a test): plays the React Native app around the modules and calls each job
 * once, printing what it gets. Packages come from -Dpackages=DIR, or two small versions made here.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static <T> T printing(Class<T> type, String name) {
        // Default answer for every method: print the mock's name, the method and its arguments,
        // then return null, which suits the void callbacks used here.
        return mock(type, invocation -> {
            System.out.println(name + "." + invocation.getMethod().getName() + " " + Arrays.toString(invocation.getArguments()));
            return null;
        });
    }

    /**
     * Names the promise after its job, so each resolve or reject line shows which call it answers.
     */
    private static Promise call(String job) {
        return printing(Promise.class, job);
    }

    @Test
    public void runEveryJob() throws Exception {
        File dir = Files.createTempDirectory("packages").toFile();
        String given = System.getProperty("packages");
        if (given != null) {
            // Packages given on the command line are copied into a temp dir, leaving the source
            // dir untouched.
            for (File file : new File(given).listFiles()) Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        } else {
            Host.makePackage(dir, "1.0.0", "console.log('1.0.0')", "asset 1.0.0");
            Host.makePackage(dir, "1.0.1", "console.log('1.0.1')", "asset 1.0.1");
        }
        // A 300,000-byte file of zeros that the server hands out for the APK download jobs.
        Files.write(new File(dir, "app.apk").toPath(), new byte[300_000]);
        // Serves dir on Host.PORT, the port the check URL resource points at.
        UpdateServer server = new UpdateServer(dir, Host.PORT);
        Host host = new Host(printing(DeviceEventManagerModule.RCTDeviceEventEmitter.class, "JS event"));
        // initLocal runs before the module is created, as it would at app start.
        CUpdateManager.initLocal(host);
        CUpdateModule module = (CUpdateModule) new CUpdatePackage().createNativeModules(host).get(0);

        Promise promise = call("checkUpdate");
        // checkUpdate and update both pass API version v1, and each is awaited before the next
        // call.
        module.checkUpdate("v1", promise);
        Host.await(promise);
        module.update("v1", promise = call("update"));
        Host.await(promise);
        module.getResult(promise = call("getResult"));
        // applyBundle is not awaited; the bundle file and version are printed right after it.
        module.applyBundle(call("applyBundle"));
        System.out.println("getJSBundleFile " + CUpdateManager.getJSBundleFile(host) + ", getVersion " + CUpdateManager.getVersion(host));

        module.downloadApk("http://localhost:" + Host.PORT + "/files/app.apk", promise = call("downloadApk"));
        Host.await(promise);
        // The first download's file is reused later for installApk and for the file share.
        String apk = new File(host.getFilesDir(), "update.apk").getPath();
        module.downloadApk("http://localhost:" + Host.PORT + "/files/app.apk", promise = call("downloadApk, then cancleDownloadApk"));
        // Cancelled straight after it starts, so the second promise reports however the cancel
        // ends that download.
        module.cancleDownloadApk();
        Host.await(promise);
        // Granting the install permission lets installApk reach the installer, whose intent is
        // printed next.
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        module.installApk(apk, call("installApk"));
        System.out.println("installer: " + shadowOf(host.activity).getNextStartedActivity());

        module.showRestartView(JavaOnlyMap.of("timeoutTips", 1));
        // Advances the main looper two seconds, so timed updates of the restart view set up with
        // timeoutTips 1 have run before its text and tips visibility are printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("showRestartView: " + ((TextView) dialog.findViewById(R.id.tv_process)).getText()
                + ", tips shown " + (dialog.findViewById(R.id.tv_tips).getVisibility() == View.VISIBLE) + ", showing " + dialog.isShowing());
        module.hideRestartView();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("hideRestartView: showing " + dialog.isShowing());
        // The server is stopped once the network jobs are done, because the WeWork calls need
        // none.
        server.stop();

        Host.installWeWork(host);
        WorkWxManager wx = WorkWxManager.getInstance();
        System.out.println("isWorkWxInstalled " + wx.isWorkWxInstalled(host) + ", isWWAppSupportAPI "
                + wx.isWWAppSupportAPI(host) + ", openWWApp " + wx.openWWApp(host));
        wx.setEventHandler(printing(IWWAPIEventHandler.class, "event handler"));
        JavaOnlyMap login = JavaOnlyMap.of("work_wx_schema", "wwauth1", "work_wx_appid", "ww1", "work_wx_agentid", "1000", "work_wx_state", "s");
        wx.login(host, login, call("login"));
        String image = Host.writeImage(host);
        Object[][] shares = {
                {"type", "text", "title", "hello"},
                {"type", "image", "imageUrl", image},
                {"type", "file", "filePath", apk, "fileName", "update.apk"},
                {"type", "video", "videoUrl", "http://localhost/v.mp4"},
                {"type", "h5", "webpageUrl", "http://localhost/page", "imageUrl", image, "title", "Title", "description", "Words"},
        };
        for (Object[] share : shares) {
            JavaOnlyMap options = JavaOnlyMap.of(share);
            // merge adds the schema, app id, agent id and state, so each share carries the same
            // config as login.
            options.merge(login);
            wx.shareToWorkWxSession(host, options, promise = call("share " + share[1]));
            Host.await(promise);
        }
        // Five shares plus openWWApp and login make seven started intents.
        System.out.println("WeWork received " + (shares.length + 2) + " intents");
        // Drains the app's recorded activity starts, printing each one with its extras.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("  " + intent + " " + intent.getExtras());
        }
    }
}
