package app.service;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.mellelio.xplayer.QrLoginKeepAliveService;

/**
 * Android 10 and later: starts the foreground notification with the dataSync type that the
 * manifest declares.
 */
public final class ForegroundCompat {

    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(QrLoginKeepAliveService.NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
