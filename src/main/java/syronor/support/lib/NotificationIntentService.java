/*
 * Posts a notification for the first entry of the title, message and delay arrays the alarm
 * delivered, then re-arms the alarm with the remaining entries. The result is a chain of alarms
 * that shows one notification per entry. Each delay is counted from the moment the previous alarm
 * fired, because every rescheduling adds the next delay to the current time. When the repeat flag
 * is set, the last remaining entry keeps re-registering itself with its own delay. The tapped
 * notification opens the class named in the "PlayMainActivity" meta-data; if that class cannot be
 * loaded, nothing is posted.
 */
package syronor.support.lib;

import android.app.AlarmManager;
import android.app.IntentService;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationIntentService extends IntentService {

    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These keys must match the extras written by localNotification.almOn and _almOn; the
        // arrays are read as parallel, so index i of each describes one notification.
        String[] alm_title = intent.getStringArrayExtra("ALM_TITLE");
        String[] alm_mes = intent.getStringArrayExtra("ALM_MESSAGE");
        long[] alm_delay = intent.getLongArrayExtra("ALM_DELAY");
        boolean alm_repeat = intent.getBooleanExtra("ALM_REPEAT", false);

        if (alm_mes != null) {
            // An empty first message ends the chain: nothing is shown and no further alarm is set.
            if (!alm_mes[0].equals("")) {
                localNotificationServicesSet(this, alm_title[0], alm_mes[0]);
                if (alm_mes.length > 1) {
                    //一時変数を作成し計算
                    //入力されたデータの重複を省く（先頭を削除）
                    String[] _alm_title = strRemoveLead(alm_title);
                    String[] _alm_mes = strRemoveLead(alm_mes);
                    // Shifts the delays left by one, matching strRemoveLead; for example {5000,
                    // 10000, 20000} becomes {10000, 20000}, so the next alarm fires 10 s after
                    // this one.
                    long[] _alm_delay = new long[alm_delay.length-1];
                    for (int i = 0; i < _alm_delay.length; i++) {
                        _alm_delay[i] = alm_delay[i+1];
                    }
			        // The repeat flag is forwarded so it survives until the last entry, where the
			        // else branch re-registers that entry alone.
			        _almOn(this, _alm_title, _alm_mes, _alm_delay, alm_repeat);
                } else if (alm_repeat) {
                    // 繰り返しの場合先頭のデータも再登録
			        _almOn(this, alm_title, alm_mes, alm_delay, alm_repeat);
                }
            }
        } else {
            Toast.makeText(this, "message not data",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same scheduling as localNotification.almOn, except that it can also carry the repeat flag;
     * unequal array lengths schedule nothing.
     */
    private static void _almOn(IntentService g_inf, String[] alm_title, String[] alm_data, long[] delay_titm, boolean alm_repeat) {
        if (alm_data.length == alm_title.length && alm_data.length == delay_titm.length) {
            long firstTime = System.currentTimeMillis();

            Intent intent = new Intent(g_inf.getApplication(), NotificationIntentService.class);
            intent.putExtra("ALM_TITLE", alm_title);
            intent.putExtra("ALM_MESSAGE", alm_data);
            intent.putExtra("ALM_DELAY", delay_titm);
            // When the flag is absent, getBooleanExtra in onHandleIntent falls back to false.
            if (alm_repeat) {
                // 繰り返し指定された場合、通知登録を繰り返す（再起で対応しない）
			    intent.putExtra("ALM_REPEAT", true);
            }
            // Request code 0 and the same target service give a PendingIntent that almOff can
            // match, since intent matching ignores extras; FLAG_UPDATE_CURRENT replaces the stored
            // arrays with these.
            PendingIntent sender = PendingIntent.getService(g_inf.getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager)g_inf.getApplication().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device, so the delay is in
            // milliseconds from now.
            am.set(AlarmManager.RTC_WAKEUP, firstTime + delay_titm[0], sender);
        } else {
            Toast.makeText(g_inf, "notification title or message or delay error",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * String配列の先頭の値を除いたコピーを返す。
     *
     * @param str String配列
     * @return String配列
     */
    public String[] strRemoveLead(String[] str) {
        // List生成
        List<String> targetList = new ArrayList<String>(Arrays.asList(str));
        // Indexが0(先頭)の要素を削除
        targetList.remove(0);
        // Listを配列に戻す
        String[] re_str = targetList.toArray(new String[targetList.size()]);

        return re_str;
    }

    // Local Notification
    private static void localNotificationServicesSet(IntentService g_ntf, String title, String message) {
        // Mirrors localNotification.localNotificationSet, but takes the service as its context and
        // decodes the large icon from the application icon.
        NotificationManager mNotificationManager =
                (NotificationManager) g_ntf.getSystemService(NOTIFICATION_SERVICE);

        //接続アプリケーションコンテキスト取得
        final Context context = g_ntf.getApplicationContext();
        //アプリケーションパッケージマネージャー取得
        final PackageManager pm = context.getPackageManager();
        // Main Activityクラス取得
        Class<?> mainActivity = null;
        // メインアクティビティ取得
        ApplicationInfo ai;
        try {
            // アプリケーション情報取得
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key makes this throw; the catch then returns without
            // posting.
            String className = ai.metaData.getString("PlayMainActivity");
            // Loads the class without running its static initialisers; it is only needed as the
            // Intent target.
            mainActivity = Class.forName(className, false, g_ntf.getClassLoader());
        } catch (Exception e) {
            return;
        }

        // アイコンセット
        int icon = 0;
        try {
            ApplicationInfo applicationInfo;
            applicationInfo = g_ntf.getPackageManager().getApplicationInfo(g_ntf.getPackageName(), PackageManager.GET_META_DATA);
            // Falls back to the application icon when the meta-data is missing.
            icon = applicationInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon", ai.icon);
        } catch (Exception e) {
            icon = ai.icon;
        }
        // ラージアイコン取得
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), ai.icon);

        // 通知領域から起動するアクティビティの設定
        Intent iplIntent = new Intent(g_ntf, mainActivity);
        // Flags 0 reuse any existing PendingIntent with request code 10 for this intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 10, iplIntent, 0);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setLargeIcon(largeIcon)
                        .setContentIntent(contentIntent)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(message);

        // Shares NOTIFICATION_ID with localNotification, so every new notification replaces the
        // one currently shown.
        mNotificationManager.notify(localNotification.NOTIFICATION_ID, notificationBuilder.build());
    }
}
