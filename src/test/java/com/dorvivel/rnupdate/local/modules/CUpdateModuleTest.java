package com.dorvivel.rnupdate.local.modules;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import com.dorvivel.rnupdate.Host;
import com.dorvivel.rnupdate.local.CRLocalFileHelper;
import com.dorvivel.rnupdate.server.UpdateServer;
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

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import okio.ByteString;
import okio.Okio;

@RunWith(RobolectricTestRunner.class)
public class CUpdateModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    private Host host;
    private CUpdateModule module;
    private UpdateServer server;
    private File packages;

    @Before
    public void setUp() throws IOException {
        host = new Host(emitter);
        module = (CUpdateModule) new CUpdatePackage().createNativeModules(host).get(0);
        CUpdateManager.initLocal(host);
        packages = folder.newFolder();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void serve() throws IOException {
        tearDown();
        server = new UpdateServer(packages, Host.PORT);
    }

    private ReadableMap resolved(Consumer<Promise> call) throws InterruptedException {
        Promise promise = mock(Promise.class);
        call.accept(promise);
        Host.await(promise);
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        verify(promise).resolve(value.capture());
        return (ReadableMap) value.getValue();
    }

    private int check() throws InterruptedException {
        return resolved(p -> module.checkUpdate("v1", p)).getInt("code");
    }

    private ReadableMap update() throws InterruptedException {
        return resolved(p -> module.update("v1", p));
    }

    private static String md5(String text) {
        return ByteString.encodeUtf8(text).md5().hex();
    }

    @Test
    public void checkFindsTheNewestPackage() throws Exception {
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        Host.makePackage(packages, "1.0.10", "bundle 10", "asset 10");
        Host.makePackage(packages, "1.0.2", "bundle 2", "asset 2");
        serve();
        ReadableMap result = resolved(p -> module.checkUpdate("v1", p));
        assertEquals(CUpdateManager.CODE_SUCCESS, result.getInt("code"));
        assertEquals("1.0.10", result.getString("newVer"));
        assertEquals(md5("bundle 10"), result.getString("newBundleMD5"));
        assertEquals(md5("asset 10"), result.getString("newAssetMD5"));
    }

    @Test
    public void updateStagesThePackageAndApplyBundleUsesIt() throws Exception {
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        serve();
        ReadableMap result = update();
        assertEquals(CUpdateManager.CODE_SUCCESS, result.getInt("code"));
        assertEquals(CUpdateManager.UPDATE_TYPE_FULL, result.getInt("successType"));
        assertEquals("", CUpdateManager.getVersion(host));

        ReadableMap applied = resolved(p -> module.applyBundle(p));
        assertEquals("1.0.0", applied.getString("curVer"));
        assertEquals(md5("bundle 1"), applied.getString("curBundleMD5"));
        assertEquals(md5("asset 1"), applied.getString("curAssetMD5"));
        assertEquals("1.0.0", CUpdateManager.getVersion(host));
        assertEquals("bundle 1", Okio.buffer(Okio.source(new File(CUpdateManager.getJSBundleFile(host)))).readUtf8());
    }

    @Test
    public void getResultWaitsForTheRunningUpdate() throws Exception {
        Promise early = mock(Promise.class);
        module.getResult(early);
        verifyNoInteractions(early);
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        serve();
        update();
        Host.await(early);
        verify(early).resolve(any());
        assertEquals(CUpdateManager.CODE_SUCCESS, resolved(p -> module.getResult(p)).getInt("code"));
    }

    @Test
    public void updateFromTheInstalledPackageUsesAPatch() throws Exception {
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        serve();
        update();
        resolved(p -> module.applyBundle(p));
        assertEquals(CUpdateManager.CODE_LATEST, check());

        Host.makePackage(packages, "1.0.1", "bundle 2", "asset 2");
        serve();
        ReadableMap result = update();
        assertEquals(CUpdateManager.CODE_SUCCESS, result.getInt("code"));
        assertEquals(CUpdateManager.UPDATE_TYPE_PATCH, result.getInt("successType"));
        resolved(p -> module.applyBundle(p));
        assertEquals("1.0.1", CUpdateManager.getVersion(host));
        assertEquals("asset 2", Okio.buffer(Okio.source(new File(
                CRLocalFileHelper.getFilePath(host, "rn_dir_use", "assets/logo.txt")))).readUtf8());
    }

    @Test
    public void serverFailuresGiveTheirCodes() throws Exception {
        assertEquals(CUpdateManager.CODE_NETWORK_ERROR, check());
        serve();
        assertEquals(CUpdateManager.CODE_RETDATA_IS_NULL, check());
    }

    @Test
    public void packagesThatFailVerificationAreNotStaged() throws Exception {
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        serve();
        Host.makePackage(packages, "1.0.0", "bundle 1 changed", "asset 1");
        assertEquals(CUpdateManager.CODE_MD5_IS_ERROR, update().getInt("code"));

        Host.makePackage(packages, "1.0.0", null, "asset 1");
        serve();
        assertEquals(CUpdateManager.CODE_BUNDLE_IS_ERROR, update().getInt("code"));
        resolved(p -> module.applyBundle(p));
        assertEquals("", CUpdateManager.getVersion(host));
    }

    @Test
    public void forcedUpdateGivesCode500() throws Exception {
        Host.makePackage(packages, "1.0.0", "bundle 1", "asset 1");
        new File(packages, "1.0.0.force").createNewFile();
        serve();
        assertEquals(CUpdateManager.CODE_FORCE, check());
        ReadableMap result = update();
        assertEquals(CUpdateManager.CODE_FORCE, result.getInt("code"));
        assertEquals(CUpdateManager.UPDATE_TYPE_FULL, result.getInt("successType"));
    }
}
