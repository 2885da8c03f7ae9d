/*
 * Exposes daily-reminder scheduling to JavaScript as a React Native module. setReminder saves the
 * minutes past midnight and the text to default shared preferences, then calls setAlarm, which
 * registers a daily repeating RTC_WAKEUP alarm that broadcasts to LocalNotificationReceiver.
 * BootReceiver reads the same preferences and calls setAlarm directly. clearAll removes shown
 * notifications, cancels the alarm and stores -1 so BootReceiver sets no reminder. Every alarm
 * call and lookup builds the same receiver intent with LOCAL_REMINDER_CODE, so they all address
 * one PendingIntent.
 */
package uk.zalvero.fiveaday;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Calendar;

public class LocalNotificationManager extends ReactContextBaseJavaModule {
    Context context;

    /**
     * Serves as both the PendingIntent request code and the notification id.
     */
    public static final int LOCAL_REMINDER_CODE = 20160813;

    private static final long DAY_IN_MILLIS = AlarmManager.INTERVAL_DAY;

    public LocalNotificationManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "LocalNotificationManager";
    }

    @ReactMethod
    public void clearAll() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, LocalNotificationReceiver.class);
        // FLAG_NO_CREATE looks up the existing broadcast PendingIntent, or null, without creating one.
        PendingIntent pi = PendingIntent.getBroadcast(context, LOCAL_REMINDER_CODE, i, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            am.cancel(pi);
        }
        // -1 tells BootReceiver that no reminder is set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("minutes", -1).apply();
        Log.d("clearAll", "Alarms cleared");
    }

    @ReactMethod
    public void askPermission() {
        Log.d("askPermission", "NoOp");
    }

    @ReactMethod
    public void setReminder(Integer minutes, String text) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // minutes counts from local midnight, so 600 is 10:00 and 601 is 10:01. It is saved before
        // scheduling so that BootReceiver can rebuild the same alarm.
        editor.putInt("minutes", minutes).putString("text", text).apply();

        setAlarm(context, minutes, text);
    }

    public static void setAlarm(Context context, Integer minutes, String text) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Compute date on which to trigger alarm
        long alarmTime;
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        int curMillis = c.get(Calendar.MILLISECOND);
        int curSeconds = c.get(Calendar.SECOND);
        int curMinutes = c.get(Calendar.MINUTE);
        int curHours = c.get(Calendar.HOUR_OF_DAY);
        int targetHours = minutes / 60;
        int targetMinutes = minutes % 60;

        // When the target is the current minute, the "today" branch is taken and the result is the
        // start of this minute, which has already passed; AlarmManager fires a past trigger time
        // at once.
        if ((targetHours < curHours) || (targetHours == curHours && targetMinutes < curMinutes)) {
            // Set alarm for tomorrow
            alarmTime = now + (((targetHours - curHours) * 60 + (targetMinutes - curMinutes)) * 60 * 1000) + DAY_IN_MILLIS;
        } else {
            // Set alarm for today
            alarmTime = ((((targetHours - curHours) * 60 + (targetMinutes - curMinutes)) * 60 * 1000) + now);
        }
        // Rounds down to the whole minute. At 14:30:20.500 with minutes 600, the offset is
        // (-4*60-30)*60000 = -16,200,000 ms plus one day, giving 10:00:20.500 tomorrow;
        // subtracting 20,500 ms leaves 10:00:00.000.
        alarmTime -= 1000 * curSeconds + curMillis;

        Log.d("setAlarm", "for: " + alarmTime);

        Intent i = new Intent(context, LocalNotificationReceiver.class);
        i.putExtra("message", text);

        Log.d("setReminder", "Setting alarm");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // new text reaches later broadcasts.
        PendingIntent pi = PendingIntent.getBroadcast(context, LOCAL_REMINDER_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancel any existing alarms then create new one
        am.cancel(pi);
        am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, DAY_IN_MILLIS, pi);
        Log.d("setReminder", "Reminder set");
    }
}
