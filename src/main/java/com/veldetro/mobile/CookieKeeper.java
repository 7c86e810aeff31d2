/*
 * Keeps a second copy of the swsess login cookie in private SharedPreferences beside the WebView
 * cookie store. save copies the current WebView value with a timestamp. restore writes the backup
 * back into the WebView when the live cookie is gone and the backup is at most 25 days old. clear
 * drops the backup, and pick extracts the value from a Cookie header for both save and restore.
 */
package com.veldetro.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

/**
 * 登录 Cookie 双写持久化。
 * 平台登录 Session 用 Cookie 持有（swsess）。
 * 这里把 WebView 里的 Cookie 额外写一份到 SharedPreferences；
 * WebView 里的 Cookie 丢失时，再从备份恢复。
 */
final class CookieKeeper {

    private static final String SP = "fairy_cookie";
    private static final String KEY = "swsess";
    private static final String TS = "ts";
    /**
     * Backup lifetime checked in restore: 25 × 86,400,000 ms = 2,160,000,000 ms.
     */
    private static final long MAX_AGE_MS = 25L * 24L * 60L * 60L * 1000L; // 25 天
    private static final String BASE = "https://fairy-server.example";

    private CookieKeeper() {}

    /** 从 WebView 取出 swsess 并持久化（仅在变化时写盘）。 */
    static void save(Context c) {
        try {
            CookieManager cm = CookieManager.getInstance();
            String header = cm.getCookie(PushService.baseUrl(c) + "/");
            String val = pick(header);
            if (val == null) return;
            SharedPreferences sp = c.getSharedPreferences(SP, Context.MODE_PRIVATE);
            // The timestamp is written only together with a changed value, so it records when this
            // value was first seen, not the most recent save.
            if (val.equals(sp.getString(KEY, ""))) return; // 没变不重复写
            sp.edit().putString(KEY, val).putLong(TS, System.currentTimeMillis()).apply();
        } catch (Throwable ignored) {}
    }

    /** 清掉本地备份。 */
    static void clear(Context c) {
        try { c.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().clear().apply(); }
        catch (Throwable ignored) {}
    }

    /** 若 WebView 里没有 swsess 但本地有未过期的备份，就补回去。 */
    static void restore(Context c) {
        try {
            CookieManager cm = CookieManager.getInstance();
            String header = cm.getCookie(PushService.baseUrl(c) + "/");
            if (pick(header) != null) { save(c); return; } // WebView 还在，顺手更新备份
            SharedPreferences sp = c.getSharedPreferences(SP, Context.MODE_PRIVATE);
            String val = sp.getString(KEY, "");
            long ts = sp.getLong(TS, 0);
            if (val == null || val.isEmpty()) return;
            // Example: a backup stored 26 days ago is older than MAX_AGE_MS, so it is deleted
            // instead of restored.
            if (System.currentTimeMillis() - ts > MAX_AGE_MS) { clear(c); return; }
            // The restored cookie gets a 30-day Max-Age, and flush writes it to persistent storage
            // right away.
            cm.setCookie(PushService.baseUrl(c) + "/", KEY + "=" + val
                    + "; Path=/; Max-Age=" + (30L * 24 * 60 * 60)
                    + "; SameSite=Lax; HttpOnly");
            cm.flush();
        } catch (Throwable ignored) {}
    }

    private static String pick(String header) {
        if (header == null) return null;
        // Example: "a=1; swsess=abc ; b=2" yields "abc"; a swsess entry that is present but empty
        // yields null, the same as when it is absent.
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(KEY + "=")) {
                String v = p.substring((KEY + "=").length()).trim();
                return v.isEmpty() ? null : v;
            }
        }
        return null;
    }
}
