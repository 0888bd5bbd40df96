/*
 * Makes, in one test, the calls a game script would make, and prints each result instead of
 * asserting it. It starts OverrideActivity and shows, then hides and releases, the news pop-up.
 * Next it asks for the camera permission and feeds back a grant, posts a notification at once, and
 * schedules and cancels alarms. Last it opens the EULA screen and prints the data its web view was
 * given. A step fails only by throwing, for example when a lookup finds nothing.
 */
package syronor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import syronor.hitpoint.news_lib.syronorAdvPop;
import syronor.hitpoint.override_lib.OverrideActivity;
import syronor.hitpoint.permission_lib.PermissionManager;
import syronor.support.kemcoeulalib.EulaActivity;
import syronor.support.lib.localNotification;

/**
 * What a game script does with these libraries, on the game's activity, with the stand-in
 * services started: `mvn -q test -Dtest=UnityExample`. It prints what each call gave back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void gameScript() throws Exception {
        Robolectric.buildActivity(OverrideActivity.class).setup();
        // The cast to OverrideActivity further down needs this to be the activity that was just
        // built.
        Activity activity = UnityPlayer.currentActivity;

        syronorAdvPop pop = new syronorAdvPop(activity);
        pop.adv_view();
        PopupWindow window = null;
        // The pop-up may show nothing until its background work has answered. The loop polls up to
        // 200 times with 50 ms sleeps, about 10 seconds, and idles the main looper each time so
        // that posted UI work runs. It stops once a showing window is found.
        for (int i = 0; i < 200 && (window == null || !window.isShowing()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        // If the loop timed out, showing prints false, and the open flag and height are whatever
        // the pop-up holds without an answer.
        System.out.println("news pop-up: showing " + (window != null && window.isShowing()) + ", open " + pop.reOpenFlag() + ", panel height " + pop.webHight);
        System.out.println("banner size: " + pop.getBannerSizeW() + " x " + pop.getBannerSizeH());
        pop.adv_view_off();
        pop.freeAdvView();

        OverrideActivity game = (OverrideActivity) activity;
        System.out.println("Android SDK: " + game.GetAndroidSDKVersion());
        game.setPermissionMethod("PermissionReceiver", "OnPermit", "OnRefuse");
        // requestPermission takes no activity, and the request is read back from the shadow of the
        // activity built above.
        PermissionManager.requestPermission(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("permission asked: " + Arrays.toString(asked.requestedPermissions) + " with code " + asked.requestCode);
        // Robolectric only records the request, so the answer is delivered by calling the callback
        // by hand with the same code and permissions.
        game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Messages sent to Unity are read from the log under the tag "Unity"; the last entry is
        // the newest, and get throws if nothing was logged.
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        System.out.println("Unity received: " + unity.get(unity.size() - 1).msg);

        localNotification.localNotificationSet(activity, "Your stamina is full");
        // The notification is looked up by localNotification.NOTIFICATION_ID, the same id the
        // notification tests read it back by.
        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(localNotification.NOTIFICATION_ID);
        System.out.println("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The two delays are 60000 ms and 3600000 ms, one minute and one hour. Only the first
        // scheduled alarm is inspected, and its saved intent carries the message array under
        // ALM_MESSAGE.
        localNotification.almOn(activity, new String[]{"Come back soon", "A new event has started"}, new long[]{60000, 3600000});
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0);
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        // getTriggerAtMs is wall-clock milliseconds, so Date prints about now plus the first delay
        // of one minute.
        System.out.println("alarm at " + new Date(alarm.getTriggerAtMs()) + " for " + Arrays.toString(next.getStringArrayExtra("ALM_MESSAGE")));
        localNotification.almOff(activity);

        EulaActivity.showEula(activity);
        // showEula only starts an intent, so EulaActivity is built from that next started intent
        // to receive the same extras.
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The id comes from the R class of the syronor.hitpoint.tokeitou.resources package, not
        // from this package.
        ShadowWebView page = shadowOf((android.webkit.WebView) eula.findViewById(syronor.hitpoint.tokeitou.resources.R.id.eula_webview));
        // The page was handed to the web view as a string through loadData, so data is that HTML
        // and not a URL.
        System.out.println("EULA screen shows:\n" + page.getLastLoadData().data);
    }
}
