package com.dorvivel.rnupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.wework.api.WWAPIFactory;

import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The part that a React Native app plays, for the tests and the example: a React context with a
 * resumed AppCompat-themed activity, whose JS event emitter is the one given.
 */
public class Host extends BridgeReactContext {
    /** The port of the check URL in res/values/strings.xml. */
    public static final int PORT = 8765;
    public final Activity activity;
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter;

    public Host(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        super(RuntimeEnvironment.getApplication());
        mEmitter = emitter;
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        activity = controller.setup().get();
        onHostResume(activity);
        try {
            // FileProvider keeps its roots across Robolectric's apps, each with its own files dir.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mEmitter);
    }

    /** Writes VERSION.zip holding index.bundle (unless null) and one asset. */
    public static File makePackage(File dir, String version, String bundle, String asset) throws IOException {
        File file = new File(dir, version + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            if (bundle != null) {
                zip.putNextEntry(new ZipEntry("index.bundle"));
                zip.write(bundle.getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("assets/logo.txt"));
            zip.write(asset.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Runs the main looper until the mock has been called, for 20 s at most, then gives the calling
     * worker thread time to finish its callbacks, as a JS caller's next call would.
     */
    public static void await(Object mock) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (Mockito.mockingDetails(mock).getInvocations().isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Thread.sleep(50);
    }

    /** Installs the WeWork app, with a launcher activity. */
    public static void installWeWork(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = WWAPIFactory.WEWORK_PACKAGE;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName(WWAPIFactory.WEWORK_PACKAGE, "com.tencent.wework.Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addActivityIfNotPresent(launcher);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    /** Writes a 120x120 PNG into the cache dir and returns its path. */
    public static String writeImage(Context context) throws IOException {
        File file = new File(context.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
