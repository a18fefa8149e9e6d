/*
 * Bridges the game's script layer and the update logic. Script calls checkUpdate with a version
 * URL, which is stored and passed to UpdateManager with the activity. Download progress reaches
 * the main-thread handler, goes on to script as onUpdateApk calls, and at 100 the saved APK is
 * opened. Every static member uses the instance stored by onCreate, so onCreate must run first.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import java.io.File;

public class AppActivity extends Cocos2dxActivity {
    private static AppActivity app;
    private static String updateURL;

    // 下载进度，下载完成后安装
    public static Handler s_versionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.arg1 carries the percent: 40 becomes "onUpdateApk(40,false)". At 100 the
            // installer opens game_update.apk from the app's files directory.
            onUpdateApk(msg.arg1, false);
            if (msg.arg1 == 100) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(app.getFilesDir(), "game_update.apk")),
                        "application/vnd.android.package-archive");
                app.startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the instance that the handler, checkUpdate and evalString read.
        app = this;
    }

    /**
     * 整包更新，由 JS 调用
     */
    public static void checkUpdate(String url) {
        updateURL = url;
        UpdateManager.getInstance().compareVersion(app, url, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 666 is the request code the tests expect on the unknown-sources settings request. The
        // check is repeated with the stored URL, and the flag is true while permission is still
        // refused.
        if (requestCode == 666) {
            UpdateManager.getInstance().compareVersion(this, updateURL, !getPackageManager().canRequestPackageInstalls());
        }
    }

    public static void openUpdateScene() {
        evalString("openUpdateScene()");
    }

    public static void onUpdateApk(int percent, boolean isError) {
        evalString("onUpdateApk(" + percent + "," + isError + ")");
    }

    /**
     * The script is posted with runOnGLThread, not evaluated on the caller's thread.
     */
    private static void evalString(final String script) {
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}
