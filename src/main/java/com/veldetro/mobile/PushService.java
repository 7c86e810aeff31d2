/*
 * Runs as a foreground service that polls the server for pending push events and turns each one
 * into a system notification that opens MainActivity at the event's page. onCreate creates both
 * channels, enters the foreground and starts the loop runnable on a private HandlerThread. Each
 * pass calls pollOnce, which builds the request from baseUrl and the stored since mark, attaches
 * the WebView cookies, posts each event through notifyEvent and then advances the mark. The loop
 * reschedules itself with a delay that resets on success and doubles on failure; onDestroy clears
 * running and the queue to stop it.
 */
package com.veldetro.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 平台推送：登录后接收平台消息。
 * 本服务用已登录 WebView 的 Session Cookie 轮询
 * /api/push/pending?since=&lt;ts&gt;，把新事件弹成系统通知。
 *
 * 轮询间隔自适应（25s 起，失败时指数退避到 5 分钟）。
 * 通道：fairy_push（消息推送）+ fairy_running（后台运行常驻通知）。
 * 点通知 → 拉起 MainActivity，并把要打开的 url 放进 openUrl。
 *
 * 生命周期：START_STICKY，被杀后由系统重新拉起。
 */
public class PushService extends Service {

    public static final String CH_PUSH = "fairy_push";
    public static final String CH_FG = "fairy_running";
    public static final String EXTRA_OPEN_URL = "openUrl";
    private static final String DEFAULT_URL = "https://fairy-server.example/mobile";

    private static final int FG_ID = 7001;
    // 轮询间隔：请求成功后回到 25s，失败时指数退避到最多 5 分钟。
    private static final int BASE_DELAY = 25_000;
    private static final int MAX_DELAY = 5 * 60_000;

    private int delay = BASE_DELAY;
    /**
     * Volatile because onDestroy clears it on the main thread while loop reads it on the worker
     * thread.
     */
    private volatile boolean running;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Last used notification id and request code; it starts at 8000 in every new service instance,
     * so the first event gets 8001.
     */
    private int notifySeq = 8000;

    private final Runnable loop = new Runnable() {
        @Override public void run() {
            if (!running) return;
            boolean got = pollOnce();
            // Backoff example: after repeated failures the delay goes 25 s → 50 s → 100 s → 200 s
            // → 300 s and stays at the 300 s cap until a success brings it back to 25 s.
            if (got) delay = BASE_DELAY;
            else delay = Math.min(delay * 2, MAX_DELAY);
            // Checked again because onDestroy may have run during the blocking poll; without this
            // check a stopped service would queue another pass.
            if (running) handler.postDelayed(this, delay);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        // startForeground comes after createChannels because the foreground notification is built
        // on CH_FG.
        startForeground(FG_ID, buildForeground());
        running = true;
        thread = new HandlerThread("fairy-push");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(loop);
    }

    @Override
    public void onDestroy() {
        running = false;
        // Removes the queued next pass; a pass already running finishes and then finds running
        // false.
        try { if (handler != null) handler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        try { if (thread != null) thread.quitSafely(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    // ── 通道 ──
    private void createChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel push = new NotificationChannel(CH_PUSH, "消息推送",
                NotificationManager.IMPORTANCE_HIGH);
        push.setDescription("留言、作业点评、公告");
        push.enableVibration(true);
        push.setShowBadge(true);
        nm.createNotificationChannel(push);
        // 静音、低干扰的“后台运行”常驻通道。
        NotificationChannel fg = new NotificationChannel(CH_FG, "后台运行",
                NotificationManager.IMPORTANCE_MIN);
        fg.setDescription("常驻通知，用于保持消息接收");
        fg.setShowBadge(false);
        nm.createNotificationChannel(fg);
    }

    private Notification buildForeground() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CH_FG);
        b.setContentTitle("Fairy Ⅲ 正在运行")
                .setContentText("正在后台接收消息提醒")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
                .setShowWhen(false);
        return b.build();
    }

    // ── 服务器地址（占位 URL → 域名根）──
    static String serverUrl(Context c) {
        SharedPreferences sp = c.getSharedPreferences("fairy", Context.MODE_PRIVATE);
        String v = sp.getString("url", "");
        // A missing or blank stored url falls back to DEFAULT_URL, and surrounding spaces are
        // trimmed.
        return (v == null || v.trim().isEmpty()) ? DEFAULT_URL : v.trim();
    }

    static String baseUrl(Context c) {
        String url = serverUrl(c);
        try {
            URL u = new URL(url);
            String b = u.getProtocol() + "://" + u.getHost();
            if (u.getPort() > 0) b += ":" + u.getPort();
            return b;
        } catch (Throwable e) {
            return "https://fairy-server.example";
        }
    }

    // ── 水位线（秒时间戳。首次用设备当前时间做基线，只收之后的新事件）──
    private SharedPreferences store() {
        return getSharedPreferences(CH_PUSH, MODE_PRIVATE);
    }

    private String since() {
        String v = store().getString("since", "");
        // On first use the current time in seconds is stored, so events from before the first poll
        // are never requested.
        if (v == null || v.isEmpty()) {
            v = String.valueOf(System.currentTimeMillis() / 1000L);
            store().edit().putString("since", v).apply();
        }
        return v;
    }

    // ── 轮询一次 pending；返回请求是否成功（用于自适应退避）──
    private boolean pollOnce() {
        HttpURLConnection conn = null;
        try {
            String base = baseUrl(this);
            String api = base + "/api/push/pending?since=" + since() + "&limit=50";
            conn = (HttpURLConnection) new URL(api).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            // WebView 的登录 Cookie 带到请求头，服务器据此识别身份。
            try {
                CookieManager cm = CookieManager.getInstance();
                String ck = cm.getCookie(base);
                if (ck != null && !ck.isEmpty()) conn.setRequestProperty("Cookie", ck);
            } catch (Throwable ignored) {}

            int code = conn.getResponseCode();
            // A 401 and any other error both count as failures that grow the backoff; the since
            // mark stays unchanged.
            if (code == 401) return false; // 未登录
            if (code != 200) return false;

            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();

            JSONObject json = new JSONObject(sb.toString());
            JSONArray events = json.optJSONArray("events");
            if (events == null || events.length() == 0) return true;

            // Starts from the stored mark, so a batch with no positive ts leaves the mark as it
            // was.
            String maxTs = since();
            for (int i = 0; i < events.length(); i++) {
                JSONObject ev = events.optJSONObject(i);
                if (ev == null) continue;
                String title = ev.optString("title", "新消息");
                String body = ev.optString("body", "");
                String urlPath = ev.optString("url", "/mobile");
                double ts = ev.optDouble("ts", 0);
                notifyEvent(title, body, urlPath);
                // Each event with a positive ts overwrites the mark with that ts plus 0.001, so
                // the value saved after the loop comes from the last such event in the list.
                if (ts > 0) maxTs = String.valueOf(ts + 0.001);
            }
            // The mark is saved only after all events have been posted; an exception before this
            // line leaves it unchanged, so the next pass sends the same since value again.
            store().edit().putString("since", maxTs).apply();
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    // ── 弹系统通知：点击拉起 MainActivity 并带上对应页面地址 ──
    private void notifyEvent(String title, String body, String urlPath) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // A relative path gets a leading slash. Example: "msg/5" becomes the base plus
            // "/msg/5".
            String full = baseUrl(this) + (urlPath.startsWith("/") ? urlPath : "/" + urlPath);

            Intent open = new Intent(this, MainActivity.class);
            open.putExtra(EXTRA_OPEN_URL, full);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This number is also the notification id, so each event shows as its own notification
            // instead of replacing the previous one.
            int req = ++notifySeq; // 每条事件独立 requestCode，互不覆盖 extra
            PendingIntent pi = PendingIntent.getActivity(this, req, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b = new Notification.Builder(this, CH_PUSH);
            b.setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setGroup("fairy_events")
                    .setStyle(new Notification.BigTextStyle().bigText(body));
            nm.notify(req, b.build());
        } catch (Throwable ignored) {}
    }
}
