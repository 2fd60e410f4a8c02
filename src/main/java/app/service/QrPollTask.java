/*
 * Runs one job for the QR login keep-alive service, chosen by mode. Mode 0 tears the service down.
 * Any other mode polls the login check endpoint once, using the service's key, API base and shared
 * flags. It then acts on the returned code: 800 records expiry and stops, 802 records a scan, and
 * 803 saves the cookie, writes it to preferences, stops polling and schedules a mode 0 task 30
 * seconds later.
 */
package app.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.SharedPreferences;

import com.mellelio.xplayer.QrLoginKeepAliveService;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class QrPollTask implements Runnable {
    public final int mode;
    public final QrLoginKeepAliveService service;

    public QrPollTask(QrLoginKeepAliveService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        // Only 0 means teardown; every other mode value performs a poll.
        switch (this.mode) {
            case 0:
                QrLoginKeepAliveService keepAliveService = this.service;
                // Releases the wake lock first, then removes the foreground notification, then
                // stops the service itself.
                keepAliveService.releaseWakeLock();
                keepAliveService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                keepAliveService.stopSelf();
                return;
            default:
                QrLoginKeepAliveService pollingService = this.service;
                // The static running flag lets a task that was queued before polling stopped exit
                // without making a request.
                if (!QrLoginKeepAliveService.running) {
                    return;
                }

                // compareAndSet admits only one poll at a time, so a run that starts while another
                // is still fetching returns at once; the finally block clears the flag on every
                // exit.
                if (pollingService.pollInProgress.compareAndSet(false, true)) {
                    try {
                        // The timestamp makes each request URL unique.
                        long currentTimeMillis = System.currentTimeMillis();

                        // URL-encoding the key keeps characters such as & or = in it from breaking
                        // the query string.
                        String encodedKey = URLEncoder.encode(pollingService.qrKey, kotlin.text.Charsets.UTF_8.name());
                        StringBuilder sb = new StringBuilder();
                        sb.append(pollingService.apiBase);
                        sb.append("/login/qr/check?key=");
                        sb.append(encodedKey);
                        sb.append("&timestamp=");
                        sb.append(currentTimeMillis);

                        String body = QrLoginKeepAliveService.fetchUrlBody(sb.toString());
                        // A null body ends this poll without any state change; the finally block
                        // still clears pollInProgress.
                        if (body == null) {
                            return;
                        }
                        JSONObject response = new JSONObject(body);
                        // A missing code defaults to -1, which matches none of 800, 802 or 803, so
                        // such a response changes nothing.
                        int code = response.optInt("code", -1);
                        Object cookie = response.opt("cookie");
                        String nickname = response.optString("nickname", "");
                        String avatarUrl = response.optString("avatarUrl", "");
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            // A nested "data" object overrides the top-level status fields
                            if (response.optInt("code", 0) == 200 && data.has("code")) {
                                // For example, {"code":200,"data":{"code":803}} ends with code
                                // 803; nickname and avatarUrl are taken from data only when the
                                // top-level values are empty.
                                code = data.optInt("code", code);
                                if (data.has("cookie")) {
                                    cookie = data.opt("cookie");
                                }
                                if (nickname.length() == 0) {
                                    nickname = data.optString("nickname", "");
                                }
                                if (avatarUrl.length() == 0) {
                                    avatarUrl = data.optString("avatarUrl", "");
                                }
                            }
                        }

                        // Codes other than 800, 802 and 803 fall through untouched, and the next
                        // poll simply tries again.
                        if (code != 800) {
                            if (code != 802) {
                                if (code == 803) {
                                    try {
                                        String cookieHeader = QrLoginKeepAliveService.buildCookieHeader(cookie);
                                        String musicU = QrLoginKeepAliveService.extractMusicUCookie(cookieHeader);
                                        // Null cookie values are stored as JSONObject.NULL so the
                                        // keys are always present, and the nickname falls back to
                                        // the one saved from an earlier 802 response.
                                        JSONObject result = new JSONObject().put("code", 803).put("cookie", cookieHeader == null ? JSONObject.NULL : cookieHeader).put("musicU", musicU == null ? JSONObject.NULL : musicU).put("nickname", nickname.length() > 0 ? nickname : pollingService.nickname).put("avatarUrl", avatarUrl).put("apiBase", pollingService.apiBase).put("ts", System.currentTimeMillis());
                                        pollingService.saveResultJson(result);
                                        // Preferences are written only when a MUSIC_U value was
                                        // found; if no full header exists, the value
                                        // "MUSIC_U=<value>;os=pc;" is stored in its place.
                                        if (musicU != null) {
                                            SharedPreferences.Editor editor = pollingService.getPrefs().edit();
                                            StringBuilder fallbackCookie = new StringBuilder("MUSIC_U=");
                                            fallbackCookie.append(musicU);
                                            fallbackCookie.append(";os=pc;");
                                            editor.putString("flutter.music_u", musicU).putString("flutter.music_cookie_full", cookieHeader == null ? fallbackCookie.toString() : cookieHeader).putString("flutter.login_type", "qr").apply();
                                            // Every notice uses the foreground notification's id, so
                                            // each one replaces the last.
                                            pollingService.getSystemService(NotificationManager.class).notify(QrLoginKeepAliveService.NOTIFICATION_ID, pollingService.buildNotification("登录成功", "点此返回 XPlayer 完成登录", true));
                                        } else {
                                            pollingService.getSystemService(NotificationManager.class).notify(QrLoginKeepAliveService.NOTIFICATION_ID, pollingService.buildNotification("确认成功但未拿到 Cookie", "请返回 App 刷新重试", false));
                                        }
                                        // Clearing running makes queued tasks exit at the check
                                        // above, removing pollRunnable cancels the pending poll,
                                        // and the delayed mode 0 task shuts the service down 30000
                                        // ms later.
                                        QrLoginKeepAliveService.running = false;
                                        pollingService.mainHandler.removeCallbacks(pollingService.pollRunnable);
                                        pollingService.getPrefs().edit().putBoolean("flutter.qr_keepalive_active", false).apply();
                                        pollingService.mainHandler.postDelayed(new QrPollTask(pollingService, 0), 30000L);
                                    } catch (Exception ignored) {
                                        // A failed login completion is ignored
                                    }
                                }
                            } else {
                                // An empty nickname keeps the last known one instead of
                                // overwriting it.
                                if (nickname.length() > 0) {
                                    pollingService.nickname = nickname;
                                }

                                String statusText = pollingService.buildStatusText();
                                pollingService.getSystemService(NotificationManager.class).notify(QrLoginKeepAliveService.NOTIFICATION_ID, pollingService.buildNotification("已扫码", statusText, false));
                                JSONObject scannedResult = new JSONObject().put("code", 802).put("nickname", pollingService.nickname).put("avatarUrl", avatarUrl).put("ts", System.currentTimeMillis());
                                pollingService.saveResultJson(scannedResult);
                            }
                        } else {
                            // The expired result is saved and the user notified before
                            // stopKeepAlive runs, so both still happen if stopping throws.
                            JSONObject expiredResult = new JSONObject().put("code", 800).put("ts", System.currentTimeMillis());
                            pollingService.saveResultJson(expiredResult);
                            pollingService.getSystemService(NotificationManager.class).notify(QrLoginKeepAliveService.NOTIFICATION_ID, pollingService.buildNotification("二维码已过期", "请返回 App 刷新二维码", false));

                            try {
                                pollingService.stopKeepAlive();
                            } catch (Exception ignored) {
                                // Stopping is best effort
                            }
                        }
                    } catch (Exception ignored) {
                        // A failed poll is ignored
                    } finally {
                        pollingService.pollInProgress.set(false);
                    }

                }
        }
    }
}
