/*
 * Tests the update flow against an in-process HTTP server on a free port. The server answers
 * /version with the current json field and /game.apk with fixed bytes. Each test builds a fresh
 * AppActivity and drives it through the static checkUpdate entry point. Results are read from
 * dialogs, toasts, started intents and the "evalString" log tag. Background work is awaited by
 * polling, which also idles the main looper.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private final UpdateManager manager = UpdateManager.getInstance();
    /**
     * The saved file is compared byte for byte with this.
     */
    private final byte[] apk = "apk bytes".getBytes();
    private File saved;
    /**
     * Read when each request arrives, so a test can change it between checks.
     */
    private String json;
    private HttpServer server;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, and url() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other path gets a 404 with length -1, which means no body is written.
            byte[] body = path.equals("/version") ? json.getBytes() : path.equals("/game.apk") ? apk : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A server version of "2" is above the installed 1, so an update is offered.
        json = json("2", "/game.apk");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        saved = new File(activity.getFilesDir(), "game_update.apk");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private String json(String serverVersion, String apkPath) {
        return "[{\"serverVersionName\":\"1.1.0\",\"serverVersion\":\"" + serverVersion
                + "\",\"updateText\":\"New levels\",\"serverApkPath\":\"" + url(apkPath) + "\"}]";
    }

    /**
     * Makes up to 1000 tries, 10 ms apart. Each try first idles the main looper so that posted
     * dialogs and handler messages run. It accepts any non-null result except Boolean false and
     * returns it.
     */
    static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Lists the scripts handed to the bridge, in logged order.
     */
    static List<String> game() {
        return ShadowLog.getLogsForTag("evalString").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * The extra 200 ms after the done signal gives a late dialog time to appear before the test
     * asserts that there is none.
     */
    private void assertNoDialogOnceDone(Callable<Boolean> checkDone) throws Exception {
        await(checkDone);
        Thread.sleep(200);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void pressUpdateNow(String apkPath, String lastGameCall) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        json = json("2", apkPath);
        AppActivity.checkUpdate(url("/version"));
        // Pressing the positive button starts the download.
        await(ShadowAlertDialog::getLatestAlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> game().contains(lastGameCall));
    }

    @Test
    public void launcherIntentStartsAppActivity() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(manager.bundleId);
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void installedVersionComesFromManifest() {
        assertEquals(1, manager.getVersion(activity));
        assertEquals("1.0.0", manager.getVersionName(activity));
    }

    @Test
    public void serverVersionIsReadOrFallsBackToInstalledOne() throws Exception {
        // When the server is reachable, the raw body comes back unchanged. When it is stopped, the
        // fallback reports the installed version 1.
        assertEquals(json, manager.getServerVersion(activity, url("/version")));
        server.stop(0);
        String fallback = manager.getServerVersion(activity, url("/version"));
        assertEquals("1", new JSONArray(fallback).getJSONObject(0).getString("serverVersion"));
    }

    @Test
    public void higherServerVersionShowsUpdateDialog() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        AppActivity.checkUpdate(url("/version"));
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Update", shadowOf(dialog).getTitle());
        // The expected text uses a full-width colon after "Update content".
        assertEquals("Current version:1.0.0\nServer version:1.1.0\nUpdate content：\nNew levels", shadowOf(dialog).getMessage());
        assertEquals("Update now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void equalServerVersionOrMalformedJsonShowsNothing() throws Exception {
        // Equal versions ("1" against 1) show nothing. The "serverVersion =" log marks that the
        // check has finished.
        json = json("1", "/game.apk");
        AppActivity.checkUpdate(url("/version"));
        assertNoDialogOnceDone(() -> logged("serverVersion ="));
        // Malformed JSON must end in the thread-error log and still show no dialog.
        json = "{";
        AppActivity.checkUpdate(url("/version"));
        assertNoDialogOnceDone(() -> logged("获取服务器版本线程异常"));
    }

    @Test
    public void installPermissionIsAskedForAndCheckedAgainOnReturn() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false); // Robolectric keeps it across tests
        AppActivity.checkUpdate(url("/version"));
        ShadowActivity.IntentForResult request = await(shadowOf(activity)::getNextStartedActivityForResult);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.getAction());
        assertEquals("package:" + manager.bundleId, request.intent.getDataString());
        assertEquals(666, request.requestCode);
        assertEquals("请打开未知应用安装权限", await(ShadowToast::getTextOfLatestToast));

        // A cancel while permission is still refused gives only a second toast, with no new
        // settings request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNoDialogOnceDone(() -> ShadowToast.shownToastCount() == 2);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, the repeated check reaches the update dialog.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        await(ShadowAlertDialog::getLatestAlertDialog);
    }

    @Test
    public void updateNowSavesApkAndReportsProgressToGame() throws Exception {
        pressUpdateNow("/game.apk", "onUpdateApk(100,false)");
        // openUpdateScene() comes before any progress call.
        assertEquals("openUpdateScene()", game().get(0));
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void failedDownloadReportsErrorToGame() throws Exception {
        // /missing.apk gets a 404, which the game sees as onUpdateApk(0,true).
        pressUpdateNow("/missing.apk", "onUpdateApk(0,true)");
    }

    @Test
    public void finishedDownloadIsHandedToInstaller() throws Exception {
        pressUpdateNow("/game.apk", "onUpdateApk(100,false)");
        // The handler started this intent when progress hit 100.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(saved), install.getData());
    }
}
