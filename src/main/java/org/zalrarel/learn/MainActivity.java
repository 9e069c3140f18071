/*
 * Host activity that starts the Capacitor bridge with SystemInfoPlugin registered.
 */
package org.zalrarel.learn;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(SystemInfoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
