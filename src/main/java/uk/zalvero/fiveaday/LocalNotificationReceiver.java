/*
 * Handles the repeating reminder broadcast from LocalNotificationManager and posts a "Five a Day"
 * notification that shows the saved message. Tapping the notification opens MainActivity and
 * dismisses it.
 */
package uk.zalvero.fiveaday;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String message = bundle.getString("message");
        // The extra is set by setAlarm. This fallback text is used when a broadcast arrives
        // without it.
        if (message == null) {
            message = "Record your progress";
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        Notification notice = notification.setContentIntent(pIntent).setContentText(message).setTicker(message)
                .setContentTitle("Five a Day").setSmallIcon(R.drawable.record).setAutoCancel(true).build();
        // Because the id is LOCAL_REMINDER_CODE, an unread earlier reminder is replaced rather
        // than stacked.
        notificationManager.notify(LocalNotificationManager.LOCAL_REMINDER_CODE, notice);
    }
}
