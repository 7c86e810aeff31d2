/*
 * The launcher activity: a WebView on the platform's mobile site. onCreate puts the cookie backup
 * back before anything loads, opens the page a tapped push notification names (EXTRA_OPEN_URL) or
 * else the server URL from the setting, then starts PushService and schedules NotifyJob. Each
 * finished page load and each pause copy the login cookie into the backup.
 */
package com.veldetro.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieKeeper.restore(this); // 先补回登录 Cookie，再加载页面
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                CookieKeeper.save(MainActivity.this);
            }
        });
        setContentView(web);
        // 从推送通知点进来时打开通知里的页面，否则打开服务器首页。
        String open = getIntent().getStringExtra(PushService.EXTRA_OPEN_URL);
        web.loadUrl(open != null && !open.isEmpty() ? open : PushService.serverUrl(this));
        startForegroundService(new Intent(this, PushService.class));
        NotifyJob.schedule(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieKeeper.save(this);
    }
}
