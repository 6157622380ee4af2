/*
 * Checks the plug-in's Wi-Fi handling under Robolectric with the phone starting on HomeWifi.
 * ConnectToDevice and ConnectToDev configure the scanned camera network, WPA when a WiFiKey is
 * stored and open when it is not. They report "Device not found !!" when the camera is absent, and
 * ConnectToDev keeps polling until it appears. WiFiReceiver turns connectivity and supplicant
 * broadcasts into BROADCAST_WIFI intents and Handler states. wifiChanged sets both the WifiManager
 * and ConnectivityManager shadows and broadcasts the change, which the receivers and the stream
 * start react to.
 */
package com.RALVELIX.video;

import static com.RALVELIX.video.Phone.await;
import static com.RALVELIX.video.Phone.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import camera.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    static final File STORAGE = new File("target/storage");
    Activity activity;
    VideoObj video;
    CameraStandIn camera;

    @Before
    public void startPhone() {
        // Starting off the camera's network makes Connect fail until a test switches SSID.
        activity = Phone.start("HomeWifi", STORAGE, 100000);
    }

    @After
    public void stopAll() throws Exception {
        Phone.stop(video, camera);
    }

    VideoObj init() {
        return VideoObj.Init("Cam", "Msg", "Frame", "CmdRec", "CmdSend", "Disconnect");
    }

    static void scan(String... ssids) {
        // Each SSID becomes a ScanResult with the same BSSID, a -50 signal and 2412 MHz; calling
        // with no SSIDs leaves no scan results.
        shadowOf(Phone.wifi()).setScanResults(Stream.of(ssids)
                .map(ssid -> ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", -50, 2412))
                .collect(Collectors.toList()));
    }

    static List<WifiConfiguration> configured() {
        return Phone.wifi().getConfiguredNetworks();
    }

    /** The phone is on ssid now, connected or not, and Android says so. */
    void wifiChanged(String ssid, boolean connected) {
        Phone.joinWifi(ssid);
        // connected sets both the detailed state and the isConnected flag of the Wi-Fi
        // NetworkInfo.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        // Idling the main looper after the broadcast lets the registered receivers run before the
        // assertions.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowMainLooper().idle();
    }

    static List<String> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).filter(a -> a.startsWith("BROADCAST_WIFI")).collect(Collectors.toList());
    }

    @Test
    public void connectToDeviceConfiguresTheScannedCamera() {
        // Neighbour comes first, so the camera has to be chosen by its SSID, not by its place in
        // the list.
        scan("Neighbour", Phone.CAMERA_SSID);
        activity.getSharedPreferences("UserInfo", 0).edit().putString("WiFiKey", "secret").commit();
        video = init();
        // ConnectToDevice returns false even though it configures the network. A non-empty WiFiKey
        // gives a WPA config with the key in quotes.
        assertFalse(video.ConnectToDevice());
        WifiConfiguration wpa = configured().get(0);
        assertEquals("\"" + Phone.CAMERA_SSID + "\"", wpa.SSID);
        assertEquals("\"secret\"", wpa.preSharedKey);
        assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The new network is enabled with its id and true, the flag that disables the other
        // networks.
        assertEquals(Pair.create(wpa.networkId, true), shadowOf(Phone.wifi()).getLastEnabledNetwork());

        // Removing the first config makes get(0) below the one made with an empty key, which is
        // open with no preSharedKey.
        Phone.wifi().removeNetwork(wpa.networkId);
        activity.getSharedPreferences("UserInfo", 0).edit().putString("WiFiKey", "").commit();
        video = init();
        video.ConnectToDevice();
        WifiConfiguration open = configured().get(0);
        assertNull(open.preSharedKey);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // With nothing scanned, ConnectToDevice returns false and sends only "Device not found !!"
        // to Unity.
        scan();
        video = init();
        assertFalse(video.ConnectToDevice());
        assertEquals(List.of("Device not found !!"), unity("Msg"));
    }

    @Test
    public void wifiReceiverReportsTheConnection() {
        List<Integer> states = new ArrayList<>();
        // The main-looper Handler collects the State value of each message the receiver sends.
        Handler handler = new Handler(Looper.getMainLooper(), m -> states.add(m.getData().getInt("State")));
        WiFiReceiver receiver = new WiFiReceiver(activity, handler);
        Phone.joinWifi("ZMCAM_1");
        // The phone is already on ZMCAM_1, so connect reports success at once (one SUCCESS
        // broadcast, state 1001) and configures no network.
        receiver.connect("ZMCAM_1", "", 0);
        shadowMainLooper().idle();
        assertEquals(List.of("BROADCAST_WIFI_CONNECT_SUCCESS"), broadcasts());
        assertEquals(List.of(1001), states);
        assertTrue(configured().isEmpty());

        Phone.joinWifi("HomeWifi");
        // On another network, connect adds the WPA config and waits. A disconnected change then
        // gives FAIL and 1002, and a connected one gives SUCCESS and 1001.
        receiver.connect("ZMCAM_2", "key", 1);
        assertEquals("\"ZMCAM_2\"", configured().get(0).SSID);
        wifiChanged("ZMCAM_2", false);
        assertEquals("BROADCAST_WIFI_CONNECT_FAIL", broadcasts().get(1));
        wifiChanged("ZMCAM_2", true);
        assertEquals("BROADCAST_WIFI_CONNECT_SUCCESS", broadcasts().get(2));
        assertEquals(List.of(1001, 1002, 1001), states);

        activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING)); // a wrong key
        shadowMainLooper().idle();
        // The authentication error gives the fourth broadcast, CONNECT_ERROR, and adds no Handler
        // state.
        assertEquals("BROADCAST_WIFI_CONNECT_ERROR", broadcasts().get(3));
        receiver.close();
    }

    @Test
    public void connectToDevJoinsTheCameraAndStartsTheStream() throws Exception {
        camera = new CameraStandIn(List.of(Phone.jpeg(160, 120, 3)), null, line -> { });
        video = init();
        // Connect fails on HomeWifi. ConnectToDev then configures the scanned camera and returns
        // true, and frames flow once Android reports the camera network connected.
        assertFalse(video.Connect());
        scan(Phone.CAMERA_SSID);
        assertTrue(video.ConnectToDev());
        assertEquals("\"" + Phone.CAMERA_SSID + "\"", configured().get(0).SSID);
        wifiChanged(Phone.CAMERA_SSID, true);
        await("frames", () -> unity("Frame").size() > 2);
    }

    @Test
    public void connectToDevBeforeConnectAndAfterTheCameraLeft() {
        video = init();
        scan(Phone.CAMERA_SSID);
        // ConnectToDev works without Connect; with the camera gone from the scan it returns false
        // and warns.
        assertTrue(video.ConnectToDev());
        assertEquals("\"" + Phone.CAMERA_SSID + "\"", configured().get(0).SSID);
        scan();
        assertFalse(video.ConnectToDev());
        assertEquals(List.of("Device not found !!"), unity("Msg"));
    }

    @Test
    public void connectToDevPollsUntilTheCameraAppears() throws Exception {
        video = init();
        video.Connect();
        // With no scan result ConnectToDev returns false after Connect's own warning, and 2 s
        // later nothing has been configured.
        assertFalse(video.ConnectToDev());
        assertEquals(List.of("Please connect device!!", "Device not found !!"), unity("Msg"));
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertTrue(configured().isEmpty());

        // Once the camera shows up in the scan, 5 s of looper time is enough for a poll to find it
        // and configure it.
        scan(Phone.CAMERA_SSID);
        shadowMainLooper().idleFor(Duration.ofSeconds(5)); // a new scan every tenth poll
        assertEquals("\"" + Phone.CAMERA_SSID + "\"", configured().get(0).SSID);
    }

    @Test
    public void networkStorageAndTheCameraPrefix() {
        wifiChanged("HomeWifi", false);
        // isNetworkAvailable follows the connected flag that wifiChanged sets on the active
        // network.
        assertFalse(VideoObj.isNetworkAvailable(activity));
        wifiChanged("HomeWifi", true);
        assertTrue(VideoObj.isNetworkAvailable(activity));

        video = init();
        // 100000 blocks times 4096 bytes is 409600000 bytes, and dividing by 1048576 gives 390 in
        // integer MB; 100000L keeps the product in long arithmetic.
        assertEquals(100000L * 4096 / 1024 / 1024, video.getSDCardFreeSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(0, video.getSDCardFreeSize());

        Phone.joinWifi(Phone.CAMERA_SSID);
        // After setSSID("OTHER_") Connect rejects ZMCAM_1234 and accepts OTHER_CAM.
        video.setSSID("OTHER_");
        assertFalse(video.Connect());
        Phone.joinWifi("OTHER_CAM");
        assertTrue(video.Connect());
    }
}
