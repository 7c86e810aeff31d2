package com.veldetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String BASE = "http://127.0.0.1:8123";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("fairy", 0).edit().putString("url", BASE + "/mobile").commit();
    }

    static String loadedUrl(Activity a) {
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void launchLoadsServerPageStartsPushAndSchedulesJobOnce() {
        assertEquals(BASE + "/mobile", loadedUrl(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent open = new Intent(app, MainActivity.class).putExtra(PushService.EXTRA_OPEN_URL, BASE + "/msg/5");
        assertEquals(BASE + "/msg/5", loadedUrl(Robolectric.buildActivity(MainActivity.class, open).setup().get()));
        JobScheduler js = app.getSystemService(JobScheduler.class);
        assertEquals(1, js.getAllPendingJobs().size());
        assertEquals(NotifyJob.JOB_ID, js.getAllPendingJobs().get(0).getId());
    }

    @Test
    public void cookieBackupIsRestoredSavedOnPauseAndExpires() {
        CookieManager cm = CookieManager.getInstance();
        SharedPreferences sp = app.getSharedPreferences("fairy_cookie", 0);
        // An empty live swsess counts as gone, so a 24-day-old backup comes back.
        cm.setCookie(BASE + "/", "swsess=");
        sp.edit().putString("swsess", "abc").putLong("ts", System.currentTimeMillis() - 24 * DAY).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(cm.getCookie(BASE + "/").contains("swsess=abc"));
        // A new login is copied into the backup when the activity pauses.
        cm.setCookie(BASE + "/", "swsess=def");
        c.pause();
        assertEquals("def", sp.getString("swsess", ""));
        // A 26-day-old backup is cleared, not restored.
        cm.removeAllCookies(null);
        sp.edit().putString("swsess", "abc").putLong("ts", System.currentTimeMillis() - 26 * DAY).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(sp.contains("swsess"));
        String left = cm.getCookie(BASE + "/");
        assertTrue(left == null || !left.contains("swsess=abc"));
    }
}
