/*
 * Runs the whole update flow by hand against a live server whose version URL is given by the "url"
 * system property, and prints what the device would show. Storage is mounted and install
 * permission is granted up front, so the flow reaches the dialog. The test then presses "Update
 * now", waits for the download log, drains the main looper and prints the toast, the game calls
 * and every started activity.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

// The start: Robolectric launches AppActivity; this does the device's, user's and player's part.
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With no -Durl property this passes null.
        AppActivity.checkUpdate(System.getProperty("url"));
        AlertDialog dialog = UpdateManagerTest.await(ShadowAlertDialog::getLatestAlertDialog);
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // await polls until a log message contains "正在下载", which shows that the download has
        // begun.
        UpdateManagerTest.await(() -> UpdateManagerTest.logged("正在下载"));
        // Runs the progress messages that were posted while the download ran, so that the 100%
        // install intent is started.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + "\nGame: " + UpdateManagerTest.game());
        // Drains the queue of started activities; a finished download adds an ACTION_VIEW
        // package-archive intent.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + intent.getAction() + " " + intent.getDataString() + " " + intent.getType());
        }
    }
}
