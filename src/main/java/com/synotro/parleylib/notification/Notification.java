package com.synotro.parleylib.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.synotro.parleylib.R;

/**
 * Shows and removes the chat message notification.
 */
public class Notification {

    private Context mContext;

    private Notification(Context context) {
        mContext = context;
    }

    public static Notification from(Context context) {
        return new Notification(context);
    }

    /**
     * Shows the message on the chat messages channel; tapping it opens the given intent and clears it.
     */
    public void showChatMessage(String message, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(Constants.Channels.CHAT_MESSAGES,
                    mContext.getString(R.string.notification_channel_chat_messages), NotificationManager.IMPORTANCE_HIGH));
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, Constants.RequestCodes.CHAT_MESSAGE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        android.app.Notification notification = new NotificationCompat.Builder(mContext, Constants.Channels.CHAT_MESSAGES)
                .setSmallIcon(R.drawable.ic_speechbubble_2)
                .setContentTitle(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        notificationManager.notify(Constants.Ids.CHAT_MESSAGE, notification);
    }

    public void cancelChatMessage() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.Ids.CHAT_MESSAGE);
    }
}
