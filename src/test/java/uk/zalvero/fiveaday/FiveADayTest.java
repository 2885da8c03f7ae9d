/*
 * Robolectric tests that take the notification module the way React Native gets it, through
 * MainActivity's packages. They drive it through setReminder and clearAll and read the results
 * back from shadowed alarm and notification services and from the default shared preferences. fire
 * sends the next scheduled alarm's PendingIntent, so it needs an alarm to be set first. boot wipes
 * the alarms, as a restart would, then sends the boot broadcast; the tests then expect the saved
 * reminder, or a 10:00 default, to be scheduled again.
 */
package uk.zalvero.fiveaday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FiveADayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadows record alarms and notifications from the test application's system services, so
     * the assertions can read them back.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService("notification"));

    /** The module as React Native gets it: from the packages that MainActivity hands over. */
    private LocalNotificationManager module() {
        // get() only constructs the activity and never runs onCreate; getPackages is read from
        // that bare instance.
        for (ReactPackage p : Robolectric.buildActivity(MainActivity.class).get().getPackages()) {
            // React Native's core modules need its whole runtime (Fresco, OkHttp), which this host lacks.
            if (!(p instanceof MainReactPackage)) {
                // A fresh context over the test application is made for every package, and the
                // module is found by its React name.
                for (NativeModule m : p.createNativeModules(new ReactApplicationContext(app))) {
                    if (m.getName().equals("LocalNotificationManager")) {
                        return (LocalNotificationManager) m;
                    }
                }
            }
        }
        // Reached only when no package yields that name, which fails the calling test.
        throw new AssertionError();
    }

    /** The one alarm: daily, RTC_WAKEUP, next at the local minutes (seconds dropped), carrying text. */
    private void assertAlarm(int minutes, String text) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        // The extra 500 ms lifts a trigger a few milliseconds short of the minute into it, e.g.
        // 9:59:59.998 reads as 10:00:00.
        at.setTimeInMillis(alarm.triggerAtTime + 500);
        assertEquals(minutes, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        // The trigger is today's slot or tomorrow's. Up to a minute in the past is allowed because
        // seconds are dropped: at 10:00:30 a 600-minute reminder triggers at 10:00:00, so ahead is
        // -30000.
        assertTrue(ahead > -60000 && ahead <= AlarmManager.INTERVAL_DAY);
        assertEquals(text, shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
    }

    /**
     * Calendar wraps at midnight, so at 23:30 a call with hours = 1 gives 30.
     */
    private static int minutesFromNow(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private void fire() throws Exception {
        alarms.peekNextScheduledAlarm().operation.send();
        // Idling the main looper delivers the broadcast, so the notification is posted before the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void boot() {
        // A restart loses every alarm.
        alarms.getScheduledAlarms().clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setReminderSavesAndSchedulesTodayOrTomorrow() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // With -1 the time has already passed today, so the alarm has to fall tomorrow; with 1 it
        // falls later today.
        for (int hours : new int[] {1, -1}) {
            int minutes = minutesFromNow(hours);
            module().setReminder(minutes, "Eat " + hours);
            assertAlarm(minutes, "Eat " + hours);
            assertEquals(minutes, preferences.getInt("minutes", -1));
            assertEquals("Eat " + hours, preferences.getString("text", null));
        }
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheApp() throws Exception {
        // A null text checks the fallback notification text.
        for (String text : new String[] {"Eat fruit", null}) {
            module().setReminder(minutesFromNow(1), text);
            fire();
            Notification n = notifications.getNotification(LocalNotificationManager.LOCAL_REMINDER_CODE);
            String shown = text == null ? "Record your progress" : text;
            assertEquals("Five a Day", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(shown, n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(shown, n.tickerText);
            assertEquals(R.drawable.record, n.icon);
            // Masking ignores any other flags the notification carries.
            assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
            assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void clearAllRemovesAlarmAndNotifications() throws Exception {
        LocalNotificationManager module = module();
        // Calling clearAll while nothing is set must not fail.
        module.clearAll();
        module.setReminder(minutesFromNow(1), "Eat");
        fire();
        assertEquals(1, notifications.size());
        module.clearAll();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, notifications.size());
    }

    @Test
    public void bootSetsSavedReminderAgainOrTenOClock() {
        boot();
        // With nothing saved, boot schedules 600 minutes (10:00), and its text ends with a full
        // stop, unlike the fallback text a notification shows.
        assertAlarm(600, "Record your progress.");
        module().setReminder(570, "Eat");
        boot();
        assertAlarm(570, "Eat");
        // After clearAll, a boot schedules nothing, so clearAll must also drop the saved reminder.
        module().clearAll();
        boot();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void mainActivityHostsReactRootView() {
        // On a phone the installer sets the folder that React Native's SoLoader reads.
        app.getApplicationInfo().nativeLibraryDir = app.getFilesDir().getPath();
        ViewGroup content = Robolectric.setupActivity(MainActivity.class).findViewById(android.R.id.content);
        // The React root view has to be the first child of the activity's content frame.
        assertTrue(content.getChildAt(0) instanceof ReactRootView);
    }
}
