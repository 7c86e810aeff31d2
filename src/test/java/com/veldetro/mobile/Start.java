/*
 * The app's start on its host here, Robolectric: it plays the part Android would, and no more.
 *   mvn test -Dtest=Start -Dserver=http://127.0.0.1:PORT/mobile -Dsession=SESSION -Dseconds=N
 * It writes the server setting, sets the swsess cookie as signing in on the site would, launches
 * MainActivity, then creates the service it asked for and runs the job it scheduled for N seconds.
 * The app's clock runs one minute a second, so PushService polls on its own delays and NotifyJob
 * runs each time its period passes. Every notification posted is printed; at the end the newest
 * event notification is tapped, and the reopened MainActivity is paused.
 */
package com.veldetro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private StatusBarNotification newestEvent;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server");
        if (server != null) app.getSharedPreferences("fairy", 0).edit().putString("url", server).commit();
        CookieManager.getInstance().setCookie(PushService.baseUrl(app) + "/", "swsess=" + System.getProperty("session", ""));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity loaded " + MainActivityTest.loadedUrl(main));
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<? extends Service> push = Robolectric.buildService(
                Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                .create().startCommand(0, 1);
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);

        int seconds = Integer.getInteger("seconds", 60);
        System.out.println("running " + seconds + " s; the app's clock moves one minute a second");
        long end = System.currentTimeMillis() + seconds * 1000L;
        long nextJob = SystemClock.elapsedRealtime();
        while (System.currentTimeMillis() < end) {
            if (SystemClock.elapsedRealtime() >= nextJob) {
                JobService js = Robolectric.buildService(
                        Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
                js.onStartJob(null);
                while (!shadowOf(js).getIsJobFinished()) Thread.sleep(10);
                nextJob += job.getIntervalMillis();
            }
            printNew(app);
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        }
        printNew(app);
        push.destroy();

        if (newestEvent == null) { System.out.println("no event notification to tap"); return; }
        newestEvent.getNotification().contentIntent.send();
        ActivityController<MainActivity> reopened =
                Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        System.out.println("tapped the newest event; MainActivity loaded " + MainActivityTest.loadedUrl(reopened.get()));
        reopened.pause();
    }

    private void printNew(Application app) {
        StatusBarNotification[] all = app.getSystemService(NotificationManager.class).getActiveNotifications();
        Arrays.sort(all, Comparator.comparingLong(StatusBarNotification::getPostTime)
                .thenComparingInt(StatusBarNotification::getId));
        for (StatusBarNotification s : all) {
            Notification n = s.getNotification();
            if (!seen.add(n)) continue;
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            String url = open.getStringExtra(PushService.EXTRA_OPEN_URL);
            System.out.println("notification [" + n.getChannelId() + "] " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getString(Notification.EXTRA_TEXT) + (url == null ? "" : " | openUrl " + url));
            if (PushService.CH_PUSH.equals(n.getChannelId())
                    && (newestEvent == null || s.getId() > newestEvent.getId())) newestEvent = s;
        }
    }
}
