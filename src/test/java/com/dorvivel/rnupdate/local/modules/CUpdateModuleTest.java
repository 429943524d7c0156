/*
 * Drives CUpdateModule end to end under Robolectric: each test writes package zips into a
 * temporary folder, starts an UpdateServer on Host.PORT over them, calls a module method with a
 * mocked Promise and inspects what that promise received. Host wraps the mocked event emitter and
 * supplies the activity, package manager and files dir, and CUpdateManager.initLocal runs against
 * it before any module call. The server reads its package list only when it is constructed, so a
 * test that adds packages calls serve() again, which first stops the previous instance. Dialog and
 * toast tests advance the main looper by hand to run posted UI work and timers.
 */
package com.dorvivel.rnupdate.local.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvivel.rnupdate.Host;
import com.dorvivel.rnupdate.R;
import com.dorvivel.rnupdate.local.CRLocalFileHelper;
import com.dorvivel.rnupdate.server.UpdateServer;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.Consumer;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class CUpdateModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Passed to Host so that the PROGRESS events the module emits during an APK download can be
     * captured and checked.
     */
    private final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    private Host host;
    private CUpdateModule module;
    /**
     * Null until serve() runs; tearDown stops it so the fixed port is free for the next test.
     */
    private UpdateServer server;
    private File packages;

    @Before
    public void setUp() throws IOException {
        host = new Host(emitter);
        // createNativeModules returns a list, and the update module is taken as its first entry.
        module = (CUpdateModule) new CUpdatePackage().createNativeModules(host).get(0);
        // Prepares local update state for this host; getVersion then reads an empty string until a
        // package is applied.
        CUpdateManager.initLocal(host);
        // A fresh folder per test, so no server sees another test's zips.
        packages = folder.newFolder();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void serve() throws IOException {
        // The new server binds the same Host.PORT, so the old one must stop first or the bind
        // would fail.
        tearDown();
        server = new UpdateServer(packages, Host.PORT);
    }

    /**
     * Runs one module call, waits through Host.await until the promise is settled, then requires
     * exactly one resolve and returns its value as a map; a call that rejects fails the verify
     * instead.
     */
    private ReadableMap resolved(Consumer<Promise> call) throws InterruptedException {
        Promise promise = mock(Promise.class);
        call.accept(promise);
        Host.await(promise);
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        verify(promise).resolve(value.capture());
        return (ReadableMap) value.getValue();
    }

    private int check() throws InterruptedException {
        // Keeps only the result code, which the tests compare against the CUpdateManager CODE_
        // constants.
        return resolved(p -> module.checkUpdate("v1", p)).getInt("code");
    }

    private ReadableMap update() throws InterruptedException {
        return resolved(p -> module.update("v1", p));
    }

    /**
     * Hex MD5 of the UTF-8 text, the same form the server uses when it hashes a package's bundle
     * and assets.
     */
    private static String md5(String text) {
        return ByteString.encodeUtf8(text).md5().hex();
    }

    @Test
    public void checkFindsTheNewestPackage() throws Exception {
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        Host.makePackage(packages, "1.0.1", "bundle 2", "asset 2");
        serve();
        // With 1.0.0 and 1.0.1 served, the server's numeric sort makes 1.0.1 the newest, so the
        // MD5s must be those of "bundle 2" and "asset 2".
        ReadableMap result = resolved(p -> module.checkUpdate("v1", p));
        assertEquals(CUpdateManager.CODE_SUCCESS, result.getInt("code"));
        assertEquals("1.0.1", result.getString("newVer"));
        assertEquals(md5("bundle 2"), result.getString("newBundleMD5"));
        assertEquals(md5("asset 2"), result.getString("newAssetMD5"));
    }

    @Test
    public void updateStagesThePackageAndApplyBundleUsesIt() throws Exception {
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        serve();
        ReadableMap result = update();
        assertEquals(CUpdateManager.CODE_SUCCESS, result.getInt("code"));
        assertEquals(CUpdateManager.UPDATE_TYPE_FULL, result.getInt("successType"));
        // update only stages the package: the installed version stays empty until applyBundle
        // runs.
        assertEquals("", CUpdateManager.getVersion(host));

        ReadableMap applied = resolved(p -> module.applyBundle(p));
        assertEquals("1.0.0", applied.getString("curVer"));
        assertEquals(md5("bundle 1"), applied.getString("curBundleMD5"));
        assertEquals(md5("asset 1"), applied.getString("curAssetMD5"));
        assertEquals("1.0.0", CUpdateManager.getVersion(host));
        // The bundle file the app would load now holds exactly the text the package was built
        // with.
        assertEquals("bundle 1", Files.readString(new File(CUpdateManager.getJSBundleFile(host)).toPath()));
    }

    @Test
    public void getResultWaitsForTheRunningUpdate() throws Exception {
        Promise early = mock(Promise.class);
        // Called before any update starts, so the promise stays untouched until the later update
        // finishes and settles it.
        module.getResult(early);
        verifyNoInteractions(early);
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        serve();
        update();
        Host.await(early);
        verify(early).resolve(any());
        // A getResult made after the update also resolves, carrying the finished update's code.
        assertEquals(CUpdateManager.CODE_SUCCESS, resolved(p -> module.getResult(p)).getInt("code"));
    }

    @Test
    public void updateFromTheInstalledPackageUsesAPatch() throws Exception {
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        serve();
        update();
        resolved(p -> module.applyBundle(p));
        // With 1.0.0 applied and still the newest on the server, a check reports CODE_LATEST.
        assertEquals(CUpdateManager.CODE_LATEST, check());

        Host.makePackage(packages, "1.0.1", "bundle 2", "asset 2");
        // The server restarts to pick up 1.0.1; the installed 1.0.0 is a package it knows, so it
        // offers a bsdiff patch and the result type is UPDATE_TYPE_PATCH.
        serve();
        ReadableMap result = update();
        assertEquals(CUpdateManager.CODE_SUCCESS, result.getInt("code"));
        assertEquals(CUpdateManager.UPDATE_TYPE_PATCH, result.getInt("successType"));
        resolved(p -> module.applyBundle(p));
        assertEquals("1.0.1", CUpdateManager.getVersion(host));
        // The asset under rn_dir_use holds the 1.0.1 text, so the patched package was unpacked and
        // applied.
        assertEquals("asset 2", Files.readString(new File(
                CRLocalFileHelper.getFilePath(host, "rn_dir_use", "assets/logo.txt")).toPath()));
    }

    @Test
    public void serverFailuresGiveTheirCodes() throws Exception {
        // No server is listening yet, so the request fails at the network level; an empty folder
        // then gives a response with no data, hence CODE_RETDATA_IS_NULL.
        assertEquals(CUpdateManager.CODE_NETWORK_ERROR, check());
        serve();
        assertEquals(CUpdateManager.CODE_RETDATA_IS_NULL, check());
    }

    @Test
    public void packagesThatFailVerificationAreNotStaged() throws Exception {
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        serve();
        // The zip is rewritten after the server hashed it, while /files reads the disk at request
        // time, so the download no longer matches the served MD5 and the update fails with
        // CODE_MD5_IS_ERROR.
        Host.makePackage(packages, "1.0.0", "bundle 1 changed", "asset 1");
        assertEquals(CUpdateManager.CODE_MD5_IS_ERROR, update().getInt("code"));

        // A package made with a null bundle gives CODE_BUNDLE_IS_ERROR; the applyBundle that
        // follows must leave the version empty, so neither failed package was staged.
        Host.makePackage(packages, "1.0.0", null, "asset 1");
        serve();
        assertEquals(CUpdateManager.CODE_BUNDLE_IS_ERROR, update().getInt("code"));
        resolved(p -> module.applyBundle(p));
        assertEquals("", CUpdateManager.getVersion(host));
    }

    @Test
    public void forcedUpdateGivesCode500() throws Exception {
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        // An empty VERSION.force file beside the zip makes the server set force, which the module
        // reports as CODE_FORCE for both check and update.
        new File(packages, "1.0.0.force").createNewFile();
        serve();
        assertEquals(CUpdateManager.CODE_FORCE, check());
        ReadableMap result = update();
        assertEquals(CUpdateManager.CODE_FORCE, result.getInt("code"));
        // Even a forced update downloads the full package rather than a patch.
        assertEquals(CUpdateManager.UPDATE_TYPE_FULL, result.getInt("successType"));
    }

    @Test
    public void downloadApkReportsProgressAndSavesTheFile() throws Exception {
        // Seeded, so the same 200,000 bytes are produced on every run and the saved file can be
        // compared byte for byte.
        byte[] apk = new byte[200_000];
        new Random(1).nextBytes(apk);
        Files.write(new File(packages, "app.apk").toPath(), apk);
        serve();
        ReadableMap result = resolved(p -> module.downloadApk("http://localhost:" + Host.PORT + "/files/app.apk", p));
        assertEquals("SUCCESS", result.getString("status"));
        assertArrayEquals(apk, Files.readAllBytes(new File(result.getString("filePath")).toPath()));
        ArgumentCaptor<Object> progress = ArgumentCaptor.forClass(Object.class);
        verify(emitter, atLeastOnce()).emit(eq("PROGRESS"), progress.capture());
        // The last captured PROGRESS event must carry the string "100".
        assertEquals("100", ((ReadableMap) progress.getValue()).getString("progress"));
    }

    @Test
    public void failedOrCancelledDownloadRejects() throws Exception {
        Files.write(new File(packages, "app.apk").toPath(), new byte[5_000_000]);
        serve();
        // A 404 for missing.apk and a download cancelled right after it starts must both reject
        // with the message FAILED and never resolve.
        for (String name : new String[]{"missing.apk", "app.apk"}) {
            Promise promise = mock(Promise.class);
            module.downloadApk("http://localhost:" + Host.PORT + "/files/" + name, promise);
            if (name.equals("app.apk")) module.cancleDownloadApk();
            Host.await(promise);
            verify(promise).reject(argThat((Throwable t) -> "FAILED".equals(t.getMessage())));
            verify(promise, never()).resolve(any());
        }
    }

    @Test
    public void installApkWithPermissionStartsTheInstaller() throws Exception {
        // Robolectric reports that the app may install packages, so installApk resolves at once
        // and starts the installer intent.
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        Promise promise = mock(Promise.class);
        module.installApk(apkFile().getPath(), promise);
        verify(promise).resolve("INSTALL_SUCCESS");
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The APK is handed to the installer as a content URI, not a file URI.
        assertEquals("content", intent.getData().getScheme());
    }

    @Test
    public void installApkWithoutPermissionAsksInSettings() throws Exception {
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(false);
        Promise promise = mock(Promise.class);
        // First pass: permission is still denied when Settings returns, so a toast shows and the
        // promise stays untouched; second pass: it is granted, so the same promise resolves.
        for (boolean granted : new boolean[]{false, true}) {
            module.installApk(apkFile().getPath(), promise);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Confirming the dialog opens the unknown-sources settings screen for this package
            // once the looper has run.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(host.activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:com.dorvivel.rnupdate", settings.getDataString());
            shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(granted);
            // Delivers the settings result to the activity, which makes the module check the
            // permission again.
            shadowOf(host.activity).receiveResult(settings, Activity.RESULT_OK, null);
            if (!granted) {
                assertEquals("我需要权限才能安装！", ShadowToast.getTextOfLatestToast());
                verifyNoInteractions(promise);
            }
        }
        // verify's default of exactly one call also proves the denied pass never resolved.
        verify(promise).resolve("INSTALL_SUCCESS");
    }

    private File apkFile() throws IOException {
        // Three bytes suffice, since the tests check only the intents and the promise, not the
        // file's content.
        File apk = new File(host.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        return apk;
    }

    @Test
    public void restartViewShowsProgressAndLateTipsUntilHidden() {
        // With timeoutTips 5 the tips view is still hidden at 4.9 s and visible once the clock
        // passes 5 s.
        module.showRestartView(JavaOnlyMap.of("timeoutTips", 5));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView process = dialog.findViewById(R.id.tv_process);
        View tips = dialog.findViewById(R.id.tv_tips);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.GONE, tips.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, tips.getVisibility());
        // By then the progress has reached 100% in both the label and the bar.
        assertEquals("更新中100%...", process.getText().toString());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_process)).getProgress());
        module.hideRestartView();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void restartTipsWaitTwentySecondsUnlessTold() {
        // null and an empty map fall back to 20 s, so tips are hidden at 19.9 s; timeoutTips 0
        // shows them by then; all three show them after 20.1 s.
        for (ReadableMap options : new ReadableMap[]{null, new JavaOnlyMap(), JavaOnlyMap.of("timeoutTips", 0)}) {
            module.showRestartView(options);
            shadowOf(Looper.getMainLooper()).idle();
            View tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19900));
            assertEquals(options == null || !options.hasKey("timeoutTips") ? View.GONE : View.VISIBLE, tips.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(View.VISIBLE, tips.getVisibility());
            // Each pass hides its dialog before the next one is shown.
            module.hideRestartView();
        }
    }
}
