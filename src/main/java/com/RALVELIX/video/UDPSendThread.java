/*
 * Sends queued command payloads as UDP datagrams to a fixed target port and reports each outcome
 * to a Handler. The constructor queues the first payload, and setBuffer appends more. run resolves
 * the target, which defaults to a broadcast address, and opens a broadcast-enabled socket. While
 * running, it sends queued payloads in order with a pause of ms milliseconds after each one.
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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class UDPSendThread  extends Thread
{
	public final int SOURCE_UDP_PORT = 13398;
	public final int TARGET_UDP_PORT = 30864;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	public final int MSG_TYPE_RESULT = 1;
	public final int MSG_TYPE_SHOW_IMAGE = 2;
    public final int MSG_TYPE_SHOW_MESSAGE = 3;
    public final int MSG_TYPE_ERROR_CODE = 4;
    public final int MSG_TYPE_SHOW_STATUS = 5;
    public static final int ERRCODE_CONFIG_OK = 1;//配置成功
	public static final int ERRCODE_CONFIG_FAIL = 0;//配置失败
	public static final int ERRCODE_OK = 0;
	public static final int ERRCODE_CONNECT_FAIL = 1;
	public static final int ERRCODE_SEND_FAIL = 2;
	public static final int ERRCODE_GET_FAIL = 3;
	public static final int ERRCODE_CMD_SEND_FINISH = 16;//命令发送完成
	private DatagramSocket datagramSocket;
	private InetAddress mReceiverAddress;
	private DatagramPacket packet;
	/**
	 * Holds at most 1000 payloads. add throws IllegalStateException when the queue is full and
	 * NullPointerException for a null array.
	 */
	private BlockingQueue<byte[]> buffer;
	private volatile boolean bRunning = false;
	private Handler msetHandler = null;
	private int ms;
	
	/**
	 * pData becomes the first payload sent once run starts. time sets the pause after each send.
	 */
	UDPSendThread(Handler mHandler, byte[] pData, int time)
	{
		mReceiverAddress = null;
		buffer=new ArrayBlockingQueue<byte[]>(1000);
		msetHandler = mHandler;
		buffer.add(pData);
		ms=time;
	}
	
	public void setTime(int time)
	{
		ms=time;
	}
	
	public void setBuffer(byte[] pData)
	{
		buffer.add(pData);
	}
	
	public void setRunning(boolean bRun)
	{
		bRunning = bRun;
	}
	
	public void PostStatusMessage(int nStatus)
	{
		Message message;
		
		if(msetHandler == null)
			return;
		
		message = msetHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
		
		Bundle bundle = new Bundle();
		bundle.putInt("Status", nStatus);
		message.setData(bundle);
		
		msetHandler.sendMessage(message);
	}
	
	public void run()
	{
		try 
		{ 
			// The system property device.ip overrides the default broadcast address.
			mReceiverAddress  = InetAddress.getByName(System.getProperty("device.ip", "192.168.123.255")); 
		}
		catch (UnknownHostException e)
		{ 
			e.printStackTrace(); 
		}
		
		try 
		{ 
			datagramSocket = new DatagramSocket(); 
			datagramSocket.setSoTimeout(500);
			// Broadcast must be enabled for the socket to send to a broadcast address.
			datagramSocket.setBroadcast(true);
		}
		catch (SocketException e)
		{ 
			e.printStackTrace(); 
			return;
		}

		while(bRunning)
		{
			// take is called only when the queue is non-empty, so it does not block and bRunning
			// is rechecked on every pass.
			if(!buffer.isEmpty())
			{
				try
				{
					Send(buffer.take());
					try {
						// Reads ms on every pass, so setTime takes effect while running. For
						// example, ms=100 allows at most one send per 100 ms.
						sleep(ms);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					continue;
				}
			}
		}
		
		if(datagramSocket != null)
		{
			datagramSocket.close();      
			Log.d("Send Thread", "Control command socket close.");
		}

	}
		
	/**
	 * Posts ERRCODE_CMD_SEND_FINISH (16) after a successful send and ERRCODE_SEND_FAIL (2) after
	 * an IOException.
	 */
	private void Send(byte[] data)
	{
		packet = new DatagramPacket(data, data.length, mReceiverAddress, TARGET_UDP_PORT);
		try 
		{
		 datagramSocket.send(packet);
		 PostStatusMessage(UDPSendThread.ERRCODE_CMD_SEND_FINISH);
		}
		catch (IOException e)
		{
		 e.printStackTrace();
		 PostStatusMessage(UDPSendThread.ERRCODE_SEND_FAIL);
		 android.util.Log.d("UDPSend", "send IOException: " + e.toString());
	    }
	}

}
