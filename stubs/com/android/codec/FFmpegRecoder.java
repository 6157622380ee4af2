package com.android.codec;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

import java.io.ByteArrayInputStream;

/**
 * Replacement for the vendor's native recorder, which is not available: it hands on to FFmpeg
 * through JavaCV and writes an AVI of MJPEG video, one frame per JPEG it is given.
 */
public class FFmpegRecoder {
    private FFmpegFrameRecorder recorder;

    public synchronized void initRecoder(String path, int width, int height, int fps) {
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
        recorder = new FFmpegFrameRecorder(path, width, height);
        recorder.setFormat("avi");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MJPEG);
        recorder.setFrameRate(fps);
        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            recorder = null;
        }
    }

    /** Records the JPEG in the first length bytes of jpeg; does nothing while no recorder is open. */
    public synchronized void recordData(byte[] jpeg, int length) {
        if (recorder == null) {
            return;
        }
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new ByteArrayInputStream(jpeg, 0, length))) {
            grabber.setFormat("mjpeg");
            grabber.start();
            Frame frame = grabber.grabImage();
            if (frame != null) {
                recorder.record(frame);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void closeRecoder() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.close();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
        recorder = null;
    }
}
