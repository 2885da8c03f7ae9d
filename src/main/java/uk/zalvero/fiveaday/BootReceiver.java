package uk.zalvero.fiveaday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Re-creates the daily reminder from values saved by setReminder; the default 600 minutes means
 * 10:00 and -1, saved by clearAll, sets none.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int minutes = preferences.getInt("minutes", 10 * 60);
        String text = preferences.getString("text", "Record your progress.");
        if (minutes >= 0) {
            LocalNotificationManager.setAlarm(context, minutes, text);
        }
    }
}
