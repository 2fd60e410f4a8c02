/*
 * Keeps a foreground service alive while a QR-code login waits for confirmation. onStartCommand
 * reads the key, API base and nickname from the start intent, sets an active flag in Flutter's
 * shared preferences, takes a ten-minute partial wake lock, shows an ongoing notification and
 * posts pollRunnable. Repeated start intents while running only refresh the notification. A stop
 * intent or onDestroy clears the running flag, removes pending polls, releases the lock and resets
 * the flag. Static helpers fetch a URL body as text, build a cookie header from JSON and extract
 * the MUSIC_U cookie.
 */
package com.mellelio.xplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import app.service.ForegroundCompat;
import app.service.NotificationCompatHelper;
import app.service.PollTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码登录保活的前台服务，持有 WakeLock 并在主线程 Handler 上运行轮询任务。
 */
public final class QrLoginKeepAliveService extends Service {

  /**
   * A null action is handled like ACTION_START, while any other unknown action returns
   * START_STICKY without changing anything.
   */
  private static final String ACTION_START = "com.mellelio.xplayer.QR_KEEPALIVE_START";
  private static final String ACTION_STOP = "com.mellelio.xplayer.QR_KEEPALIVE_STOP";
  /**
   * Extra keys read in onStartCommand; a missing extra becomes an empty string.
   */
  private static final String EXTRA_QR_KEY = "qr_key";
  private static final String EXTRA_API_BASE = "api_base";
  private static final String EXTRA_NICKNAME = "nick";

  /**
   * The same id is used by startForeground and later notify calls, so status updates replace the
   * foreground notification instead of adding a second one.
   */
  public static final int NOTIFICATION_ID = 71001;

  /**
   * The poll loop is posted to this main-thread handler; each poll's network I/O runs on a worker
   * thread.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final AtomicBoolean pollInProgress = new AtomicBoolean(false);

  /**
   * Overwritten on each start intent; an empty qrKey or apiBase stops the service before anything
   * is acquired.
   */
  public String qrKey = "";
  public String apiBase = "";
  public String nickname = "";
  /**
   * Null whenever no lock is held; releaseWakeLock resets it so acquireWakeLock creates a fresh
   * one.
   */
  public PowerManager.WakeLock wakeLock;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // running is static, so it must be reset here or a later service instance would see true and
    // skip setup.
    running = false;
    mainHandler.removeCallbacks(pollRunnable);
    releaseWakeLock();
    getPrefs().edit().putBoolean("flutter.qr_keepalive_active", false).apply();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart delivers a null intent, which takes the start path, finds empty qrKey and
    // apiBase, and stops the service.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_STOP.equals(action)) {
      stopKeepAlive();
      return START_NOT_STICKY;
    }
    if (action != null && !ACTION_START.equals(action)) {
      return START_STICKY;
    }

    qrKey = intent != null ? intent.getStringExtra(EXTRA_QR_KEY) : null;
    if (qrKey == null) {
      qrKey = "";
    }
    String base = intent != null ? intent.getStringExtra(EXTRA_API_BASE) : null;
    if (base == null) {
      base = "";
    }
    // Strips every trailing slash, e.g. "api/v1//" becomes "api/v1".
    apiBase = base.replaceAll("/+\\z", "");
    nickname = intent != null ? intent.getStringExtra(EXTRA_NICKNAME) : null;
    if (nickname == null) {
      nickname = "";
    }

    if (qrKey.isEmpty() || apiBase.isEmpty()) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // A second start while polling refreshes the notification with the new nickname; the poll loop
    // is not restarted.
    if (running) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      nm.notify(NOTIFICATION_ID, buildNotification("扫码登录中", buildStatusText(), false));
      return START_STICKY;
    }
    // Set before acquiring resources so a duplicate start arriving later takes the refresh branch.
    running = true;

    getPrefs().edit().putBoolean("flutter.qr_keepalive_active", true).apply();
    acquireWakeLock();
    ensureNotificationChannel();
    Notification initial = buildNotification("扫码登录中", buildStatusText(), false);
    // From Android 10 a helper enters the foreground state; older versions use the two-argument
    // startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundCompat.startForegroundCompat(this, initial);
    } else {
      startForeground(NOTIFICATION_ID, initial);
    }
    // Removing first leaves exactly one pending pollRunnable in the queue.
    mainHandler.removeCallbacks(pollRunnable);
    mainHandler.post(pollRunnable);
    return START_STICKY;
  }

  public final PollTask pollRunnable = new PollTask(2, this);

  public final String buildStatusText() {
    if (!nickname.isEmpty()) {
      return "等待 " + nickname + " 在网易云确认…";
    }
    return "请在网易云 App 确认登录";
  }

  /**
   * Unlike onDestroy this also removes the notification; stopSelf then triggers onDestroy, whose
   * repeated steps each tolerate an already-stopped state.
   */
  public final void stopKeepAlive() {
    running = false;
    mainHandler.removeCallbacks(pollRunnable);
    SharedPreferences prefs = getPrefs();
    prefs.edit().putBoolean("flutter.qr_keepalive_active", false).apply();
    releaseWakeLock();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  public final SharedPreferences getPrefs() {
    return getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
  }

  /**
   * Stored as JSON text under a "flutter."-prefixed key in FlutterSharedPreferences, the file and
   * prefix Flutter's shared_preferences plugin reads.
   */
  public final void saveResultJson(JSONObject data) {
    getPrefs().edit()
        .putString("flutter.qr_keepalive_result_json", data.toString())
        .apply();
  }

  private void ensureNotificationChannel() {
    // Notification channels exist only from Android 8.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager nm = getSystemService(NotificationManager.class);
    NotificationCompatHelper.prepareChannel();
    NotificationChannel channel = NotificationCompatHelper.createChannel();
    NotificationCompatHelper.applyChannelSettings(channel);
    NotificationCompatHelper.configureChannel(channel);
    nm.createNotificationChannel(channel);
  }

  public final Notification buildNotification(String title, String text, boolean done) {
    // Falls back to an explicit MainActivity intent when the package has no launcher entry; the
    // flags reuse an existing activity instance.
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (open == null) {
      open = new Intent(this, MainActivity.class);
    }
    open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    open.putExtra("from_qr_keepalive", true);
    // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one PendingIntent
    // whose extras are refreshed; FLAG_IMMUTABLE is required when targeting Android 12+.
    PendingIntent contentIntent = PendingIntent.getActivity(
        this,
        0,
        open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? NotificationCompatHelper.newBuilder(this)
        : new Notification.Builder(this);
    // done=false keeps the notification ongoing and not auto-cancelled; done=true flips both so a
    // tap dismisses it. Updates do not re-alert.
    return builder
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentIntent(contentIntent)
        .setOngoing(!done)
        .setOnlyAlertOnce(true)
        .setAutoCancel(done)
        .build();
  }

  private void acquireWakeLock() {
    // Returns early while a lock is still held, so duplicate calls do not create extra locks.
    if (wakeLock != null && wakeLock.isHeld()) {
      return;
    }
    PowerManager pm = getSystemService(PowerManager.class);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xplayer:qr_login");
    // Not reference-counted, so one release frees it regardless of acquire calls; the 600000 ms
    // timeout bounds the hold if the service is never stopped.
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire(10 * 60 * 1000L);
  }

  public final void releaseWakeLock() {
    // Exceptions from release are swallowed so teardown always reaches the null assignment.
    try {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    } catch (Exception ignored) {}
    wakeLock = null;
  }

  /**
   * Returns the body for success and error statuses alike (non-2xx reads the error stream), or
   * null when no stream exists; the status code itself is not returned. Timeouts are 12 seconds.
   */
  public static String fetchUrlBody(String path) throws IOException {
    URL url = new URL(path);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("GET");
    conn.setConnectTimeout(12000);
    conn.setReadTimeout(12000);
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("Cache-Control", "no-cache");
    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) XPlayer/1.0");
    conn.setInstanceFollowRedirects(true);
    try {
      int code = conn.getResponseCode();
      java.io.InputStream stream =
          code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
      if (stream == null) {
        return null;
      }
      try (BufferedReader reader =
          new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")), 1024 * 8)) {
        StringWriter sw = new StringWriter();
        char[] chunk = new char[1024 * 8];
        int n;
        // Reads to end of stream in 8 KB chunks; the whole body is held in memory.
        while ((n = reader.read(chunk)) >= 0) {
          sw.write(chunk, 0, n);
        }
        return sw.toString();
      }
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Accepts a string, an array of Set-Cookie strings or name/value objects, or any other value via
   * toString; null or JSON null yields null. Example: ["a=1; Path=/", {"key":"b","val":"2"}] gives
   * "a=1; b=2".
   */
  public static String buildCookieHeader(Object raw) throws JSONException {
    if (raw == null || JSONObject.NULL.equals(raw)) {
      return null;
    }
    if (raw instanceof String) {
      String value = decodeUrlValue(((String) raw).trim());
      return value.isEmpty() ? null : value;
    }
    if (raw instanceof JSONArray) {
      ArrayList<String> parts = new ArrayList<>();
      JSONArray arr = (JSONArray) raw;
      for (int i = 0; i < arr.length(); i++) {
        Object item = arr.get(i);
        if (item instanceof String) {
          // Only the "name=value" part before the first ';' attribute.
          String line = ((String) item).split(";", -1)[0].trim();
          if (!line.isEmpty()) {
            parts.add(decodeUrlValue(line));
          }
        } else if (item instanceof JSONObject) {
          JSONObject obj = (JSONObject) item;
          // "name" falls back to "key" and "value" to "val"; entries missing either are dropped.
          String key = obj.optString("name", obj.optString("key", ""));
          String value = obj.optString("value", obj.optString("val", ""));
          if (!key.isEmpty() && !value.isEmpty()) {
            parts.add(decodeUrlValue(key) + "=" + decodeUrlValue(value));
          }
        }
      }
      return parts.isEmpty() ? null : TextUtils.join("; ", parts);
    }
    return decodeUrlValue(raw.toString());
  }

  /**
   * Decoding happens before matching, so "x=1; MUSIC_U=abc%3D" decodes to "...MUSIC_U=abc=" and
   * returns "abc=".
   */
  public static String extractMusicUCookie(String cookie) {
    if (cookie == null || cookie.trim().isEmpty()) {
      return null;
    }
    String decoded = decodeUrlValue(cookie);
    java.util.regex.Matcher matcher =
        java.util.regex.Pattern.compile("MUSIC_U=([^;\\s]+)").matcher(decoded);
    if (matcher.find()) {
      String value = matcher.group(1).trim();
      if (!value.isEmpty()) {
        return decodeUrlValue(value);
      }
    }
    // A bare token without '=' is taken as the MUSIC_U value itself.
    if (!decoded.contains("=") && decoded.length() > 20) {
      return decoded.trim();
    }
    return null;
  }

  /**
   * Decodes only when '%' is present, so '+' in a value without '%' stays unchanged; a malformed
   * escape such as "%zz" makes URLDecoder throw and the input is returned as given.
   */
  public static String decodeUrlValue(String value) {
    try {
      return value.contains("%") ? URLDecoder.decode(value, "UTF-8") : value;
    } catch (Exception ignored) {
      return value;
    }
  }

  /**
   * Static and volatile, so every service instance and thread sees one value; onStartCommand uses
   * it to detect a start while already polling.
   */
  public static volatile boolean running = false;

}
