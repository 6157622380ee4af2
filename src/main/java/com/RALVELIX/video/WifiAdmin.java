package com.RALVELIX.video;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Adds and enables Wi-Fi networks through WifiManager.
 */
public class WifiAdmin {
    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * type 0 gives an open network, type 1 a WPA network with key. Android wants the SSID and the
     * key in double quotes.
     */
    public WifiConfiguration CreateWifiInfo(String ssid, String key, int type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (type == 1) {
            config.preSharedKey = "\"" + key + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    public void addNetwork(WifiConfiguration config) {
        int networkId = mWifiManager.addNetwork(config);
        mWifiManager.enableNetwork(networkId, true);
    }

    /** Enables the configured network whose SSID contains name. */
    public void enableNetwork(String name) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : configs) {
            if (config.SSID != null && config.SSID.contains(name)) {
                mWifiManager.enableNetwork(config.networkId, true);
                return;
            }
        }
    }
}
