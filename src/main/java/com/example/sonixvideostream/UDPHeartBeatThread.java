/*
 * Sends a two-byte UDP heartbeat to the device about once a second from a fixed local port until
 * bRunning goes false. run resolves the device host from the device.ip system property and binds
 * the socket to SOURCE_UDP_PORT. It then loops sending and sleeping, and closes the socket at the
 * end. setPort must be called before start, because the port is bound only when run begins;
 * setSending can change the payload while the thread runs.
 */
package com.example.sonixvideostream;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPHeartBeatThread extends Thread{
    public  int SOURCE_UDP_PORT = 30863;
    public final int TARGET_UDP_PORT = 30864;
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

    public final int ERRCODE_OK = 0;
    public final int ERRCODE_CONNECT_FAIL = 1;
    public final int ERRCODE_SEND_FAIL = 2;
    public final int ERRCODE_GET_FAIL = 3;
    public final int ERRCODE_GET_MESSAGE = 4;
    public boolean bRunning = false;

    //UDP Socket
    DatagramSocket datagramSocket = null;
    DatagramPacket packet = null;

    //Handle
    Handler mHandler = null;
    String strResult = null;

    //Datas
    public int mDeviceCount = 0;

    int i = 0;
    byte[] mSendbuffer = new byte[17];
    int mSendLen = 17;
    int mErrorCode= ERRCODE_OK, mSendErrorCode = 0;
    boolean mbSending = false;
    boolean  connect_ok = false;
    InetAddress mReceiverAddress = null;
    byte snedbuffer[] = new byte[2];
    byte cmd[] = new byte[1];
    UDPHeartBeatThread(Handler handler)
    {
        mHandler = handler;
    }
    /**
     * Posts MSG_TYPE_SHOW_STATUS with the status under "Status" and the given bytes under "CMD".
     */
    public void PostStatusMessage(int iStatus,byte cmd[])
    {
        //Call handle to show result
        Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
        Bundle b = new Bundle();
        b.putInt("Status", iStatus);
        b.putByteArray("CMD", cmd);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
    /**
     * Copies only the first two bytes, so buffer needs at least two. Run builds each packet from
     * snedbuffer, so the next packet carries these bytes. Values set before start are overwritten
     * by run's defaults.
     */
    public  void setSending(boolean sending,byte buffer[]) {
        mbSending = sending;
        for(i=0;i<2;i++){
            snedbuffer[i]= buffer[i];
        }
    }
    public void setRunning(boolean is_running) {
        bRunning = is_running;
    }
    public void setPort(int p) {
        SOURCE_UDP_PORT = p;
    }
    public void run()
    {

        // The default payload is written here, so any setSending call made before start is lost.
        snedbuffer[0] = 0x41;
        snedbuffer[1] = 0x70;
        try {
            mReceiverAddress = InetAddress.getByName(System.getProperty("device.ip", "192.168.123.1"));
            System.out.println("Host Ip: "+mReceiverAddress.toString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            mErrorCode = ERRCODE_CONNECT_FAIL;
        }

        try {

            datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
            datagramSocket.setSoTimeout(500);
        } catch (SocketException e) {
            e.printStackTrace();
            return;
        }



        while (bRunning)
        {


            packet = new DatagramPacket(snedbuffer, snedbuffer.length, mReceiverAddress, TARGET_UDP_PORT);

            if(packet != null)
            {
                try {
                    // mbSending is cleared only after a successful send. A failure sets
                    // ERRCODE_SEND_FAIL, and the next attempt comes after the sleep.
                    datagramSocket.send(packet);
                    mbSending = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    mErrorCode = ERRCODE_SEND_FAIL;
                }

            }

            try {
                // The one-second sleep sets the heartbeat rate, so a stop request may take up to
                // about a second to be seen. An interrupt is only printed and the loop goes on.
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(datagramSocket!=null){
            datagramSocket.close();
        }



    }


}
