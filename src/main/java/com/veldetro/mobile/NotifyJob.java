/*
 * Runs a periodic background check that calls the server's /api/notify with the WebView's cookies
 * and posts one system notification when the unread or deadline counts change. schedule registers
 * the job once, and the system then calls onStartJob, which runs check on a worker thread. check
 * gets the body through http, compares a count signature with the one saved in SharedPreferences,
 * and passes a title and text to show. Every notification reuses one id, so only the latest result
 * stays on screen.
 */
package com.veldetro.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知提醒任务：调度器定期唤醒，复用 WebView 里的登录 Cookie 去问服务端 /api/notify，
 * 有新消息 / 快到截止的作业且与上次不同，就发系统通知。
 * 通过 JobScheduler 周期执行，约 15 分钟一次，需要联网。
 */
public class NotifyJob extends JobService {

    static final int JOB_ID = 7301;
    static final String CH_ID = "fairy_notify";
    static final String SP = "fairy_notify";
    static final String BASE = "https://fairy-server.example";

    /** 幂等（已排程就不重复）。 */
    public static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Any pending job with this id counts as already scheduled, so repeated calls leave
            // the existing period untouched.
            for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return;
            JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(c, NotifyJob.class))
                    .setPeriodic(15 * 60 * 1000L)   // 15 分钟是系统下限
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            js.schedule(info);
        } catch (Throwable ignored) {}
    }

    private Thread worker;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so the network work goes to its own thread;
        // returning true tells the scheduler the job keeps running until jobFinished is called.
        worker = new Thread(new Runnable() {
            @Override public void run() {
                try { check(); } catch (Throwable ignored) {}
                // This runs even when check throws; false means this run needs no retry, and the
                // periodic schedule continues on its own.
                jobFinished(params, false);
            }
        });
        worker.start();
        return true;
    }

    /**
     * Returning true asks the scheduler to reschedule when it stops the job early; the worker
     * thread is not interrupted here.
     */
    @Override
    public boolean onStopJob(JobParameters params) { return true; }

    private void check() {
        String base = PushService.baseUrl(this);
        CookieManager cm = CookieManager.getInstance();
        String cookie = cm.getCookie(base + "/");
        // This is a plain substring test: any cookie header that contains swsess= counts as logged
        // in.
        if (cookie == null || cookie.indexOf("swsess=") < 0) return; // 没登录，不打扰
        String body = http(base + "/api/notify", cookie);
        if (body == null) return;
        JSONObject j;
        try { j = new JSONObject(body); } catch (Exception e) { return; }
        if (!j.optBoolean("ok", false)) return;
        int total = j.optInt("total", 0);
        JSONArray rem = j.optJSONArray("reminders");
        int rcount = rem == null ? 0 : rem.length();
        // Example: 3 new messages and 1 reminder give "3|1", and a later run with the same counts
        // is skipped.
        String sig = total + "|" + rcount;
        SharedPreferences sp = getSharedPreferences(SP, MODE_PRIVATE);
        if (sig.equals(sp.getString("sig", ""))) return; // 跟上次一样，不重复提醒
        // The signature is saved before the zero check, so an empty result "0|0" is remembered
        // too, and a later non-zero count counts as new.
        sp.edit().putString("sig", sig).apply();
        if (total <= 0 && rcount <= 0) return;
        String title, text;
        // Reminders take priority over messages, and only the first reminder or first group fills
        // the text.
        if (rcount > 0) {
            title = "快到截止时间了";
            JSONObject one = rem.optJSONObject(0);
            text = one == null ? "" :
                    (one.optString("gname", "") + " · 截止 "
                    + one.optString("deadline_text", "") + "（" + one.optString("remain", "") + "），你还没交");
        } else {
            title = "你有 " + total + " 条新消息";
            JSONArray gs = j.optJSONArray("groups");
            JSONObject g = gs == null ? null : gs.optJSONObject(0);
            text = g == null ? "点开看看" : (g.optString("gname", "") + " · " + g.optString("text", ""));
        }
        show(title, text);
    }

    private String http(String url, String cookie) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestProperty("Cookie", cookie);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "FairyApp/1.0 (notify)");
            // Any status other than 200, like any exception, returns null, which check treats as
            // nothing to show.
            if (con.getResponseCode() != 200) return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = br.readLine()) != null; ) sb.append(line);
            br.close();
            return sb.toString();
        } catch (Throwable e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private void show(String title, String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Creating a channel whose id already exists does not recreate it; the channel must
            // exist before posting with this builder.
            NotificationChannel ch = new NotificationChannel(CH_ID, "作业提醒", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("新消息、快到截止的提醒");
            nm.createNotificationChannel(ch);
            Intent it = new Intent(this, MainActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 1, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(this, CH_ID);
            b.setContentTitle(title).setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setAutoCancel(true).setContentIntent(pi);
            // The fixed id JOB_ID makes each new reminder replace the previous one.
            nm.notify(JOB_ID, b.build());
        } catch (Throwable ignored) {}
    }
}
