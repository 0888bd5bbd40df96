/*
 * Tests localNotification and NotificationIntentService on OverrideActivity. An immediate
 * notification is read back by NOTIFICATION_ID and checked for title, text, small icon, and a tap
 * intent that opens OverrideActivity. A schedule passes parallel arrays of titles, messages and
 * delays. almOn sets one alarm for the first delay carrying all three arrays. The service shows
 * the first entry and sets an alarm for the rest, until almOff cancels it or an empty first entry
 * ends the chain.
 */
package syronor.support.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import syronor.hitpoint.override_lib.OverrideActivity;
import syronor.hitpoint.tokeitou.resources.R;

/** Local notifications, now and on a schedule, called on the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private OverrideActivity game;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(OverrideActivity.class).setup().get();
        // The alarm shadow is kept so that scheduled alarms can be read without fetching the
        // service each time.
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification shown() {
        // Null when nothing with that id has been posted.
        return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(localNotification.NOTIFICATION_ID);
    }

    private void assertShown(String title, String message) {
        Notification notification = shown();
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon is expected to be small_icon from the resources package while the
        // manifest meta-data names it.
        assertEquals(R.drawable.small_icon, notification.getSmallIcon().getResId());
        // The content intent's saved intent shows which activity a tap would open.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OverrideActivity.class.getName(), tap.getComponent().getClassName());
    }

    /** The one pending alarm's service intent, after checking it fires at now + delay. */
    private Intent pending(long before, long delay) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        long at = scheduled.get(0).getTriggerAtMs();
        // Trigger times are wall-clock, so the alarm must fall between before + delay and now +
        // delay. With before = T and a delay of 1000, it must fire between T + 1000 and the time
        // of this check plus 1000.
        assertTrue(at >= before + delay && at <= System.currentTimeMillis() + delay);
        Intent intent = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(NotificationIntentService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void runService(Intent intent) {
        // onHandleIntent is called directly on the created service, so the work runs synchronously
        // on the test thread instead of on a worker thread.
        Robolectric.buildIntentService(NotificationIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void notificationNowHasTitleMessageIconAndOpensPlayMainActivity() {
        localNotification.localNotificationSet(game, "Title", "Message");
        assertShown("Title", "Message");
        localNotification.localNotificationSet(game, "Only a message");
        // The one-argument form uses a fixed title, expected to be "Tokeitou".
        assertShown("Tokeitou", "Only a message");
    }

    @Test
    public void withoutIconMetaDataTheAppIconIsTheSmallIcon() {
        // Removing this meta-data makes the notification fall back to the application's own icon.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.remove("com.google.firebase.messaging.default_notification_icon");
        localNotification.localNotificationSet(game, "Title", "Message");
        assertEquals(game.getApplicationInfo().icon, shown().getSmallIcon().getResId());
        // An intent built by hand with a delay of 0 lets the service path be checked without
        // almOn.
        runService(new Intent(game, NotificationIntentService.class)
                .putExtra("ALM_TITLE", new String[]{"Later"})
                .putExtra("ALM_MESSAGE", new String[]{"later"})
                .putExtra("ALM_DELAY", new long[]{0}));
        assertEquals("later", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(game.getApplicationInfo().icon, shown().getSmallIcon().getResId());
    }

    @Test
    public void scheduleShowsFirstEntryThenSchedulesTheRestUntilAlmOff() {
        long before = System.currentTimeMillis();
        // The arrays are parallel, so entry i is shown after delay[i].
        localNotification.almOn(game, new String[]{"First", "Second"}, new String[]{"one", "two"}, new long[]{1000, 5000});
        Intent first = pending(before, 1000);
        assertArrayEquals(new String[]{"First", "Second"}, first.getStringArrayExtra("ALM_TITLE"));
        assertArrayEquals(new String[]{"one", "two"}, first.getStringArrayExtra("ALM_MESSAGE"));
        // The first alarm carries the full arrays, including the entry it is about to show.
        assertArrayEquals(new long[]{1000, 5000}, first.getLongArrayExtra("ALM_DELAY"));

        before = System.currentTimeMillis();
        // Handling the first intent shows entry 0 and reschedules with the rest, so the next
        // pending delay is 5000.
        runService(first);
        assertShown("First", "one");
        Intent second = pending(before, 5000);
        // Each array shrinks by one, leaving only the second entry.
        assertArrayEquals(new String[]{"Second"}, second.getStringArrayExtra("ALM_TITLE"));
        assertArrayEquals(new String[]{"two"}, second.getStringArrayExtra("ALM_MESSAGE"));

        localNotification.almOff(game);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void unequalLengthsShowErrorAndEmptyFirstMessageEndsTheChain() {
        // One message against two delays is a length mismatch, so a toast reports the error and
        // nothing is scheduled.
        localNotification.almOn(game, new String[]{"one"}, new long[]{1000, 2000});
        assertEquals("notification title or message or delay error", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        Intent ended = new Intent(game, NotificationIntentService.class)
                .putExtra("ALM_TITLE", new String[]{"", "Next"})
                .putExtra("ALM_MESSAGE", new String[]{"", "next"})
                .putExtra("ALM_DELAY", new long[]{0, 1000});
        // An empty first title and message end the chain: nothing is shown, and the remaining
        // entry is not scheduled.
        runService(ended);
        assertNull(shown());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
