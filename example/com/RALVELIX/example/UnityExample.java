/*
 * Drives the plug-in under Robolectric the way Unity would, from start to finish. It puts the
 * phone on the camera's Wi-Fi, initialises VideoObj, connects, takes a snapshot, records for three
 * seconds, sends data and a heartbeat, then streams for a set time before pausing and stopping. If
 * an APK is given, it copies it into external storage's Download folder and passes it to
 * InstallApk. At the end it prints what Unity received from the UnityPlayer log, saves the last
 * Base64 frame as a JPEG and lists the Picture and Video files written.
 */
package com.RALVELIX.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import com.RALVELIX.installlib.InstallApk;
import com.RALVELIX.video.Phone;
import com.RALVELIX.video.VideoObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * What Unity does with the plug-in, on a Robolectric phone that is on the camera's Wi-Fi. Start the
 * camera stand-in first (README). -Dexample.seconds: how long the stream runs for commands typed at
 * the stand-in (default 20); -Dexample.apk: an APK to hand to the system installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    static final File STORAGE = new File("target/example-storage");

    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        // the plug-in's threads print every receive timeout; they go to a file, not the screen
        System.setErr(new PrintStream(new FileOutputStream("target/example-stderr.txt")));
        // Phone.start wipes STORAGE, so no file from an earlier run is listed at the end. 1000000
        // free blocks of 4096 bytes is far above the 0 that RecordTest uses to trigger the
        // low-storage warning.
        Activity activity = Phone.start(Phone.CAMERA_SSID, STORAGE, 1000000);

        // The first argument becomes the prefix of every message logged for Unity, as in
        // "Cam.Frame: ...", which Phone.unity("Frame") matches later.
        VideoObj video = VideoObj.Init("Cam", "Msg", "Frame", "CmdRec", "CmdSend", "Disconnect");
        out.println("Connect: " + video.Connect());
        // Phone.run pumps the main looper in 20 ms steps for 3 s of real time, so frames have
        // arrived before snapshot and startRecord use them.
        Phone.run(3000);
        video.snapshot();
        video.startRecord();
        Phone.run(3000);
        video.stopRecord("Record", "Saving video...");
        video.Send("hello".getBytes());
        video.SendHeartBeat();
        int seconds = Integer.getInteger("example.seconds", 20);
        out.println("streaming for " + seconds + " s: type snapshot, record, stop or device data at the camera stand-in");
        // The 1000L makes the product a long: the default 20 gives 20000 ms.
        Phone.run(seconds * 1000L);
        video.onPause();
        video.onStop();

        String apk = System.getProperty("example.apk");
        if (apk != null) {
            // Environment.getExternalStorageDirectory is STORAGE, which was just emptied, so
            // Files.copy finds no file already at the target.
            File download = new File(Environment.getExternalStorageDirectory(), "Download/" + new File(apk).getName());
            download.getParentFile().mkdirs();
            Files.copy(Paths.get(apk), download.toPath());
            InstallApk.GetInstance().installApp(download.getPath());
            // Robolectric records the intent instead of launching it; per InstallApkTest this is
            // null when installApp started nothing, such as for a missing file.
            out.println("installer: " + shadowOf(activity).getNextStartedActivity());
        }

        List<String> sent = ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
        // Frame messages carry whole Base64 JPEGs, so they are left out here and only counted
        // below.
        sent.stream().filter(msg -> !msg.startsWith("Cam.Frame: ")).forEach(msg -> out.println("Unity got " + msg.trim()));
        List<String> frames = Phone.unity("Frame");
        out.println("Unity got " + frames.size() + " frames");
        if (!frames.isEmpty()) {
            // Per VideoStreamTest a frame is the JPEG followed by two more bytes, so the saved
            // file holds those bytes too.
            byte[] last = Base64.decode(frames.get(frames.size() - 1), Base64.DEFAULT);
            Files.write(Paths.get("target/example-last-frame.jpg"), last);
            out.println("last frame: target/example-last-frame.jpg");
        }
        for (String folder : new String[] { "Picture", "Video" }) {
            // Phone.files returns an empty array for a missing folder, so neither loop needs a
            // null check.
            for (File f : Phone.files(STORAGE, folder)) {
                out.println(folder + ": " + f.getPath() + " (" + f.length() + " bytes)");
            }
        }
    }
}
