/*
 * Runs one command exchange with the device over UDP: it binds local port SOURCE_UDP_PORT,
 * optionally sends a command to TARGET_UDP_PORT, then waits for a reply and turns it into a
 * Handler message. setSending supplies the command bytes and mode, and setRunning(true) must come
 * before start. Each pass of the loop either sends, when mbSending is set, or receives and decodes
 * the first two bytes of the reply into a status, error, key or data message. The thread ends
 * after a start/end send, after a known reply, after seven receive failures in a row, or when
 * bRunning is cleared.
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

public class UDPCMDListenThread extends Thread {
    public static final int ERRCODE_CONFIG_FAIL = 0;
    public static final int ERRCODE_CONFIG_OK = 1;
    public static final int ERRCODE_CONFIG_TIMEOUT = 16;
    public static final int ERRCODE_SEND_AUDIO_OK = 7;
    public static final int ERRCODE_SOCKET_FAIL = 15;
    public static final int ERRCODE_TYPE_7300 = 10;
    public static final int ERRCODE_TYPE_7312 = 12;
    private DatagramSocket datagramSocket;
    private DatagramPacket packet;
    public int SOURCE_UDP_PORT = 13398;
    public final int TARGET_UDP_PORT = 30863;
    public final int UDP_MODE_SEND = 128;
    public final int UDP_MODE_ACK = 129;
    public final int UDP_MODE_IMAGE = 64;
    public final int UDP_MODE_MESSAGE = 65;
    public final int UDP_MODE_RESPONE = 66;
    public final int MSG_TYPE_RESULT = 1;
    public final int MSG_TYPE_SHOW_IMAGE = 2;
    public final int MSG_TYPE_SHOW_MESSAGE = 3;
    public final int MSG_TYPE_ERROR_CODE = 4;
    public final int MSG_TYPE_SHOW_STATUS = 5;
    public final int MSG_TYPE_GET_DEVICEIP = 6;
    public final int MSG_TYPE_DEVICE_SET = 7;
    public final int MSG_TYPE_DEVICE_KEY = 18;
    public final int ERRCODE_OK = 0;
    public final int ERRCODE_CONNECT_FAIL = 1;
    public final int ERRCODE_SEND_FAIL = 2;
    public final int ERRCODE_GET_FAIL = 3;
    public final int ERRCODE_GET_MESSAGE = 4;
    public boolean bRunning = false;
    private Handler mHandler = null;
    private boolean mbSending = false;
    private boolean start_end = false;
    /**
     * Count of consecutive receive failures; reset on every received datagram, not at the start of
     * run.
     */
    private int timeout = 0;
    private byte[] sendbuffer = null;
    private InetAddress mReceiverAddress = null;

    UDPCMDListenThread(Handler handler) {
        this.mHandler = handler;
    }

    public void PostStatusMessage(int code) {
        if (this.mHandler == null) {
            return;
        }
        Log.d("ConDataStatus", "" + code);
        Message m = this.mHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
        Bundle b = new Bundle();
        b.putInt("Status", code);
        m.setData(b);
        this.mHandler.sendMessage(m);
    }

    /**
     * Copies info so the caller may reuse its array; with set_end false the run loop reads index
     * 1, so the command needs at least two bytes.
     */
    public void setSending(boolean btrue, boolean set_end, byte[] info) {
        this.mbSending = btrue;
        this.start_end = set_end;
        this.sendbuffer = new byte[info.length];
        System.arraycopy(info, 0, this.sendbuffer, 0, info.length);
    }

    public void setRunning(boolean bFalg) {
        this.bRunning = bFalg;
    }

    /**
     * Clearing mbSending before the next pass makes the loop skip sending and go straight to
     * listening.
     */
    public void setStopSend(boolean flag) {
        this.mbSending = flag;
    }

    /**
     * Unlike PostStatusMessage, this method and the two below use mHandler without a null check,
     * so a handler is required.
     */
    public void PostErrorMessage(int code) {
        Message m = this.mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
        Bundle b = new Bundle();
        b.putInt("ErrorCode", code);
        m.setData(b);
        this.mHandler.sendMessage(m);
    }

    /**
     * Each byte is logged as a signed decimal, so 0xC8 appears as -56.
     */
    public void PostDataMessage(byte[] data) {
        StringBuilder num = new StringBuilder();
        for (byte b : data) {
            num.append(b);
            num.append("  ");
        }
        Log.d("ConData Data", num.toString());
        Message m = this.mHandler.obtainMessage(MSG_TYPE_DEVICE_SET);
        Bundle b = new Bundle();
        b.putByteArray("DeviceData", data);
        m.setData(b);
        this.mHandler.sendMessage(m);
    }

    public void PostKeyMessage(byte[] data) {
        StringBuilder num = new StringBuilder();
        for (byte b : data) {
            num.append(b);
            num.append("  ");
        }
        Log.d("ConData Key", num.toString());
        Message m = this.mHandler.obtainMessage(MSG_TYPE_DEVICE_KEY);
        Bundle b = new Bundle();
        b.putByteArray("DeviceKey", data);
        m.setData(b);
        this.mHandler.sendMessage(m);
    }

    @Override
    public void run() {
        // One 132-byte receive buffer serves every pass; a longer datagram is truncated to 132
        // bytes.
        byte[] databuffer = new byte[132];
        try {
            this.mReceiverAddress = InetAddress.getByName(System.getProperty("device.ip", "192.168.123.1"));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        try {
            this.datagramSocket = new DatagramSocket(this.SOURCE_UDP_PORT);
            this.datagramSocket.setSoTimeout(500);
            while (this.bRunning) {
                if (this.mbSending) {
                    this.packet = new DatagramPacket(this.sendbuffer, this.sendbuffer.length, this.mReceiverAddress, TARGET_UDP_PORT);
                    // Normal command: up to five sends 50 ms apart, then continue, which skips the
                    // final break so the next pass listens for the reply.
                    if (!this.start_end) {
                        for (int i = 0; i < 5; i++) {
                            if (this.packet != null) {
                                try {
                                    this.datagramSocket.send(this.packet);
                                    // Cleared after the first successful send, yet the remaining
                                    // repeats still go out because the packet is already built; if
                                    // every send fails, mbSending stays true and the next pass
                                    // repeats the batch.
                                    this.mbSending = false;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    sleep(50L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // When byte 1 of the command is 100, the batch stops after one send;
                            // otherwise all five copies go out over about 250 ms.
                            if ((this.sendbuffer[1] & 255) == 100) {
                                break;
                            }
                        }
                        continue;
                    } else {
                        // Start/end command: five sends with no early exit, then the pass falls
                        // through to the break, so no reply is awaited.
                        for (int i = 0; i < 5; i++) {
                            if (this.packet != null) {
                                try {
                                    this.datagramSocket.send(this.packet);
                                    this.mbSending = false;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // A fresh packet each pass resets its length to 132; a reused packet would cap
                    // later receives at the previous datagram's length.
                    this.packet = new DatagramPacket(databuffer, databuffer.length);
                    if (this.packet != null) {
                        try {
                            this.datagramSocket.receive(this.packet);
                            this.timeout = 0;
                            byte[] getdata = this.packet.getData();
                            byte[] recdata = new byte[this.packet.getLength()];
                            StringBuilder num = new StringBuilder();
                            // Logs all 132 bytes of the buffer, so bytes past the current datagram
                            // may be left over from an earlier one.
                            for (byte b : getdata) {
                                num.append((int) b).append(" ");
                            }
                            Log.d("3Rec:", num.toString());
                            System.arraycopy(getdata, 0, recdata, 0, this.packet.getLength());
                            // The first byte is compared as unsigned, and for 67 the second byte
                            // picks the case; a reply starting 67, 201 posts status
                            // ERRCODE_TYPE_7312, which is 12.
                            if ((getdata[0] & 255) == 67 && (getdata[1] & 255) == 200) {
                                PostStatusMessage(ERRCODE_SEND_AUDIO_OK);
                            } else if ((getdata[0] & 255) == 67 && (getdata[1] & 255) == 201) {
                                PostStatusMessage(ERRCODE_TYPE_7312);
                            } else if ((getdata[0] & 255) == 67 && (getdata[1] & 255) == 224) {
                                // The key message carries the whole 132-byte buffer, not just the
                                // received length.
                                PostKeyMessage(getdata);
                            } else if ((getdata[0] & 255) == 32) {
                                // Any datagram whose first byte is 32 is posted as device data,
                                // trimmed to its real length, whatever its second byte.
                                PostDataMessage(recdata);
                            } else if ((getdata[0] & 255) == 67 && (getdata[1] & 255) == 16) {
                                // These two replies go out through PostErrorMessage, with code 1
                                // for ERRCODE_CONFIG_OK and 0 for ERRCODE_CONFIG_FAIL, not as
                                // status messages.
                                PostErrorMessage(ERRCODE_CONFIG_OK);
                            } else if ((getdata[0] & 255) == 67 && (getdata[1] & 255) == 17) {
                                PostErrorMessage(ERRCODE_CONFIG_FAIL);
                            } else {
                                // Unknown replies are ignored and listening goes on, with the
                                // failure count already reset.
                                continue;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Each 500 ms timeout counts as a failure, so the seventh in a row,
                            // about 3.5 s without any datagram, posts ERRCODE_CONFIG_TIMEOUT,
                            // which is 16, and leaves the loop.
                            this.timeout++;
                            if (this.timeout > 6) {
                                PostErrorMessage(ERRCODE_CONFIG_TIMEOUT);
                                break;
                            }
                            continue;
                        }
                    }
                }
                // Stops listening once a known reply was handled or a start/end command was sent
                break;
            }
            // Reached on every exit from the loop, which frees the port for the next thread that
            // binds it.
            if (this.datagramSocket != null) {
                this.datagramSocket.close();
            }
        } catch (SocketException e) {
            e.printStackTrace();
            // Posted when binding 13398 fails, for example while another socket still holds it.
            PostErrorMessage(ERRCODE_SOCKET_FAIL);
        }
    }
}
