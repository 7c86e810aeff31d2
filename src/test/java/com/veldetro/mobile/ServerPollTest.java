package com.veldetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.FairyServer;

@RunWith(RobolectricTestRunner.class)
/** PushService and NotifyJob against the server stand-in. */
public class ServerPollTest {

    private FairyServer server;
    private String base;
    private Application app;
    private ServiceController<PushService> service;

    @Before
    public void setUp() throws Exception {
        server = new FairyServer(0, "s1");
        base = "http://127.0.0.1:" + server.port();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("fairy", 0).edit().putString("url", base + "/mobile").commit();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.stop();
    }

    /** Lets the service's own thread finish the poll that is due now. */
    private static void idlePoller() {
        for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
    }

    /** Waits 25 s on the service's clock, the delay after a successful poll. */
    private static void nextPoll() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        idlePoller();
    }

    private List<Notification> pushed() {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (PushService.CH_PUSH.equals(n.getChannelId())) out.add(n);
        return out;
    }

    private static String openUrl(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra(PushService.EXTRA_OPEN_URL);
    }

    private void startService(String session) {
        CookieManager.getInstance().setCookie(base + "/", "swsess=" + session);
        service = Robolectric.buildService(PushService.class).create();
        idlePoller();
    }

    @Test
    public void eachEventIsPostedOnceWithItsPage() {
        startService("s1");
        server.command("event 作业点评|老师点评了你的作业|msg/5");
        server.command("event 公告|明天停课|/notice/2");
        nextPoll();
        List<Notification> got = pushed();
        assertEquals(2, got.size());
        Notification n = got.get(0).extras.getString(Notification.EXTRA_TITLE).equals("公告") ? got.get(0) : got.get(1);
        assertEquals("明天停课", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(base + "/notice/2", openUrl(n));
        // The since mark moved past both: the next poll brings only the new event.
        server.command("event 留言|有人回复了你|msg/7");
        nextPoll();
        assertEquals(3, pushed().size());
        nextPoll();
        assertEquals(3, pushed().size());
    }

    @Test
    public void tappingAnEventOpensItsPage() throws Exception {
        startService("s1");
        server.command("event 作业点评|老师点评了你的作业|msg/5");
        nextPoll();
        pushed().get(0).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(base + "/msg/5",
                MainActivityTest.loadedUrl(Robolectric.buildActivity(MainActivity.class, tap).setup().get()));
    }

    @Test
    public void unauthorisedPollPostsNothingAndKeepsTheMark() {
        app.getSharedPreferences(PushService.CH_PUSH, 0).edit().putString("since", "5").commit();
        server.command("event 作业点评|老师点评了你的作业|msg/5");
        startService("wrong");
        assertTrue(pushed().isEmpty());
        assertEquals("5", app.getSharedPreferences(PushService.CH_PUSH, 0).getString("since", ""));
    }

    /** Runs the job as the scheduler would and returns what it posted, or null. */
    private Notification runJob() throws InterruptedException {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.cancelAll();
        NotifyJob job = Robolectric.buildService(NotifyJob.class).create().get();
        job.onStartJob(null);
        for (int i = 0; i < 1000 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(job).getIsJobFinished());
        return shadowOf(nm).getNotification(NotifyJob.JOB_ID);
    }

    private static String text(Notification n, String key) { return n.extras.getString(key); }

    @Test
    public void postsMessagesThenRemindersOnlyWhenCountsChange() throws Exception {
        CookieManager.getInstance().setCookie(base + "/", "swsess=s1");
        server.command("message 数学组|第一条");
        server.command("message 语文组|明天交作文");
        Notification n = runJob();
        assertEquals("你有 2 条新消息", text(n, Notification.EXTRA_TITLE));
        assertEquals("语文组 · 明天交作文", text(n, Notification.EXTRA_TEXT));
        assertNull(runJob());
        String at = LocalDateTime.now().plusHours(5).plusMinutes(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        server.command("deadline 数学组|" + at);
        n = runJob();
        assertEquals("快到截止时间了", text(n, Notification.EXTRA_TITLE));
        assertEquals("数学组 · 截止 " + at + "（还剩 5 小时），你还没交", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void postsNothingWhenNotLoggedIn() throws Exception {
        server.command("message 数学组|第一条");
        assertNull(runJob());
        CookieManager.getInstance().setCookie(base + "/", "swsess=wrong");
        assertNull(runJob());
    }
}
