package app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The keep-alive notification channel, Android 8 and later.
 */
public final class NotificationCompatHelper {
    private static final String CHANNEL_ID = "qr_keepalive";

    public static void prepareChannel() {
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "扫码登录", NotificationManager.IMPORTANCE_LOW);
    }

    public static void applyChannelSettings(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
