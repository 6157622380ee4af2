/*
 * Runs the plug-in against a CameraStandIn that streams one 160x120 JPEG and logs what it receives
 * into cameraLog. The tests cover frames reaching Unity as Base64, takeFrame, Connect off the
 * camera's Wi-Fi, the app key check, the chip query, Send, heartbeats, device data, the camera's
 * buttons, reconnecting after stream loss and pause ending the receiving threads. Each test waits
 * with Phone.await, which pumps the main looper until the condition holds or 15 s pass.
 */
package com.RALVELIX.video;

import static com.RALVELIX.video.Phone.await;
import static com.RALVELIX.video.Phone.awaitUnity;
import static com.RALVELIX.video.Phone.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import camera.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamTest {
    static final File STORAGE = new File("target/storage");
    final byte[] jpeg = Phone.jpeg(160, 120, 1);
    /**
     * The camera adds lines while await streams over the list; a CopyOnWriteArrayList iterates
     * over a snapshot, so reading never meets a ConcurrentModificationException.
     */
    final List<String> cameraLog = new CopyOnWriteArrayList<>();
    Activity activity;
    CameraStandIn camera;
    VideoObj video;

    @Before
    public void startPhone() {
        activity = Phone.start(Phone.CAMERA_SSID, STORAGE, 100000);
    }

    @After
    public void stopAll() throws Exception {
        Phone.stop(video, camera);
    }

    CameraStandIn camera(String key) throws SocketException {
        // Clearing first means awaitCamera matches only lines from the new camera.
        cameraLog.clear();
        return new CameraStandIn(List.of(jpeg), key, cameraLog::add);
    }

    VideoObj init() {
        return VideoObj.Init("Cam", "Msg", "Frame", "CmdRec", "CmdSend", "Disconnect");
    }

    /** Init and Connect on the camera's Wi-Fi, with the stand-in streaming, until Unity has frames. */
    void streaming(int frames) throws Exception {
        camera = camera(null);
        video = init();
        assertTrue(video.Connect());
        awaitFrames(frames);
    }

    void awaitCamera(String start) {
        // Lines are matched by prefix, such as "B v" or "B s: data 0102ff"; the whole log goes
        // into the timeout message.
        await("camera: " + start + " in " + cameraLog, () -> cameraLog.stream().anyMatch(line -> line.startsWith(start)));
    }

    void awaitFrames(int count) {
        await(count + " frames", () -> unity("Frame").size() >= count);
    }

    static boolean alive(Class<?> type) {
        // Matches by class over every live thread, so any instance of type counts.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> type.isInstance(t) && t.isAlive());
    }

    @Test
    public void framesFromTheCameraReachUnityAndTakeFrame() throws Exception {
        camera = camera(null);
        video = init();
        assertTrue(video.Connect());
        awaitCamera("B v");
        awaitFrames(3);
        byte[] frame = Base64.decode(unity("Frame").get(0), Base64.DEFAULT);
        // A frame received by Unity is the JPEG plus two trailing bytes, so only the first
        // jpeg.length bytes are compared.
        assertEquals(jpeg.length + 2, frame.length);
        assertArrayEquals(jpeg, Arrays.copyOf(frame, jpeg.length));

        video.onStop(); // ends the display thread; frames still come in for takeFrame
        await("takeFrame", () -> {
            byte[] taken = video.takeFrame();
            return taken != null && Arrays.equals(jpeg, Arrays.copyOf(taken, jpeg.length));
        });
    }

    @Test
    public void connectOffTheCameraWifiAsksForTheDevice() {
        // @Before put the phone on the camera's SSID; moving to HomeWifi makes Connect return
        // false with a message that has no space before "!!".
        Phone.joinWifi("HomeWifi");
        video = init();
        assertFalse(video.Connect());
        assertEquals(List.of("Please connect device!!"), unity("Msg"));
    }

    @Test
    public void appKeyDecidesWhetherTheStreamStarts() throws Exception {
        // The stored APPSetKey matches the first camera's key, so frames flow. A camera with a
        // different key gives "wrong device !!", and one with no key gives "APP KEY Timeout !!".
        activity.getSharedPreferences("UserInfo", 0).edit().putString("APPSetKey", "12345678").commit();
        camera = camera("12345678");
        video = init();
        video.Connect();
        awaitFrames(1);
        // Each round stops both the plug-in and the camera before the next Init.
        Phone.stop(video);
        camera.close();

        camera = camera("87654321");
        video = init();
        video.Connect();
        awaitUnity("Msg", "wrong device !!");
        Phone.stop(video);
        camera.close();

        camera = camera(null);
        video = init();
        video.Connect();
        awaitUnity("Msg", "APP KEY Timeout !!");
    }

    @Test
    public void chipQueryAnswerStartsTheStream() throws Exception {
        camera = camera(null);
        video = init();
        // Sending DSNC7312 without Connect starts the stream: the camera logs the query, then "B
        // v", and frames follow.
        video.SendCmd("DSNC7312".getBytes());
        awaitCamera("DSNC7312");
        awaitCamera("B v");
        await("a frame", () -> video.takeFrame() != null);
    }

    @Test
    public void sendGoesToTheCameraAndUnityHearsTheResult() throws Exception {
        camera = camera(null);
        video = init();
        // The camera logs the bytes as hex, 0102ff, and Unity's CmdSend function receives "1".
        video.Send(new byte[] { 1, 2, (byte) 0xFF });
        awaitCamera("B s: data 0102ff");
        awaitUnity("CmdSend", "1");
    }

    @Test
    public void heartbeatReachesTheCamera() throws Exception {
        camera = camera(null);
        video = init();
        video.SendHeartBeat();
        awaitCamera("B A: heartbeat");

        // After a pause the next heartbeat must still reach the camera.
        video.onPause(); // Unity's pause and resume
        cameraLog.clear();
        video.SendHeartBeat();
        awaitCamera("B A: heartbeat");
    }

    @Test
    public void deviceDataReachesUnityAsBase64() throws Exception {
        streaming(1);
        camera.type("hello");
        // Base64.DEFAULT ends the text with a newline, so the expected string matches the
        // plug-in's message exactly.
        awaitUnity("CmdRec", Base64.encodeToString("hello".getBytes(), Base64.DEFAULT));
    }

    @Test
    public void cameraButtonsTakeAPictureAndRecord() throws Exception {
        streaming(3);
        camera.type("snapshot");
        await("a picture", () -> Phone.files(STORAGE, "Picture").length == 1);
        camera.type("record");
        await("a video file", () -> Phone.files(STORAGE, "Video").length == 1);
        Phone.run(500);
        camera.type("stop");
        // The file is taken once it exists; the recording counts as saved when the media scanner
        // has been given its path.
        File avi = Phone.files(STORAGE, "Video")[0];
        await("the recording saved", () -> ShadowMediaScannerConnection.getSavedPaths().contains(avi.getPath()));
    }

    @Test
    public void streamLossReconnectsAndFramesFlowAgain() throws Exception {
        // WaitTime is stored before Init so the plug-in reads 1000 in this test.
        activity.getSharedPreferences("UserInfo", 0).edit().putInt("WaitTime", 1000).commit();
        streaming(1);
        camera.close();
        camera = camera(null); // back, but silent until the app asks again
        awaitCamera("B v");
        // The frame count before the camera returns is taken so that three new frames, arriving
        // after the reconnect, are required.
        int before = unity("Frame").size();
        awaitFrames(before + 3);
    }

    @Test
    public void pauseEndsTheStream() throws Exception {
        streaming(1);
        // The command listener ending is taken as the start command having been sent, so the pause
        // acts on a running stream.
        await("the start command sent", () -> !alive(UDPCMDListenThread.class));
        video.onPause();
        awaitCamera("B w");
        // All three receiving thread types must end, not only the one that tells the camera to
        // stop.
        await("the stream threads ended", () -> !alive(UDPListenThread.class) && !alive(DataRecThread.class)
                && !alive(UDPRecvThread.class));
    }
}
