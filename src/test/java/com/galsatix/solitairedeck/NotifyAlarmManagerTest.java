/*
 * Sets reminders through MyActivity's static calls and checks the alarms they leave in
 * Robolectric's shadow AlarmManager, then fires them and reads the shadow NotificationManager.
 * Each test starts the game first. itIsNow moves the default time zone so the local hour is known,
 * and assertAlarm checks that exactly one alarm is set, with the right text and trigger time. The
 * tests expect a fired alarm to show a notification only while the game is closed, so they destroy
 * the activity before firing when they want one. A day sequence sets its next alarm as each one
 * fires.
 */
package com.galsatix.solitairedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.onecmobile.solitaireenchanteddeck.google.R;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import host.StartApp;

/** Reminders the game sets through MyActivity, delivered as Android delivers a fired alarm. */
@RunWith(RobolectricTestRunner.class)
public class NotifyAlarmManagerTest {
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    /**
     * The running application, whose system services and started activities the tests inspect.
     */
    private Application app;
    private ActivityController<MyActivity> game;
    /**
     * Lists the alarms the game has set and fires them on demand.
     */
    private ShadowAlarmManager alarms;
    /**
     * Holds the notifications shown so far, by id.
     */
    private ShadowNotificationManager notifications;

    /**
     * The game runs before every test, so MyActivity's static reminder calls have an activity to
     * work through.
     */
    @Before
    public void launchGame() {
        game = StartApp.launch();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void closeGame() {
        // Closes the game only while MyActivity.mainActivity is set, since several tests close it
        // themselves to see an alarm fire with the game closed.
        if (MyActivity.mainActivity != null) game.pause().stop().destroy();
    }

    @Test
    public void reminderIsSetForItsTimeMovedOutOfTheNightAndReplacedBySameId() {
        // At 15:30 local time, a reminder 60 s on falls at 15:31, inside the hours kept, so it is
        // not moved.
        itIsNow(15);
        long before = System.currentTimeMillis();
        MyActivity.setNotifyAlarm(60, 5, "first");
        assertAlarm("first", before + 60 * 1000);

        // Due at 03:30: moved on 12 hours, and it replaces the reminder with the same id.
        before = System.currentTimeMillis();
        MyActivity.setNotifyAlarm(12 * 60 * 60, 5, "second");
        // 15:30 plus 12 hours is 03:30, outside the hours kept, so another 12 hours are added: the
        // alarm is 24 hours on. assertAlarm also finds only one alarm, so id 5 was replaced and
        // not added.
        assertAlarm("second", before + 12 * HOUR + 12 * HOUR);

        // Closed first, so the fired alarm is expected to show its notification.
        game.pause().stop().destroy();
        fireNextAlarm();
        assertEquals("second", notifications.getNotification(5).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A single reminder sets nothing further once it fires.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void hoursTenToTwentyTwoAreKeptTheOthersMovedOn() {
        // Each pair is the local hour (always at :30) and the hours the reminder is moved. At 9:30
        // it moves 12 h to 21:30 and at 23:30 to 11:30 the next day, while 10:30 and 22:30 stay
        // where they are.
        int[][] hourAndShift = {{9, 12}, {10, 0}, {22, 0}, {23, 12}};
        for (int[] c : hourAndShift) {
            itIsNow(c[0]);
            long before = System.currentTimeMillis();
            MyActivity.setNotifyAlarm(0, 1, "at " + c[0]);
            assertAlarm("at " + c[0], before + c[1] * HOUR);
        }
    }

    @Test
    public void daySequenceNotifiesWhenTheGameIsClosedAndSetsTheNextDay() throws Exception {
        itIsNow(15);
        long before = System.currentTimeMillis();
        // Entries are days from now, so day 1 gives an alarm one day on.
        MyActivity.setNotifyAlarmSequence("1, 3, 7", 9, "come back");
        assertAlarm("come back", before + DAY);

        // Day 1 fires while the game runs: nothing is shown; day 3 is 2 days on.
        before = System.currentTimeMillis();
        fireNextAlarm();
        assertEquals(0, notifications.size());
        // The next alarm is the gap to the next entry: 3 − 1 = 2 days, and later 7 − 3 = 4 days.
        assertAlarm("come back", before + 2 * DAY);

        // Day 3 fires with the game closed: the notification, and day 7 is 4 days on.
        game.pause().stop().destroy();
        before = System.currentTimeMillis();
        fireNextAlarm();
        Notification shown = notifications.getNotification(9);
        assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.notify, shown.getSmallIcon().getResId());
        assertAlarm("come back", before + 4 * DAY);

        // Tapping the notification is expected to open MyActivity with the notification flag and
        // the reminder's id as extras.
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(NotifyAlarmManager.NAME_NOTIFICATION_FLAG, false));
        assertEquals(9, opened.getIntExtra(NotifyAlarmManager.NAME_ID, 0));

        // Day 7 was the last entry.
        fireNextAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void repeatedOrFallingEntryEndsTheSequence() {
        // Two sequences under different ids each keep an alarm. After their first entries fire,
        // the repeated 1 and the falling 2 → 1 both end the sequence instead of setting a day 0 or
        // a negative day.
        MyActivity.setNotifyAlarmSequence("1, 1", 1, "repeated");
        MyActivity.setNotifyAlarmSequence("2, 1", 2, "falling");
        fireNextAlarm();
        fireNextAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelDropsOneReminderByIdAndAllShownNotifications() {
        MyActivity.setNotifyAlarm(60, 5, "five");
        MyActivity.setNotifyAlarm(60, 6, "six");
        MyActivity.setNotifyAlarm(60, 7, "seven");
        // Only the alarm for id 5 goes, and the ids 6 and 7 stay set.
        MyActivity.cancelNotifyAlarm(5);
        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(2, left.size());
        for (ScheduledAlarm a : left) assertTrue(savedIntent(a).getIntExtra(NotifyAlarmManager.NAME_ID, 0) != 5);

        game.pause().stop().destroy();
        fireNextAlarm();
        fireNextAlarm();
        // Both remaining reminders fire with the game closed, so both notifications show.
        assertEquals(2, notifications.size());

        // The player opens the game again; the game clears what was shown.
        game = StartApp.launch();
        MyActivity.cancelAllNotifications();
        assertEquals(0, notifications.size());
    }

    /** Sets the default time zone to one where it is now hour:30, to the minute. */
    private static void itIsNow(int hour) {
        // Reads the current wall-clock time in UTC, which does not depend on the default zone
        // being changed here.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // This is the offset in minutes that makes local time hour:30, kept in 0..1439 by adding a
        // day before the modulo. For example, at 14:10 UTC with hour 15: (930 − 850 + 1440) % 1440
        // = 80, giving GMT+01:20, where it is 15:30.
        int minutes = ((hour * 60 + 30) - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)) + 24 * 60) % (24 * 60);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", minutes / 60, minutes % 60)));
    }

    /** The one alarm set is for the message, at the given time (after the call's few milliseconds). */
    private void assertAlarm(String message, long earliest) {
        // Exactly one alarm must be set, so a reminder that was added beside an older one, rather
        // than replacing it, fails here.
        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(message, savedIntent(set.get(0)).getStringExtra("text"));
        long at = set.get(0).triggerAtTime;
        // The window is one second wide, leaving room for the milliseconds between reading the
        // clock and the game's call.
        assertTrue(at + " is not " + earliest, earliest <= at && at < earliest + 1000);
    }

    private static Intent savedIntent(ScheduledAlarm alarm) {
        // Reads the Intent inside the alarm's PendingIntent, where the game put the reminder text
        // and id.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** Delivers the next alarm as Android does: its broadcast is sent, the main looper runs it. */
    private void fireNextAlarm() {
        // Fires the earliest alarm, which sends its broadcast.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Runs the receiver's work posted to the main looper. Without this, the notification and
        // the next alarm would not be there yet when the test checks.
        ShadowLooper.idleMainLooper();
    }
}
