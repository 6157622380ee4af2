/*
 * Receives small UDP datagrams on a fixed local port and forwards each one to an Android Handler
 * as message MSG_REC_DATA, with the bytes under key "RecData". The caller sets bRunning true with
 * setRunning before start; run binds the socket through Connect, loops receiving until the flag is
 * cleared, and closes the socket on exit.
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

public class DataRecThread extends Thread {
    private DatagramSocket datagramSocket;
    private long now_eTime;
    private long gap_eTime;
    private InetAddress mReceiverAddress;
    private DatagramPacket packet;
    private long start_eTime;
    public int SOURCE_UDP_PORT = 30869;
    public final int MSG_REC_DATA = 1220;
    private boolean bRunning = false;
    private Handler mHandler = null;
    private int ImageCount = 0;
    private boolean type = false;
    private int length = 0;
    private boolean eflag = false;
    private int waitTime = 10000;
    /**
     * Receive buffer; a datagram longer than 32 bytes is truncated to 32.
     */
    byte[] buffer = new byte[32];

    public DataRecThread(Handler handler) {
        this.mHandler = handler;
    }

    public void setRunning(boolean bFalg) {
        this.bRunning = bFalg;
    }

    public void setType(boolean mType) {
        this.type = mType;
    }

    public void setWaitTime(int time) {
        this.waitTime = time;
    }

    public boolean Connect() {
        try {
            this.mReceiverAddress = InetAddress.getByName(System.getProperty("device.ip", "192.168.123.1"));
            try {
                this.packet = new DatagramPacket(this.buffer, this.buffer.length);
                this.datagramSocket = new DatagramSocket(this.SOURCE_UDP_PORT);
                // The 500 ms timeout makes receive return regularly so a cleared bRunning is
                // noticed; a timeout surfaces as an IOException that is printed, and the loop
                // continues.
                this.datagramSocket.setSoTimeout(500);
                Log.d("RecThread", "start");
                return true;
            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Without a handler, received data is dropped silently.
     */
    private void postData(byte[] data) {
        if (this.mHandler == null) {
            return;
        }
        Message m = this.mHandler.obtainMessage(MSG_REC_DATA);
        Bundle b = new Bundle();
        b.putByteArray("RecData", data);
        m.setData(b);
        this.mHandler.sendMessage(m);
    }

    @Override
    public void run() {
        this.eflag = false;
        this.ImageCount = 0;
        // If binding the port fails, for example while it is already in use, the thread ends at
        // once with bRunning false.
        if (!Connect()) {
            this.bRunning = false;
            return;
        }
        while (this.bRunning) {
            try {
                this.datagramSocket.receive(this.packet);
                this.length = this.packet.getLength();
                if (this.length > 0) {
                    this.eflag = false;
                    byte[] data = this.packet.getData();
                    byte[] buf = new byte[this.length];
                    // Only the received length is copied, because the packet's backing array is
                    // this.buffer, which the next receive overwrites; a 12-byte datagram becomes a
                    // 12-byte array.
                    System.arraycopy(data, 0, buf, 0, this.length);
                    if (this.length > 0) {
                        postData(buf);
                        this.packet = new DatagramPacket(this.buffer, this.buffer.length);
                    }
                }
                sleep(5L);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
        }
        this.datagramSocket.close();
    }
}
