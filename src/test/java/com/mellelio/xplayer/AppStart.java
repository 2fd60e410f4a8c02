package com.mellelio.xplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start, not a test: runs the app in Robolectric as the system would. It launches MainActivity,
 * delivers QR_KEEPALIVE_START with -Dqr_key, -Dapi_base and -Dnick to QrLoginKeepAliveService, then
 * runs the main looper in step with real time, printing each notification that the app posts and
 * each new pref value, until the service stops itself or -Dseconds pass. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void run() throws InterruptedException {
    Robolectric.buildActivity(MainActivity.class).setup();
    System.out.println("started " + MainActivity.class.getSimpleName());

    Intent start = new Intent("com.mellelio.xplayer.QR_KEEPALIVE_START")
        .putExtra("qr_key", System.getProperty("qr_key", ""))
        .putExtra("api_base", System.getProperty("api_base", ""))
        .putExtra("nick", System.getProperty("nick", ""));
    ServiceController<QrLoginKeepAliveService> controller =
        Robolectric.buildService(QrLoginKeepAliveService.class, start);
    QrLoginKeepAliveService service = controller.create().startCommand(0, 1).get();

    long end = System.currentTimeMillis() + Long.getLong("seconds", 60L) * 1000;
    while (true) {
      report(service);
      if (shadowOf(service).isStoppedBySelf()) {
        System.out.println("service stopped itself");
        break;
      }
      if (System.currentTimeMillis() >= end) {
        System.out.println("time limit reached; service still running");
        return;
      }
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    // As the system does once a service stops itself.
    controller.destroy();
    report(service);
  }

  private final List<String> shown = new ArrayList<>();
  private final Map<String, Object> prefs = new HashMap<>();

  /** Prints each notification and pref value that is new since the last call. */
  private void report(QrLoginKeepAliveService service) {
    List<String> now = new ArrayList<>();
    for (Notification n :
        shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications()) {
      String line = "notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
      if (!shown.contains(line)) {
        System.out.println(line);
      }
      now.add(line);
    }
    shown.clear();
    shown.addAll(now);
    for (Map.Entry<String, ?> entry : service.getPrefs().getAll().entrySet()) {
      if (!entry.getValue().equals(prefs.put(entry.getKey(), entry.getValue()))) {
        System.out.println("pref: " + entry.getKey() + " = " + entry.getValue());
      }
    }
  }
}
