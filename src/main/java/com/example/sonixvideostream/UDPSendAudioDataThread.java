/*
 * Sends audio blocks to the device as UDP datagrams on a background thread. run first calls
 * Connect, which resolves the device host and binds a socket on port 30866. It then polls while
 * bRunning is true, taking each block handed over by setBuffer under the object's lock and sending
 * it whole as one datagram. setRunning(true) must be called before start, since Connect gives up
 * at once when bRunning is false. Setting it to false ends the loop and closes the socket.
 */
package com.example.sonixvideostream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.swudp.UDPSendAudio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPSendAudioDataThread extends Thread{
    public final int SOURCE_UDP_PORT = 30866;
    public final int TARGET_UDP_PORT = 30866;
    public final int UDP_MODE_SEND = 128;
    public final int UDP_MODE_ACK = 129;
    public final int UDP_MODE_IMAGE = 64;
    public final int UDP_MODE_MESSAGE = 65;


    public volatile boolean bRunning = false;
    public volatile boolean bSending = false;

    //UDP Socket
    DatagramSocket datagramSocket = null;
    DatagramPacket packet = null;

    //Handle
    Handler mHandler = null;
    String strResult = null;

    InetAddress mSenderAddress = null;
    InetAddress mReceiverAddress = null;

    String mstrHostName = System.getProperty("device.ip", "192.168.123.1");
    long show_time =0;
    boolean mbBroadcast = false;
    int i = 0;
    int mSendLen = 0;
    int packet_index = 0;
    int miTryCount = 0;

    private int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * At 8000 samples per second of 16-bit mono, capture yields 16000 bytes a second, so a
     * 640-byte block such as tmpBuf holds 20 ms.
     */
    private static int sampleRateInHz = 8000;
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSizeInBytes = 0;
    private AudioRecord audioRecord;
    byte[] buffer = {(byte) 0x00, (byte) 0x0f, (byte) 0x00, (byte) 0x00, (byte) 0xb0, (byte) 0x00, (byte) 0x50, (byte) 0x34
            , (byte) 0x80, (byte) 0x3e, (byte) 0xb9, (byte) 0x13, (byte) 0x76, (byte) 0xa8, (byte) 0xa9, (byte) 0x57
    };
    byte[] audio = null;
    byte tmpBuf[] = new byte[640];

    int check = 0;

    UDPSendAudio sendAudio = new UDPSendAudio();
    UDPSendAudioDataThread(Handler handler)
    {
        mHandler = handler;

    }
    /**
     * Posts an empty message whose what field is imsg, to be handled on the handler's thread.
     */
    public  void PostMessage(int imsg)
    {
        //Call handle to show result
        Message msg = mHandler.obtainMessage(imsg);
        mHandler.sendMessage(msg);
    }
    public  void setRunning(boolean is_running) {
        bRunning = is_running;
    }
    /**
     * Copies the array so the caller may reuse its own at once. A newer call replaces a block that
     * run has not yet taken, so only the newest block is sent.
     */
    public synchronized void setBuffer(boolean b, byte[] audioBuffer) {
        audio = new byte[audioBuffer.length];
        System.arraycopy(audioBuffer, 0, audio, 0, audio.length);
        bSending = b;


    }
    /**
     * Makes at most three attempts: each one resolves the host, then binds the local port, and a
     * failure in either step waits 50 ms before the next attempt. Returns true on the first
     * attempt where both steps succeed, and false after three failures or as soon as bRunning is
     * false.
     */
    public boolean Connect()
    {
        boolean bConnectedOK = false;

        for (int i = 0; i < 3; i++) {
            if(bRunning == false) break;
            try {
                mReceiverAddress = InetAddress.getByName(mstrHostName);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                try {
                    sleep(50);
                } catch (InterruptedException ein) {
                    ein.printStackTrace();
                }
                continue;
            }
            try {
                // The 25 ms timeout applies only to receives. The send buffer request of 32 × 1024
                // = 32768 bytes may be adjusted by the system, so the size read back can differ
                // from it.
                datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
                datagramSocket.setSoTimeout(25);
                int a = datagramSocket.getSendBufferSize();
                int set_a = 1024*32;
                datagramSocket.setSendBufferSize(set_a);
                set_a = datagramSocket.getSendBufferSize();


                bConnectedOK = true;
                break;
            } catch (SocketException e) {
                e.printStackTrace();
                try {
                    sleep(50);
                } catch (InterruptedException ein) {
                    ein.printStackTrace();
                }
                continue;
            }
        }

        if (bConnectedOK == false) {
            Log.d("streamdbg", "Connection send audio is fail fail fail fail fail!!");
        }

        return  bConnectedOK;
    }
    public void run()
    {
        // A failed Connect ends the thread before the loop, leaving only a log line and posting no
        // message to the handler.
        if(Connect() == false)
        {
            Log.d("streamdbg", "Connection send audio is fail --> RETURE!!");
            return;
        }
        while (bRunning)
        {
            if(bSending && audio != null) {
                // Taken and cleared together before sending, so a buffer set meanwhile is sent
                // next, and a failed datagram is not retried.
                byte[] aud;
                synchronized (this) { aud = audio; bSending = false; }
                // The datagram length equals the block length, so each block taken from setBuffer
                // becomes one datagram of that size.
                packet = new DatagramPacket(aud, aud.length, mReceiverAddress, TARGET_UDP_PORT);
                if (packet != null) {
                    try {
                        datagramSocket.send(packet);
                        // show_time holds the time of the last successful send; it is not updated
                        // on a failure.
                        show_time = System.currentTimeMillis();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // Connect succeeded if the loop ran, so datagramSocket is set here; the null check still
        // guards close.
        if(datagramSocket!=null)
            datagramSocket.close();
    }



}
