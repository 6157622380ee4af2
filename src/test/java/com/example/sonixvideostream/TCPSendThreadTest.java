/*
 * Runs TCPSendThread against a local listener on port 30866 and checks that each 640-byte buffer
 * passed to setBuffer arrives on the accepted socket unchanged, then that setRunning(false) ends
 * the thread within three seconds.
 */
package com.example.sonixvideostream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TCPSendThreadTest {
    @Test
    public void eachBufferGivenToTheRunningThreadIsSent() throws Exception {
        try (ServerSocket device = new ServerSocket(30866)) {
            TCPSendThread thread = new TCPSendThread(new Handler(Looper.getMainLooper()));
            thread.setRunning(true);
            thread.start();
            try (Socket s = device.accept()) {
                // The read timeout makes readNBytes fail instead of hanging when a buffer is never
                // sent.
                s.setSoTimeout(3000);
                InputStream in = s.getInputStream();
                Thread.sleep(2000); // the thread polls meanwhile
                for (int k = 1; k <= 3; k++) {
                    byte[] audio = new byte[640];
                    // Each buffer holds its own byte value, 1 to 3, so a repeated or stale buffer
                    // fails the comparison.
                    Arrays.fill(audio, (byte) k);
                    thread.setBuffer(true, audio);
                    assertArrayEquals(audio, in.readNBytes(640));
                }
            }
            thread.setRunning(false);
            thread.join(3000);
            assertFalse(thread.isAlive());
        }
    }
}
