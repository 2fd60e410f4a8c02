package com.mellelio.xplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import app.service.QrPollTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The service as Android drives it, against a login API server made here that gives each reply. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginKeepAliveServiceTest {
  private static final String START = "com.mellelio.xplayer.QR_KEEPALIVE_START";

  private HttpServer server;
  private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
  private volatile int status = 200;
  private volatile String reply = "{\"code\":801}";
  private String base;
  private ServiceController<QrLoginKeepAliveService> controller;
  private QrLoginKeepAliveService service;

  @Before
  public void setUp() throws IOException {
    QrLoginKeepAliveService.running = false;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
      byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    QrLoginKeepAliveService.running = false;
    server.stop(0);
  }

  private static Intent startIntent(String key, String apiBase, String nick) {
    return new Intent(START).putExtra("qr_key", key).putExtra("api_base", apiBase).putExtra("nick", nick);
  }

  private void start(String key, String apiBase, String nick) {
    controller = Robolectric.buildService(QrLoginKeepAliveService.class, startIntent(key, apiBase, nick));
    service = controller.create().startCommand(0, 1).get();
  }

  private Notification notice() {
    return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(71001);
  }

  private String text(Notification notification, String extra) {
    return String.valueOf(notification.extras.getCharSequence(extra));
  }

  private boolean active() {
    return service.getPrefs().getBoolean("flutter.qr_keepalive_active", false);
  }

  private JSONObject result() throws Exception {
    return new JSONObject(service.getPrefs().getString("flutter.qr_keepalive_result_json", null));
  }

  /**
   * Starts the service with the server giving this reply; the controller runs the main looper, so
   * the loop's first poll starts on its worker thread, and this waits for that poll to end.
   */
  private void startAndPoll(int replyStatus, String body) throws InterruptedException {
    status = replyStatus;
    reply = body;
    start("key", base, "Ann");
    awaitPoll();
  }

  /** Waits for a poll's request, then for that poll to end; returns the request. */
  private String awaitPoll() throws InterruptedException {
    String request = requests.poll(10, TimeUnit.SECONDS);
    assertNotNull(request);
    for (int i = 0; i < 1000 && service.pollInProgress.get(); i++) {
      Thread.sleep(10);
    }
    return request;
  }

  /** Runs one more poll on this thread, once the last one has ended. */
  private void pollAgain(String body) {
    reply = body;
    new QrPollTask(service, 2).run();
  }

  @Test
  public void startGoesForegroundHoldsWakeLockAndPostsPoll() {
    start("key", base + "//", "Ann");

    Notification foreground = shadowOf(service).getLastForegroundNotification();
    assertEquals(71001, shadowOf(service).getLastForegroundNotificationId());
    assertEquals("扫码登录中", text(foreground, Notification.EXTRA_TITLE));
    assertTrue(text(foreground, Notification.EXTRA_TEXT).contains("Ann"));
    assertEquals("qr_keepalive", foreground.getChannelId());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(active());
    assertTrue(QrLoginKeepAliveService.running);
    assertEquals(base, service.apiBase);
    assertTrue(service.mainHandler.hasCallbacks(service.pollRunnable));
  }

  @Test
  public void emptyKeyOrBaseStopsService() {
    start("", base, "Ann");
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(QrLoginKeepAliveService.running);

    start("key", "", "Ann");
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(QrLoginKeepAliveService.running);
    assertFalse(active());
  }

  @Test
  public void repeatStartOnlyRefreshesNotification() {
    start("key", base, "Ann");
    ShadowPowerManager.clearWakeLocks();

    controller.withIntent(startIntent("key", base, "Bob")).startCommand(0, 2);

    assertTrue(text(notice(), Notification.EXTRA_TEXT).contains("Bob"));
    assertNull(ShadowPowerManager.getLatestWakeLock());
    assertTrue(QrLoginKeepAliveService.running);
  }

  @Test
  public void stopAndDestroyClearTheFlag() {
    start("key", base, "Ann");
    controller.withIntent(new Intent("com.mellelio.xplayer.QR_KEEPALIVE_STOP")).startCommand(0, 2);
    assertFalse(QrLoginKeepAliveService.running);
    assertFalse(active());
    assertFalse(service.mainHandler.hasCallbacks(service.pollRunnable));
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(service).isStoppedBySelf());

    start("key", base, "Ann");
    controller.destroy();
    assertFalse(QrLoginKeepAliveService.running);
    assertFalse(active());
  }

  @Test
  public void unknownActionChangesNothing() {
    start("key", base, "Ann");
    int mode = service.onStartCommand(new Intent("other"), 0, 2);
    assertEquals(Service.START_STICKY, mode);
    assertTrue(QrLoginKeepAliveService.running);
    assertTrue(active());
    assertFalse(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void pollLoopPollsEveryTwoSecondsWhileRunning() throws Exception {
    start("a b+c", base, "Ann");
    String request = awaitPoll();
    assertTrue(request, request.startsWith("/login/qr/check?key=a+b%2Bc&timestamp="));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    awaitPoll();
    assertTrue(service.mainHandler.hasCallbacks(service.pollRunnable));

    QrLoginKeepAliveService.running = false;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(service.mainHandler.hasCallbacks(service.pollRunnable));
    assertNull(requests.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void scannedKeepsNicknameAndNotifies() throws Exception {
    startAndPoll(200, "{\"code\":802,\"nickname\":\"Bob\",\"avatarUrl\":\"http://a/b.png\"}");

    assertEquals("Bob", service.nickname);
    assertEquals("已扫码", text(notice(), Notification.EXTRA_TITLE));
    assertTrue(text(notice(), Notification.EXTRA_TEXT).contains("Bob"));
    assertEquals(802, result().getInt("code"));
    assertEquals("http://a/b.png", result().getString("avatarUrl"));
    assertTrue(QrLoginKeepAliveService.running);
  }

  @Test
  public void confirmedStoresCookieAndStopsThirtySecondsLater() throws Exception {
    startAndPoll(200, "{\"code\":803,\"cookie\":\"MUSIC_U=tok%2B1; __csrf=c\"}");

    assertEquals("tok+1", service.getPrefs().getString("flutter.music_u", null));
    assertEquals("MUSIC_U=tok+1; __csrf=c", service.getPrefs().getString("flutter.music_cookie_full", null));
    assertEquals("qr", service.getPrefs().getString("flutter.login_type", null));
    assertEquals("tok+1", result().getString("musicU"));
    assertEquals("Ann", result().getString("nickname"));
    assertEquals("登录成功", text(notice(), Notification.EXTRA_TITLE));
    assertFalse(QrLoginKeepAliveService.running);
    assertFalse(active());
    assertFalse(service.mainHandler.hasCallbacks(service.pollRunnable));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    assertFalse(shadowOf(service).isStoppedBySelf());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void confirmedWithoutMusicUGivesTheOtherNotice() throws Exception {
    startAndPoll(200, "{\"code\":803,\"cookie\":\"a=b\"}");

    assertEquals("确认成功但未拿到 Cookie", text(notice(), Notification.EXTRA_TITLE));
    assertFalse(service.getPrefs().contains("flutter.music_u"));
    assertTrue(result().isNull("musicU"));
    assertFalse(QrLoginKeepAliveService.running);
  }

  @Test
  public void expiredSavesResultAndStops() throws Exception {
    // An error status's body is read too.
    startAndPoll(502, "{\"code\":800}");

    assertEquals(800, result().getInt("code"));
    assertFalse(QrLoginKeepAliveService.running);
    assertFalse(active());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void nestedDataOverridesTopLevelOnlyUnderCode200() throws Exception {
    startAndPoll(200, "{\"code\":200,\"data\":{\"code\":802,\"nickname\":\"Dan\"}}");
    assertEquals("Dan", service.nickname);
    assertEquals(802, result().getInt("code"));

    pollAgain("{\"code\":801,\"data\":{\"code\":800}}");
    pollAgain("{\"message\":\"no code\"}");
    assertEquals(802, result().getInt("code"));
    assertTrue(QrLoginKeepAliveService.running);
  }

  @Test
  public void notificationTapOpensTheApp() {
    start("key", base, "Ann");
    Intent open = shadowOf(notice().contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("from_qr_keepalive", false));
  }
}
