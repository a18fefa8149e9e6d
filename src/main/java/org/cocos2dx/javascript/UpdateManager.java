/*
 * Checks a remote JSON endpoint for a newer build of the package in bundleId and, if one exists,
 * offers to download its APK while reporting progress to AppActivity. compareVersion reads the
 * local version code and name, then on a worker thread fetches the server JSON through
 * getServerVersion and compares version codes. On Android 8 and later it also checks the
 * permission to install unknown apps, then shows an update dialog whose button starts
 * downloadApkFile on a further thread. Download progress goes as percentage messages to
 * AppActivity.s_versionHandler, and failures go to AppActivity.onUpdateApk. The worker thread
 * calls through the static manager field, so getInstance must run before compareVersion.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    /**
     * Set by every getInstance call and read by the compareVersion worker thread.
     */
    private static UpdateManager manager;

    private UpdateManager() {

    }

    /**
     * Builds a new instance on every call and stores it in manager, replacing the earlier one.
     */
    public static UpdateManager getInstance() {
        manager = new UpdateManager();
        return manager;
    }


    /**
     * Package whose version is looked up, used in place of the context's own package name.
     */
    public String bundleId = "com.kingclubnew.yp";


    /**
     * Returns 0 when the lookup throws, for example if the package is not installed, so any
     * positive server version then counts as newer.
     */
    public int getVersion(Context context) {
        int version = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(bundleId, 0);
            version = pi.versionCode;
        } catch (Exception e) {
            System.out.println("获取版本号异常！");
        }
        return version;
    }

    /**
     * Returns null on failure, which appears as the text "null" in the update dialog.
     */
    public String getVersionName(Context context) {
        String version = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(bundleId, 0);
            version = pi.versionName;
        } catch (Exception e) {
            System.out.println("获取版本名异常！");
        }
        return version;
    }

    /**
     * Reads the whole response into memory in 1024-byte chunks and decodes it with the platform
     * default charset.
     */
    public String getServerVersion(Context context, String updateURL) {
        byte[] buffer = new byte[1024];
        int readSize = 0;
        String s = null;
        try {
            URL url = new URL(updateURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            BufferedInputStream bis =
                    new BufferedInputStream(connection.getInputStream());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((readSize = bis.read(buffer)) != -1) {
                out.write(buffer, 0, readSize);
            }
            bis.close();
            connection.disconnect();
            s = new String(out.toByteArray());
        } catch (Exception e) {
            System.out.println("获取服务器版本号异常！" + e);
            // The fallback reuses the local version code, so compareVersion parses it without
            // error and finds no update: local 12 gives serverVersion "12", and 12 < 12 is false.
            s = "[{\"serverVersionName\":\"\","
                    + "\"serverVersion\":\"" + getVersion(context) + "\","
                    + "\"updateText\":\"\","
                    + "\"serverApkPath\":\"\"}]";
        }
        return s;
    }


    /**
     * 跳转到设置-允许安装未知来源-页面
     */
    private void startInstallPermissionSettingActivity(Context context) {
        // With a null context nothing opens and no toast is shown.
        if (context == null) {
            return;
        }
        // The context must be an Activity, because the intent is launched with
        // startActivityForResult and request code 666, and the result returns to that activity.
        Intent intent = new Intent();
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        //8.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        } else {
            //8.0以下
            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        }
        ((Activity) context).startActivityForResult(intent, 666);
        Toast.makeText(context, "请打开未知应用安装权限", Toast.LENGTH_SHORT).show();
    }

    /**
     * Always returns false at once; the real outcome happens later on the worker thread. On
     * Android 8 and later, isPermission true means that an available update only shows a toast,
     * with no dialog.
     */
    public boolean compareVersion(Context context, String updateURL, boolean isPermission) {
        Log.e("整包更新 compareVersion ", "updateURL: " + updateURL + ",isPermission :" + isPermission);
        final int version = getVersion(context);
        final String versionName = getVersionName(context);
        Log.e("整包更新 compareVersion ", "version: " + version + ",versionName :" + versionName);
        new Thread() {
            @Override
            public void run() {
                // Preparing a Looper lets the Toast and AlertDialog be created on this worker
                // thread; Looper.loop at the end then keeps the thread serving them.
                Looper.prepare();
                String serverJson = manager.getServerVersion(context, updateURL);
                Log.e("整包更新 compareVersion ", "serverJson: " + serverJson);
                try {
                    Log.e("整包更新 compareVersion ", "try ");
                    JSONArray array = new JSONArray(serverJson);
                    JSONObject jsonObject = array.getJSONObject(0);
                    // serverVersion must be a numeric string; a non-numeric value throws
                    // NumberFormatException, which the JSONException handler below does not catch.
                    final int serverVersion = Integer.parseInt(jsonObject.getString("serverVersion"));
                    final String serverVersionName = jsonObject.getString("serverVersionName");
                    final String updateText = jsonObject.getString("updateText");
                    final String serverApkPath = jsonObject.getString("serverApkPath");

                    Log.e("整包更新 compareVersion ", "version =  " + version);
                    Log.e("整包更新 compareVersion ", "serverVersion =  " + serverVersion);

                    // Example: local 12 and server 13 continue to the dialog; an equal or lower
                    // server value shows nothing and falls through to Looper.loop.
                    if (version < serverVersion) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (isPermission) {
                                Log.e("整包更新 compareVersion ", ">=26");
                                Toast.makeText(context, "请打开未知应用安装权限", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                Log.e("整包更新 compareVersion ", "26   hasInstallPermission = ");
                                // Without the permission, the settings screen opens and the method
                                // returns with no dialog, so the user must trigger compareVersion
                                // again after granting it.
                                boolean hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
                                if (!hasInstallPermission) {
                                    startInstallPermissionSettingActivity(context);
                                    return;
                                }
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Update");
                        builder.setMessage("Current version:" + versionName
                                + "\nServer version:" + serverVersionName
                                + "\nUpdate content：\n" + updateText);
                        builder.setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The download runs on its own thread, so the network transfer
                                // stays off the dialog's thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        Looper.prepare();
                                        downloadApkFile(context, serverApkPath);
                                        Looper.myLooper().quitSafely();
                                        Looper.loop();
                                    }
                                }.start();
                            }
                        });
                        builder.show();
                    }
                } catch (JSONException e) {
                    Log.e("整包更新", "获取服务器版本线程异常");
                    System.out.println("Get server version thread exception！" + e);
                }
                // Reached after the dialog is shown, when there is no update, or after a JSON
                // error. The early returns above skip it.
                Looper.loop();
            }
        }.start();
        return false;
    }

    /**
     * 下载新软件
     */
    public void downloadApkFile(Context context, String serverApkPath) {
        Log.e("整包更新", "downloadApkFile  serverApkPath = " + serverApkPath);
        // Switches the UI to the update scene before any bytes are fetched.
        AppActivity.openUpdateScene();
        // Saved in the app's internal files directory, overwriting any earlier game_update.apk.
        String savePath = context.getFilesDir() + "/game_update.apk";
        try {
            // When external storage is not mounted, the method ends quietly, with no download and
            // no progress messages.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                URL url = new URL(serverApkPath);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());

                File apkFile = new File(savePath);

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(apkFile));

                // Returns -1 when the server sends no Content-Length header.
                int fileSize = connection.getContentLength();
                byte[] buf = new byte[1024];
                int readSize = 0;
                int downloadSize = 0;
                while ((readSize = bis.read(buf, 0, buf.length)) != -1) {
                    bos.write(buf, 0, readSize);
                    downloadSize += readSize;
                    Message message = new Message();
                    // Example: 512000 of 1024000 bytes gives 50. With an unknown length, every
                    // chunk reports 0, and a single 100 follows after the loop.
                    message.arg1 = fileSize < 0 ? 0 : (int) ((float) downloadSize / fileSize * 100);
                    AppActivity.s_versionHandler.sendMessage(message);
                }
                bis.close();
                bos.close();
                connection.disconnect();
                // When the length is known, the last chunk has already reported 100.
                if (fileSize < 0) {
                    Message message = new Message();
                    message.arg1 = 100;
                    AppActivity.s_versionHandler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            System.out.println("下载出错！" + e);
            // Any failure, including one partway through the file, reports onUpdateApk(0, true).
            AppActivity.onUpdateApk(0, true);
        }
        // Logged after both success and failure.
        Log.e("整包更新", "downloadApkFile  正在下载");
    }
}
