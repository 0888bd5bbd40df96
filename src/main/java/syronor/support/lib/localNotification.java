/*
 * Static helpers called from an Activity, used to post a notification at once or to schedule
 * NotificationIntentService through AlarmManager. The almOn overloads wrap single values into
 * one-element arrays and fill missing titles with the app label. They all funnel into the
 * four-array form, which checks the lengths and sets the first alarm. The service then walks the
 * rest of the arrays itself. almOff cancels a pending alarm by rebuilding an equal PendingIntent.
 * Notifications from here and from the service share one id, so only the latest one stays visible.
 */
package syronor.support.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class localNotification {
    public static final int NOTIFICATION_ID = 1;
    private static final String NOMAL_TYPE = "type";

    /**
     * Uses the app's display label as the title.
     */
    public static void localNotificationSet(Activity activity, String message) {
        String title = getAppName(activity);
        localNotificationSet(activity, title, message);
    }

    private static String getAppName(Activity act) {
        // Returned unchanged when the label lookup fails, so the title is then empty.
        String appName = "";
        //接続アプリケーションコンテキスト取得
        final Context context = act.getApplicationContext();
        //アプリケーションパッケージマネージャー取得
        final PackageManager pm = act.getApplicationContext().getPackageManager();
        try {
            //パッケージ情報付きのアプリ情報取得
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            //アプリ表示名取得
            appName = (String)ai.loadLabel(pm);
        } catch (Exception e) {
        }

        return appName;
    }

    public static void localNotificationSet(Activity activity, String title, String message) {
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        //接続アプリケーションコンテキスト取得
        final Context context = activity.getApplicationContext();
        //アプリケーションパッケージマネージャー取得
        final PackageManager pm = context.getPackageManager();
        // Main Activityクラス取得
        Class<?> mainActivity = null;
        // メインアクティビティ取得
        ApplicationInfo ai;
        try {
            // アプリケーション情報取得
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or "PlayMainActivity" key throws here, and the catch
            // returns without any notification.
            String className = ai.metaData.getString("PlayMainActivity");
            mainActivity = Class.forName(className, false, activity.getClassLoader());
        } catch (Exception e) {
            return;
        }

        // アイコンセット
        int icon = 0;
        try {
            ApplicationInfo applicationInfo;
            applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // The small and large icons both come from this id; ai.icon is used when the meta-data
            // is missing.
            icon = applicationInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon", ai.icon);
        } catch (Exception e) {
            icon = ai.icon;
        }
        // ラージアイコン取得
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);

        // 通知領域から起動するアクティビティの設定
        Intent iplIntent = new Intent(activity, mainActivity);
        // Request code 10 with flags 0 reuses a matching PendingIntent if one already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 10, iplIntent, 0);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setLargeIcon(largeIcon)
                        .setContentIntent(contentIntent)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(message);

        // The fixed id makes each call replace the previous notification rather than add a new
        // one.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * None of the almOn overloads sets ALM_REPEAT, so a chain started here passes through its
     * entries once.
     */
    public static void almOn(Activity activity, String title, String message, long delay) {
        String[] title_array = {title};
        String[] message_array = {message};
        long[] delay_array = {delay};

        almOn(activity, title_array, message_array, delay_array);
    }

    public static void almOn(Activity activity, String message, long delay) {
        String title = getAppName(activity);
        String[] title_array = {title};
        String[] message_array = {message};
        long[] delay_array = {delay};

        almOn(activity, title_array, message_array, delay_array);
    }

    /**
     * Every message gets the same app-label title; delay_array must have the same length as
     * message_array, which the four-array form checks.
     */
    public static void almOn(Activity activity, String[] message_array, long[] delay_array) {
        String title = getAppName(activity);
        String[] title_array = new String[message_array.length];
        for (int i = 0; i < message_array.length; i++) {
            title_array[i] = title;
        }

        almOn(activity, title_array, message_array, delay_array);
    }

    public static void almOn(Activity activity, String[] title_array, String[] message_array, long[] delay_array) {
        // On a length mismatch only a toast is shown and no alarm is set.
        if (message_array.length == title_array.length && message_array.length == delay_array.length) {
            long firstTime = System.currentTimeMillis();

            Intent intent = new Intent(activity.getApplication(), NotificationIntentService.class);
            intent.putExtra("ALM_TITLE", title_array);
            intent.putExtra("ALM_MESSAGE", message_array);
            intent.putExtra("ALM_DELAY", delay_array);
            // Setting an alarm for an equal PendingIntent cancels the earlier one, so a new call
            // replaces any chain still pending.
            PendingIntent sender = PendingIntent.getService(activity.getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager)activity.getApplication().getSystemService(Context.ALARM_SERVICE);
            // For example, delays {5000, 60000} fire the first notification 5 s from now; the
            // service schedules the second 60 s after that.
            am.set(AlarmManager.RTC_WAKEUP, firstTime + delay_array[0], sender);
        } else {
            Toast.makeText(activity, "notification title or message or delay error",
                    Toast.LENGTH_LONG).show();
        }
    }

    public static void almOff(Activity activity) {
        Intent intent = new Intent(activity.getApplication(), NotificationIntentService.class);

        // This intent has no extras but still equals the one used in almOn, because PendingIntent
        // matching ignores extras.
        PendingIntent sender = PendingIntent.getService(activity.getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)activity.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Only the next pending alarm is removed; notifications already shown stay in place.
        am.cancel(sender);
    }
}
