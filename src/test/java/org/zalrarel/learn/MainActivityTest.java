/*
 * Tests the launcher activity under Robolectric, checking that it builds a Capacitor bridge that
 * holds the SystemInfo plugin and loads the app page. The getStats helper follows the same path a
 * page takes: an optional sticky battery broadcast, a message posted to the androidBridge
 * JavaScript interface, draining the loopers, then parsing the reply that the bridge evaluates
 * back into the WebView. Each test fakes system services through shadows before it calls getStats,
 * so those settings must come before the call.
 */
package org.zalrarel.learn;

import static android.os.BatteryManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Recreated by start before each test, so no state carries over between tests.
     */
    private MainActivity activity;

    /** Starts the launcher activity with the WebView that a phone has. */
    @Before
    public void start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup drives the activity through create, start and resume, so the bridge and its
        // WebView exist once it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startCreatesBridgeWithSystemInfoAndLoadsAppPage() {
        Bridge bridge = activity.getBridge();
        assertEquals(SystemInfoPlugin.class, bridge.getPlugin("SystemInfo").getInstance().getClass());
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    /** Calls getStats as the page does, after the given battery broadcast; returns the answer. */
    private JSONObject getStats(Intent battery) throws Exception {
        // The broadcast is sticky so the plugin can read the latest battery state when asked; a
        // null argument means this call sends no battery broadcast.
        if (battery != null) activity.sendStickyBroadcast(battery.setAction(Intent.ACTION_BATTERY_CHANGED));
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{type:'message',callbackId:'42',pluginId:'SystemInfo',methodName:'getStats',options:{}}");
        // The plugin call may be handled on a looper other than the main one, so every looper is
        // drained before the main looper delivers the reply to the WebView.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        ShadowLooper.idleMainLooper();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply is a single fromNative call; stripping the prefix and the closing parenthesis
        // leaves the JSON object holding callbackId, success and data.
        return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    }

    @Test
    public void pageGetsDeviceStatsThroughBridge() throws Exception {
        // With the shadow's 4096-byte blocks, 1000 total blocks give 4096000 bytes and 300
        // available blocks give 1228800; the 400 free blocks do not appear in the answer.
        ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 400, 300);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8000;
        memory.availMem = 3000;
        memory.lowMemory = true;
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        shadowOf(am).setMemoryInfo(memory);
        shadowOf(am).setMemoryClass(192);
        shadowOf(activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);

        // A level of 37 on a scale of 40 yields 92.5 percent, and a full status counts as
        // charging.
        JSONObject answer = getStats(new Intent().putExtra(EXTRA_LEVEL, 37).putExtra(EXTRA_SCALE, 40)
                .putExtra(EXTRA_STATUS, BATTERY_STATUS_FULL));
        // The callbackId echoes the '42' sent in the posted message.
        assertEquals("42", answer.getString("callbackId"));
        assertTrue(answer.getBoolean("success"));
        JSONObject stats = answer.getJSONObject("data");
        assertEquals("{\"availableBytes\":1228800,\"totalBytes\":4096000}", stats.getString("storage"));
        assertEquals("{\"totalBytes\":8000,\"availableBytes\":3000,\"lowMemory\":true,\"lowRamDevice\":false,"
                + "\"appHeapLimitMiB\":192}", stats.getString("memory"));
        assertEquals("{\"percent\":92.5,\"charging\":true,\"powerSaveMode\":true}", stats.getString("battery"));
        // Only the leading sdk fields are compared.
        assertTrue(stats.getString("sdk").startsWith("{\"deviceApi\":35,\"targetApi\":34,\"minimumApi\":24,"));
    }

    @Test
    public void batterySectionFollowsTheStickyBroadcast() throws Exception {
        // With no battery broadcast sent, the battery key is absent altogether.
        assertFalse(getStats(null).getJSONObject("data").has("battery"));
        // A scale of 0 drops percent instead of dividing by zero, while the charging and
        // power-save flags remain.
        assertEquals("{\"charging\":false,\"powerSaveMode\":false}", getStats(new Intent()
                .putExtra(EXTRA_LEVEL, 45).putExtra(EXTRA_SCALE, 0).putExtra(EXTRA_STATUS, BATTERY_STATUS_DISCHARGING))
                .getJSONObject("data").getString("battery"));
        // A missing level likewise leaves percent out.
        assertFalse(getStats(new Intent().putExtra(EXTRA_SCALE, 100))
                .getJSONObject("data").getJSONObject("battery").has("percent"));
    }
}
