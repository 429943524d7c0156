/*
 * Robolectric tests of WorkWxManager against a simulated WeWork install. They cover detecting and
 * opening the app, login, sharing each message type, rejecting bad options with their codes,
 * failed sends and forwarding to the event handler. Each test resets the shared singleton, then
 * asserts on the intents Robolectric records as started, which represent what WeWork receives.
 * Promises are mocks, and asynchronous shares are waited on with Host.await before their calls are
 * verified.
 */
package cn.velrezo.modules.wx.workwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorvivel.rnupdate.Host;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.tencent.wework.api.IWWAPIEventHandler;
import com.tencent.wework.api.WWAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WorkWxManagerTest {
    /**
     * The manager is a process-wide singleton, which is why setUp resets it.
     */
    private final WorkWxManager manager = WorkWxManager.getInstance();
    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        // Clears any handler left over from eventHandlerGetsEachSend.
        manager.setEventHandler(null);
        // Each Robolectric test is a new app, where a process would start with a new WorkWxManager.
        for (String name : new String[]{"mIwwapi", "mContext"}) {
            Field field = WorkWxManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(manager, null);
        }
    }

    /**
     * Pops the next recorded activity start, or null when none is left, so each call consumes one
     * intent.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static JavaOnlyMap options(Object... extra) {
        // Base config that every call needs: schema, app id and agent id. extra holds key and
        // value pairs, so options("type", "text") adds type=text.
        JavaOnlyMap map = JavaOnlyMap.of("work_wx_schema", "wwauth1", "work_wx_appid", "ww1", "work_wx_agentid", "1000");
        for (int i = 0; i < extra.length; i += 2) {
            map.putString((String) extra[i], (String) extra[i + 1]);
        }
        return map;
    }

    /** Shares and returns what WeWork received, after the promise resolved with null. */
    private Intent share(Object... extra) throws Exception {
        Promise promise = mock(Promise.class);
        manager.shareToWorkWxSession(app, options(extra), promise);
        // Shares complete asynchronously, so the promise is polled until it has been called.
        Host.await(promise);
        verify(promise).resolve(null);
        Intent intent = started();
        // Every share goes to the WeWork package and carries the app id and agent id from options,
        // plus this app's package and name.
        assertEquals(WWAPIFactory.WEWORK_PACKAGE, intent.getPackage());
        assertEquals("ww1", intent.getStringExtra("appId"));
        assertEquals("1000", intent.getStringExtra("agentId"));
        assertEquals("com.dorvivel.rnupdate", intent.getStringExtra("appPkg"));
        assertEquals("RN Update", intent.getStringExtra("appName"));
        return intent;
    }

    @Test
    public void findsAndOpensWeWork() {
        // Until Host.installWeWork runs, the package manager knows no WeWork, so both detection
        // and opening fail.
        assertFalse(manager.isWorkWxInstalled(app));
        assertFalse(manager.openWWApp(app));
        Host.installWeWork(app);
        assertTrue(manager.isWorkWxInstalled(app));
        assertTrue(manager.isWWAppSupportAPI(app));
        assertTrue(manager.openWWApp(app));
        assertEquals(WWAPIFactory.WEWORK_PACKAGE, started().getPackage());
    }

    @Test
    public void loginSendsTheAuthRequest() {
        Host.installWeWork(app);
        Promise promise = mock(Promise.class);
        manager.login(app, options("work_wx_state", "s1"), promise);
        verify(promise).resolve(null);
        Intent intent = started();
        // The schema is expected under both the sch and the schema extras.
        assertEquals("wwauth1", intent.getStringExtra("sch"));
        assertEquals("wwauth1", intent.getStringExtra("schema"));
        assertEquals("ww1", intent.getStringExtra("appId"));
        assertEquals("1000", intent.getStringExtra("agentId"));
        assertEquals("s1", intent.getStringExtra("state"));
    }

    @Test
    public void sharesEachType() throws Exception {
        Host.installWeWork(app);
        assertEquals("hello", share("type", "text", "title", "hello").getStringExtra("text"));
        Intent image = share("type", "image", "imageUrl", Host.writeImage(app));
        // An image share sends a filePath pointing at a non-empty file.
        assertTrue(new File(image.getStringExtra("filePath")).length() > 0);
        Intent file = share("type", "file", "filePath", "/sdcard/a.pdf", "fileName", "a.pdf");
        assertEquals("/sdcard/a.pdf", file.getStringExtra("filePath"));
        assertEquals("a.pdf", file.getStringExtra("fileName"));
        Intent video = share("type", "video", "videoUrl", "http://localhost/v.mp4");
        assertEquals("http://localhost/v.mp4", video.getStringExtra("filePath"));
        // A video share sends its URL as filePath, with the fixed fileName video.
        assertEquals("video", video.getStringExtra("fileName"));
        Intent link = share("type", "h5", "webpageUrl", "http://localhost/page", "imageUrl", Host.writeImage(app),
                "title", "Title", "description", "Words");
        // The link thumbnail is also sent as the path of a non-empty file.
        assertTrue(new File(link.getStringExtra("thumbUrl")).length() > 0);
        assertEquals("http://localhost/page", link.getStringExtra("webpageUrl"));
        assertEquals("Title", link.getStringExtra("title"));
        assertEquals("Words", link.getStringExtra("description"));
    }

    @Test
    public void badOptionsRejectWithTheirCodes() {
        Host.installWeWork(app);
        // Code 100 marks missing or empty config keys and 200 marks bad share fields. Each case is
        // verified right after the call, so these rejections must happen synchronously.
        Object[][] cases = {
                {new JavaOnlyMap(), "100", "'work_wx_schema' can not be null!"},
                {JavaOnlyMap.of("work_wx_schema", "s", "work_wx_appid", ""), "100", "'work_wx_appid' can not be empty!"},
                {JavaOnlyMap.of("work_wx_schema", "s", "work_wx_appid", "a"), "100", "'work_wx_agentid' can not be null!"},
                {options(), "200", "'type' can not be null"},
                {options("type", "music"), "200", "do not support type"},
                {options("type", "text"), "200", "'title' can not be null"},
                {options("type", "file", "filePath", "/a"), "200", "'fileName' can not be null"},
                {options("type", "h5", "webpageUrl", "http://localhost"), "200", "'imageUrl' can not be null"},
        };
        for (Object[] c : cases) {
            Promise promise = mock(Promise.class);
            manager.shareToWorkWxSession(app, (JavaOnlyMap) c[0], promise);
            verify(promise).reject((String) c[1], (String) c[2]);
        }
        // None of the rejected calls may start an activity.
        assertNull(started());
    }

    @Test
    public void failedSendsAndLoadsReject() throws Exception {
        Promise absent = mock(Promise.class);
        manager.shareToWorkWxSession(app, options("type", "text", "title", "t"), absent);
        // Without WeWork installed, the send itself fails with code 300.
        verify(absent).reject("300", "IWWAPI API invoke returns false.");
        Host.installWeWork(app);
        Promise missingImage = mock(Promise.class);
        // With WeWork present, a missing image file fails only after the asynchronous load, with
        // code 400.
        manager.shareToWorkWxSession(app, options("type", "image", "imageUrl", "/no/such.png"), missingImage);
        Host.await(missingImage);
        verify(missingImage).reject("400", "IWWAPI API invoke returns false.");
    }

    @Test
    public void eventHandlerGetsEachSend() {
        Host.installWeWork(app);
        IWWAPIEventHandler handler = mock(IWWAPIEventHandler.class);
        manager.setEventHandler(handler);
        manager.login(app, options(), mock(Promise.class));
        // A handler that is set receives a handleResp for each login.
        verify(handler).handleResp(any());
        manager.setEventHandler(null);
        manager.login(app, options(), mock(Promise.class));
        // After the handler is cleared, a second login no longer reaches it.
        verifyNoMoreInteractions(handler);
    }
}
