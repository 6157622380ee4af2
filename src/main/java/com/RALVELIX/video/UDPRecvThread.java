/*
 * Listens on a fixed local UDP port for short control datagrams and turns their first two bytes
 * into control messages posted to a Handler. The socket is opened at the start of run and polled
 * with a 500 ms timeout, so clearing the running flag is seen within about half a second.
 * Datagrams that match no known pattern are logged and dropped.
 */
package com.RALVELIX.video;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPRecvThread extends Thread
{
	public final int SOURCE_UDP_PORT = 29456;
	public final int TARGET_UDP_PORT = 30874;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	public final int UDP_MODE_RESPONE = 0x42;
	public final int MSG_TYPE_RESULT = 1;
	public final int MSG_TYPE_SHOW_IMAGE = 2;
    public final int MSG_TYPE_SHOW_MESSAGE = 3;
    public final int MSG_TYPE_ERROR_CODE = 4;
    public final int MSG_TYPE_SHOW_STATUS = 5;
    public final int MSG_TYPE_GET_DEVICEIP = 6;
    public final int MSG_TYPE_DEVICE_SET  = 7;
    public static final int ERRCODE_CONFIG_OK = 1;//配置成功
	public static final int ERRCODE_CONFIG_FAIL = 0;//配置失败
	public static final int ERRCODE_SEND_AUDIO_OK = 7;//音频发送成功、
	public static final int ERRCODE_CONFIG_TIMEOUT = 16;//串口接收命令超时。
	public static final int ERRCODE_SOCKET_FAIL = 15;
    public static final int ERRCODE_TYPE_7300=10;
    public static final int ERRCODE_TYPE_7312=12;
    public final int MSG_TYPE_DEVICE_KEY = 18;
    public final int MSG_TYPE_CTRL = 20;
    public final int ERRCODE_OK = 0;
    public final int ERRCODE_CONNECT_FAIL = 1;
    public final int ERRCODE_SEND_FAIL = 2;
    public final int ERRCODE_GET_FAIL = 3;
    public final int ERRCODE_GET_MESSAGE = 4;
    public static final int CTRL_TYPE_SNAPSHOT = 101;
    public static final int CTRL_TYPE_RECORD = 102;
    public static final int CTRL_TYPE_END_RECORD = 103;

	private DatagramSocket datagramSocket;
	private DatagramPacket packet;
	private Handler mHandler = null;
	/**
	 * Volatile so setRunning from another thread stops the loop. It starts false, so it must be
	 * set to true before start.
	 */
	private volatile boolean bRunning = false;

	UDPRecvThread(Handler handler)
	{
		mHandler = handler;
	}

	public void PostCtrlStatusMessage(int status)
	{
		Message message;

		if(mHandler == null)
			return;

		message = mHandler.obtainMessage(MSG_TYPE_CTRL);

		Bundle bundle = new Bundle();
		bundle.putInt("CtrlType", status);
		message.setData(bundle);

		mHandler.sendMessage(message);
	}

	/**
	 * Unlike PostCtrlStatusMessage, this posts without checking for a handler, so mHandler must be
	 * non-null.
	 */
	public void PostErrorMessage(int nErrCode)
	{
		Message message = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);

		Bundle bundle = new Bundle();
		bundle.putInt("ErrorCode", nErrCode);
		message.setData(bundle);

		mHandler.sendMessage(message);
	}

	public void setRunning(boolean bRun)
	{
		bRunning = bRun;
	}

	public void run()
	{
		// A 10-byte buffer, reused for every datagram; a longer datagram is cut to its first 10
		// bytes.
		byte[] data = new byte[10];

		try
		{
			datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
			datagramSocket.setSoTimeout(500);
		}
		catch (SocketException e)
		{
			e.printStackTrace();
			return;
		}

		while(bRunning)
		{
			packet = new DatagramPacket(data, data.length);
			if(packet != null)
			{
				try {
					// A timeout or other IOException is logged and the loop continues, so it
					// rechecks bRunning.
					datagramSocket.receive(packet);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}

				byte [] buf = packet.getData();
				StringBuilder builder = new StringBuilder();
				// Logs all ten buffer bytes, whatever length was received.
				for (byte x : buf)
				{
					builder.append(x).append(" ");
				}
				Log.d("1Rec:", builder.toString());

				// Example: bytes 0x55 0x01 post CTRL_TYPE_SNAPSHOT (101), 0x55 0x02 post
				// CTRL_TYPE_RECORD (102), and 0x55 0x00 post CTRL_TYPE_END_RECORD (103).
				if((buf[0]&0xFF)== 0x55 && ((buf[1]&0xFF)== 0x01))
				{
					PostCtrlStatusMessage(CTRL_TYPE_SNAPSHOT);
				}
				else if((buf[0]&0xFF)== 0x55 && ((buf[1]&0xFF)== 0x02))
				{
					PostCtrlStatusMessage(CTRL_TYPE_RECORD);
				}
				else if((buf[0]&0xFF)== 0x55 && ((buf[1]&0xFF)== 0x00))
				{
					PostCtrlStatusMessage(CTRL_TYPE_END_RECORD);
				}
			}

		}
		if(datagramSocket != null)
			datagramSocket.close();
	}
}
