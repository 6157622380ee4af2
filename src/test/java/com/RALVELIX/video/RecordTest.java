/*
 * Checks snapshots and recording against a CameraStandIn that streams one 320x240 noisy JPEG. A
 * snapshot needs a connection and writes the last frame taken as a .jpg under Cabin/Picture.
 * startRecord and stopRecord produce a 640x480 MJPEG AVI that is passed to the media scanner. With
 * no free blocks registered, a recording ends after a low-storage message. Each test builds the
 * phone, camera and plug-in in streaming and stops them in stopAll.
 */
package com.RALVELIX.video;

import static com.RALVELIX.video.Phone.await;
import static com.RALVELIX.video.Phone.awaitUnity;
import static com.RALVELIX.video.Phone.files;
import static com.RALVELIX.video.Phone.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import camera.CameraStandIn;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    static final File STORAGE = new File("target/storage");
    /**
     * A fixed seed gives the same image on every run.
     */
    final byte[] jpeg = Phone.jpeg(320, 240, 2);
    CameraStandIn camera;
    VideoObj video;

    VideoObj streaming(int freeBlocks) throws Exception {
        Phone.start(Phone.CAMERA_SSID, STORAGE, freeBlocks);
        // A null key means the camera checks no app key; its log lines are discarded.
        camera = new CameraStandIn(List.of(jpeg), null, line -> { });
        video = VideoObj.Init("Cam", "Msg", "Frame", "CmdRec", "CmdSend", "Disconnect");
        return video;
    }

    @After
    public void stopAll() throws Exception {
        // Phone.stop skips null arguments, so a test that failed before streaming ran still cleans
        // up.
        Phone.stop(video, camera);
    }

    @Test
    public void snapshotWritesTheLastFrame() throws Exception {
        streaming(100000).snapshot();
        // Nothing is connected yet, so the snapshot only warns and writes no picture.
        assertEquals(List.of("Please connect device !!"), unity("Msg"));
        assertEquals(0, files(STORAGE, "Picture").length);

        video.Connect();
        await("a frame", () -> unity("Frame").size() > 0);
        video.onStop(); // no display thread: the frame taken here is the last one
        byte[][] last = new byte[1][];
        // A one-element array lets the lambda keep the frame it saw, because a local that a lambda
        // captures must be effectively final.
        await("takeFrame", () -> (last[0] = video.takeFrame()) != null);
        video.snapshot();
        File[] pictures = files(STORAGE, "Picture");
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".jpg"));
        assertArrayEquals(last[0], Files.readAllBytes(pictures[0].toPath()));
    }

    @Test
    public void recordingMakesAnMjpegAvi() throws Exception {
        // Recording before Connect must leave the Video folder empty.
        streaming(100000).startRecord(); // not connected yet: records nothing
        assertEquals(0, files(STORAGE, "Video").length);

        video.Connect();
        await("frames", () -> unity("Frame").size() > 2);
        video.startRecord();
        Phone.run(1500);
        video.stopRecord("Record", "Saving video...");
        shadowMainLooper().idleFor(Duration.ofSeconds(2)); // the save dialog's delay
        File[] videos = files(STORAGE, "Video");
        assertEquals(1, videos.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(videos[0].getPath()));
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videos[0])) {
            grabber.start();
            assertEquals("avi", grabber.getFormat());
            assertEquals(avcodec.AV_CODEC_ID_MJPEG, grabber.getVideoCodec());
            // The AVI reports 640x480 even though the camera sends 320x240 JPEGs.
            assertEquals(640, grabber.getImageWidth());
            assertEquals(480, grabber.getImageHeight());
            int frames = 0;
            while (grabber.grabImage() != null) {
                frames++;
            }
            // About 1.5 s of recording must give more than 10 frames.
            assertTrue(frames + " frames", frames > 10);
        }
    }

    @Test
    public void lowStorageStopsTheRecording() throws Exception {
        // Zero free blocks means Phone.start registers no StatFs stats for the storage directory,
        // and the plug-in then reports too little space.
        streaming(0).Connect();
        await("frames", () -> unity("Frame").size() > 2);
        video.startRecord();
        awaitUnity("Msg", "storage space less no record");
        Phone.run(1000);
        // the recording ends: warned once by each of its two loops, not at every frame
        assertTrue(unity("Msg").toString(), unity("Msg").size() <= 2);
    }
}
