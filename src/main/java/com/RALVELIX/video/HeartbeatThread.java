/*
 * Sends a fixed byte payload by UDP to TARGET_UDP_PORT on the device address at a steady interval
 * until stopped, then reports completion through a Handler. The constructor copies the payload and
 * stores the interval; setRunning(true) must precede start, and setRunning(false) from another
 * thread ends the loop, since bRunning is volatile. On exit it posts MSG_TYPE_SHOW_STATUS with
 * ERRCODE_CMD_SEND_FINISH under key "Status" and closes the socket.
 */
package com.RALVELIX.video;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class HeartbeatThread extends Thread {
    public static final int ERRCODE_CMD_SEND_FINISH = 16;
    public static final int ERRCODE_CONFIG_FAIL = 0;
    public static final int ERRCODE_CONFIG_OK = 1;
    public static final int ERRCODE_CONNECT_FAIL = 1;
    public static final int ERRCODE_GET_FAIL = 3;
    public static final int ERRCODE_OK = 0;
    public static final int ERRCODE_SEND_FAIL = 2;
    private DatagramSocket datagramSocket;
    private byte[] buffer;
    private int ms;
    private DatagramPacket packet;
    public final int SOURCE_UDP_PORT = 13398;
    public final int TARGET_UDP_PORT = 30864;
    public final int UDP_MODE_SEND = 128;
    public final int UDP_MODE_ACK = 129;
    public final int UDP_MODE_IMAGE = 64;
    public final int UDP_MODE_MESSAGE = 65;
    public final int MSG_TYPE_RESULT = 1;
    public final int MSG_TYPE_SHOW_IMAGE = 2;
    public final int MSG_TYPE_SHOW_MESSAGE = 3;
    public final int MSG_TYPE_ERROR_CODE = 4;
    public final int MSG_TYPE_SHOW_STATUS = 5;
    private volatile boolean bRunning = false;
    private Handler msetHandler = null;
    private InetAddress mReceiverAddress = null;

    HeartbeatThread(Handler handler, byte[] hb, int millisecond) {
        this.msetHandler = handler;
        this.buffer = new byte[hb.length];
        // The copy keeps later changes to the caller's array from altering what is sent.
        System.arraycopy(hb, 0, this.buffer, 0, this.buffer.length);
        this.ms = millisecond;
        Log.e("HeartbeatLog", "ms = " + this.ms);
    }

    public void setRunning(boolean bFalg) {
        this.bRunning = bFalg;
    }

    public void PostStatusMessage(int code) {
        if (this.msetHandler == null) {
            return;
        }
        Message m = this.msetHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
        Bundle b = new Bundle();
        b.putInt("Status", code);
        m.setData(b);
        this.msetHandler.sendMessage(m);
    }

    @Override
    public void run() {
        try {
            // The target comes from the device.ip system property, with a fixed fallback; a lookup
            // failure is only printed, leaving the address null.
            this.mReceiverAddress = InetAddress.getByName(System.getProperty("device.ip", "192.168.123.1"));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        try {
            // Binds any free local port, since this thread only sends.
            this.datagramSocket = new DatagramSocket();
            this.datagramSocket.setSoTimeout(500);
            // bRunning must be true before start(), or the loop is skipped and
            // ERRCODE_CMD_SEND_FINISH is posted at once. Interrupts are only logged and do not end
            // the loop.
            while (this.bRunning) {
                // Rebuilt each round from the same buffer, so every heartbeat carries identical
                // bytes.
                this.packet = new DatagramPacket(this.buffer, this.buffer.length, this.mReceiverAddress, TARGET_UDP_PORT);
                if (this.packet != null) {
                    try {
                        this.datagramSocket.send(this.packet);
                        Log.d("HeartbeatLog", "0x42 0x41");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // The pause starts after each send, so the period is ms plus send time; with
                    // ms of 1000, a stop request is seen up to about one second later.
                    sleep(this.ms);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (this.datagramSocket != null) {
                PostStatusMessage(ERRCODE_CMD_SEND_FINISH);
                this.datagramSocket.close();
                Log.e("HeartbeatLog", "HeartBeat close");
            }
        } catch (SocketException e) {
            // If the socket can't be created or configured, nothing is posted and the thread just
            // ends.
            e.printStackTrace();
        }
    }
}
