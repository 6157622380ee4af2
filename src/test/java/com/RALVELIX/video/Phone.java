package com.RALVELIX.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** The phone that Unity runs on, under Robolectric, as the tests and the example set it up. */
public final class Phone {
    public static final String CAMERA_SSID = "ZMCAM_1234";

    private Phone() {
    }

    /**
     * Unity's activity, with the phone on the Wi-Fi network ssid (null: none) and external storage
     * mounted at storage, emptied, with freeBlocks free blocks of 4096 bytes (0: none registered).
     */
    public static Activity start(String ssid, File storage, int freeBlocks) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        joinWifi(ssid);
        File dir = storage.getAbsoluteFile();
        delete(dir);
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (freeBlocks > 0) {
            ShadowStatFs.registerStats(dir, freeBlocks, freeBlocks, freeBlocks);
        }
        return activity;
    }

    public static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf(wifi()).setConnectionInfo(info);
    }

    public static WifiManager wifi() {
        return (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The texts that Unity's function received, oldest first. */
    public static List<String> unity(String function) {
        String prefix = "Cam." + function + ": ";
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(prefix)).map(msg -> msg.substring(prefix.length()))
                .collect(Collectors.toList());
    }

    /** Runs the main looper, its clock keeping up with real time, until done holds; fails after 15 s. */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    /** Runs the main looper for ms milliseconds of real time, while frames come. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        shadowMainLooper().idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void awaitUnity(String function, String text) {
        await(function + ": " + text, () -> unity(function).contains(text));
    }

    /** After a test: stops the plug-in (if Init ran), then the camera (if one was started). */
    public static void stop(VideoObj video, Closeable camera) throws Exception {
        if (video != null) {
            stop(video);
        }
        if (camera != null) {
            camera.close();
        }
    }

    /** Unity's pause and stop, then waits until the plug-in's threads have ended and freed their ports. */
    public static void stop(VideoObj video) throws InterruptedException {
        video.onPause();
        video.onStop();
        shadowMainLooper().idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getClass().getName();
            if (name.startsWith("com.RALVELIX.video.") || name.startsWith("com.example.sonixvideostream.")) {
                if (name.endsWith("HeartbeatThread")) {
                    t.interrupt(); // it sleeps 30 s between beats
                }
                t.join(15000);
            }
        }
    }

    /** A noisy JPEG of w x h pixels, larger than one datagram. */
    public static byte[] jpeg(int w, int h, long seed) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static File[] files(File storage, String folder) {
        File[] files = new File(storage.getAbsoluteFile(), "Cabin/" + folder).listFiles();
        return files == null ? new File[0] : files;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
