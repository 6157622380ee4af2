/*
 * Streams audio to a device over TCP on a background thread. A caller hands over a byte block with
 * setBuffer. While bRunning is true, run polls for that block, takes the newest one under the
 * object's lock and writes its first 640 bytes as two 320-byte writes. All writes go over one
 * socket, opened when run starts. The host comes from the device.ip system property, falling back
 * to a default, and the port is 30866. setRunning(true) must be called before start, or run closes
 * the socket straight away; setting it to false ends the loop and closes the socket.
 */
package com.example.sonixvideostream;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPSendThread extends Thread{
    public final int SOURCE_UDP_PORT = 30866;
    public final int TARGET_UDP_PORT = 30866;
    public final int UDP_MODE_SEND = 128;
    public final int UDP_MODE_ACK = 129;
    public final int UDP_MODE_IMAGE = 64;
    public final int UDP_MODE_MESSAGE = 65;

    public final int MSG_TYPE_RESULT = 1;
    public final int MSG_TYPE_SHOW_IMAGE = 2;
    public final int MSG_TYPE_SHOW_MESSAGE = 3;
    public final int MSG_TYPE_ERROR_CODE = 4;
    public final int MSG_TYPE_SHOW_STATUS = 5;

    public volatile boolean bRunning = false;

    //UDP Socket
    DatagramSocket datagramSocket;
    DatagramPacket packet;

    //TCP Socket
    Socket cmdtcpSocket = null;
    Socket datatcpSocket = null;
    //Handle
    Handler mHandler = null;
    String strResult = null;

    InetAddress mSenderAddress = null;
    InetAddress mReceiverAddress = null;


    String mstrHostName = null;

    byte Databuffer[] = null;
    byte Cmdbuffer[] = null ;
    byte Listenbuffer[] = null ;
    boolean mbBroadcast = false;
    int  i = 0;
    int mSendLen = 0;
    public final static int ERRCODE_OK = 0;
    public final static int ERRCODE_CONNECT_FAIL = 1;
    public final static int ERRCODE_SEND_FAIL = 2;
    public final static int ERRCODE_GET_FAIL = 3;
    int mErrorCode = ERRCODE_OK;
    //CMD
    String targetIP = null;
    int targetPORT = 0;
    int sourcePORT = 0;
    String sourceIP = null;

    boolean connect_ok = false;
    boolean send_ok = false;
    boolean new_socket_ok = false;

    InputStream ips = null;
    OutputStream ops = null;

    volatile boolean bSending = false;
    byte[] audio = null;
    boolean is_close = false;

    /**
     * mSendLen is still 0 when this runs, so Databuffer is zero-length; the command and listen
     * buffers get fixed sizes of 11 and 7 bytes.
     */
    TCPSendThread(Handler handler)
    {
        mHandler = handler;
        Databuffer =new byte[mSendLen];
        Cmdbuffer = new byte[11];
        Listenbuffer = new byte[7];
    }

    /**
     * Copies the array so the caller may reuse its own buffer at once. A second call before run
     * takes the first block replaces it, so only the newest block is sent. Holds the same lock
     * that run uses to take the block and clear the flag.
     */
    public synchronized void setBuffer(boolean b,byte[] aud) {
        audio = new byte[aud.length];
        System.arraycopy(aud, 0, audio, 0, audio.length);
        bSending = b;
    }
    /**
     * Sends a MSG_TYPE_ERROR_CODE message whose bundle holds the code under "ErrorCode", to be
     * handled on the handler's thread.
     */
    public void PostErrorMessage(int iErrorCode)
    {
        //Call handle to show result
        Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
        Bundle b = new Bundle();
        b.putInt("ErrorCode", iErrorCode);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
    /**
     * Works like PostErrorMessage but uses MSG_TYPE_SHOW_STATUS and the key "Status".
     */
    public void PostStatusMessage(int iStatus)
    {
        //Call handle to show result
        Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
        Bundle b = new Bundle();
        b.putInt("Status", iStatus);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
    public void setRunning(boolean is_running) {
        bRunning = is_running;
    }
    public void run()
    {
        // If the connect fails, the socket object still exists but is unconnected. Later writes
        // then throw IOException, which is only printed, and new_socket_ok stays false.
        try {

            datatcpSocket = new Socket();
            datatcpSocket.connect(new InetSocketAddress(System.getProperty("device.ip", "192.168.123.1"), TARGET_UDP_PORT));
            datatcpSocket.setSoTimeout(1000);
            datatcpSocket.setTcpNoDelay(true);
            Log.e("streamdbg", "TCP new datatcpSocket OK");
            new_socket_ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] buffer = new byte[320];
        while (bRunning) {
            if(bSending && audio != null)
            {
                // Taken and cleared together before sending, so a buffer set meanwhile is sent next.
                byte[] aud;
                synchronized (this) { aud = audio; bSending = false; }
                // send the first 640 bytes in two 320-byte chunks
                for (int i = 0 ;i <(640);i += 320) {
                    // For i = 0 the copy takes bytes 0 to 319, and for i = 320 bytes 320 to 639. A
                    // block shorter than 640 bytes makes arraycopy throw, which is not caught and
                    // ends the thread.
                    System.arraycopy(aud, i, buffer, 0, 320);
                    Send(datatcpSocket, buffer);
                }
            }
        }
        closeSocket();
    }

    /**
     * Gets the stream on every call, writes the whole array, then flushes so the chunk leaves at
     * once; with TCP_NODELAY set it is not held back to be merged. An IOException is printed and
     * swallowed, so the caller learns nothing of the failure.
     */
    void Send(Socket tcpSocket, byte[] sendBuff) {
        //Send Datas
        try {
            ops = tcpSocket.getOutputStream();
            ops.write(sendBuff);
            ops.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("streamdbg", "datatcpSocket Send OK");
    }

    /**
     * shutdownOutput first signals end of stream to the peer after any queued data, then close
     * frees the socket. Each step has its own try, so close still runs if shutdown throws.
     */
    void closeSocket() {
        try {
            datatcpSocket.shutdownOutput();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            datatcpSocket.close();
            datatcpSocket = null;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
