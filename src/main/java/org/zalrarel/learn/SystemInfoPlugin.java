/*
 * Exposes one Capacitor method, getStats, that builds a nested JSON object of storage, memory,
 * CPU, SDK, display and battery readings and resolves the call with it. Each section is a child
 * object under its own key. The storage, memory and battery keys are left out when their probe
 * throws a RuntimeException. Battery is also left out when no battery intent comes back. No path
 * rejects the call.
 */
package org.zalrarel.learn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;

/**
 * Reads device state via the Android framework. The storage, memory and battery probes are each
 * wrapped independently, so one of those sections failing does not take the whole call down.
 */
@CapacitorPlugin(name = "SystemInfo")
public class SystemInfoPlugin extends Plugin {

    @PluginMethod
    public void getStats(PluginCall call) {
        JSObject result = new JSObject();

        try {
            // Measures the volume holding the app's private files directory, not external storage.
            StatFs fs = new StatFs(getContext().getFilesDir().getAbsolutePath());
            JSObject storage = new JSObject();
            storage.put("availableBytes", fs.getAvailableBytes());
            storage.put("totalBytes", fs.getTotalBytes());
            result.put("storage", storage);
        } catch (RuntimeException ignored) {
        }

        try {
            ActivityManager am =
                    (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            // getMemoryInfo fills memInfo in place; totalMem and availMem are device-wide figures,
            // not this process's usage.
            am.getMemoryInfo(memInfo);
            JSObject memory = new JSObject();
            memory.put("totalBytes", memInfo.totalMem);
            memory.put("availableBytes", memInfo.availMem);
            memory.put("lowMemory", memInfo.lowMemory);
            memory.put("lowRamDevice", am.isLowRamDevice());
            // getMemoryClass reports the per-app heap limit in megabytes, hence the MiB key.
            memory.put("appHeapLimitMiB", am.getMemoryClass());
            result.put("memory", memory);
        } catch (RuntimeException ignored) {
        }

        JSObject cpu = new JSObject();
        cpu.put("cores", Runtime.getRuntime().availableProcessors());
        // SUPPORTED_ABIS lists the ABIs in order of preference, most preferred first.
        cpu.put("abis", new JSArray(Arrays.asList(Build.SUPPORTED_ABIS)));
        result.put("cpu", cpu);

        JSObject sdk = new JSObject();
        sdk.put("deviceApi", Build.VERSION.SDK_INT);
        sdk.put("targetApi", getContext().getApplicationInfo().targetSdkVersion);
        sdk.put("minimumApi", getContext().getApplicationInfo().minSdkVersion);
        // A fixed literal, unlike the three API levels above, which are read at runtime.
        sdk.put("compileApi", 36);
        sdk.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        result.put("sdk", sdk);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        JSObject display = new JSObject();
        display.put("widthPixels", dm.widthPixels);
        display.put("heightPixels", dm.heightPixels);
        display.put("densityDpi", dm.densityDpi);
        result.put("display", display);

        try {
            // A null receiver registers nothing and only returns the current sticky battery
            // intent, or null if none has been broadcast.
            Intent batteryIntent =
                    getContext()
                            .registerReceiver(
                                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                JSObject battery = new JSObject();
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Both extras default to -1, so percent is added only when both are present and
                // scale is positive, which also rules out division by zero; for example, level 45
                // of scale 50 gives 90.0.
                if (level >= 0 && scale > 0) {
                    battery.put("percent", (level * 100.0) / scale);
                }
                int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A missing status extra (-1) or any status other than these two yields false.
                battery.put("charging",
                        status == BatteryManager.BATTERY_STATUS_CHARGING
                                || status == BatteryManager.BATTERY_STATUS_FULL);
                PowerManager pm =
                        (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                // Power-save mode comes from PowerManager rather than the intent, yet it is
                // reported only when the intent exists.
                battery.put("powerSaveMode", pm.isPowerSaveMode());
                result.put("battery", battery);
            }
        } catch (RuntimeException ignored) {
        }

        call.resolve(result);
    }
}
