/*
 * Holds five connection and feedback settings as public fields, loads them from a private
 * SharedPreferences file in the constructor, and writes them all back in save. Callers change the
 * fields directly and then call save; nothing is written before that.
 */
package com.valritia.productions.gardenworld.attendshow.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置——仅做 SharedPreferences 持久化
 */
public final class AppConfig {

    private static final String PREF_NAME          = "gw_attend_xianshi";
    private static final String K_HOST             = "host";
    private static final String K_PORT             = "port";
    private static final String K_AUTO_RECONNECT   = "auto_reconnect";
    private static final String K_BEEP             = "beep_on_swipe";
    private static final String K_VOICE            = "voice_broadcast";

    public static final int DEFAULT_PORT = 4370;

    private final SharedPreferences spf;

    /**
     * Field initializers run before the constructor body, so these values are the defaults
     * returned for keys that were never saved.
     */
    public String host          = "192.168.1.100";
    public int    port          = DEFAULT_PORT;
    public boolean autoReconnect = true;
    public boolean beepOnSwipe   = true;
    public boolean voiceBroadcast = true;

    public AppConfig(Context ctx) {
        // Only the application context is reached through the preferences, so passing an Activity
        // keeps no reference to it.
        this.spf = ctx.getApplicationContext()
                      .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // 加载
        host            = spf.getString(K_HOST, host);
        port            = spf.getInt(K_PORT, port);
        autoReconnect   = spf.getBoolean(K_AUTO_RECONNECT, autoReconnect);
        beepOnSwipe     = spf.getBoolean(K_BEEP, beepOnSwipe);
        voiceBroadcast  = spf.getBoolean(K_VOICE, voiceBroadcast);
    }

    /** 一次性写入全部配置并 apply */
    public void save() {
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // with no result or exception for a failed write.
        spf.edit()
           .putString(K_HOST, host)
           .putInt(K_PORT, port)
           .putBoolean(K_AUTO_RECONNECT, autoReconnect)
           .putBoolean(K_BEEP, beepOnSwipe)
           .putBoolean(K_VOICE, voiceBroadcast)
           .apply();
    }
}
