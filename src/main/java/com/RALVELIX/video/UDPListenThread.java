/*
 * Receives UDP datagrams on a local port, reassembles them through PacketUtilities and posts the
 * results to a Handler. run opens the socket via Connect, which also starts the companion
 * DataRecThread that shares the same Handler, running flag and wait time. Each datagram goes to
 * setPacket. A one-byte result is posted as an error index, a longer one as a JPEG buffer, and
 * null posts nothing. Receive timeouts and empty datagrams start a failure timer. Once failures
 * last longer than waitTime, the loop posts ERRCODE_GET_FAIL and closes the socket.
 */
package com.RALVELIX.video;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPListenThread extends Thread
{
	public static long FPS_MAX_INTERVAL = 1 * 1000 * 1000 * 1000;//1秒
	private long start_eTime;
	private long now_eTime;
	private long gap_eTime;
	public int SOURCE_UDP_PORT = 30865;
	public final int TARGET_UDP_PORT = 30864;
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
    public final int MSG_TYPE_JEPG_BUFFER = 7;
    public final int MSG_TYPE_WIFI_DISCONNECT = 8;
    public final int MSG_TYPE_ERROR_INDEX = 9;
    public final int ERRCODE_OK = 0;
    public final int ERRCODE_CONNECT_INIT = 1;
    public final int ERRCODE_CONNECT_SUCCESS = 2;
    public final int ERRCODE_CONNECT_FAIL = 3;
    public final int ERRCODE_GET_IMAGE_FAIL = 4;
    public final int ERRCODE_GET_FAIL = 6;
	private DatagramSocket datagramSocket;
	private InetAddress mReceiverAddress;
	private DatagramPacket packet;
	/**
	 * Volatile because another thread clears it to stop run. It starts false, so setRunning(true)
	 * must come before start, or the loop exits at once.
	 */
	private volatile boolean bRunning = false;
	private Handler mHandler = null;
	private DataRecThread drt;
	private int ImageCount = 0;
	private boolean type =false;
	private int length=0;
	/**
	 * Set while a span of receive failures or empty datagrams is being timed from start_eTime, and
	 * cleared by any non-empty datagram.
	 */
	private boolean eflag=false;
    private int waitTime=5000;//ms

	UDPListenThread(Handler handler)
	{
		mHandler = handler;
		drt = new DataRecThread(mHandler);
	}

	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}

	public void PostErrorMessage(int nErrCode)
	{
		Message message;

		if(mHandler == null)
			return;

		message = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);

		Bundle bundle = new Bundle();
		bundle.putInt("ErrorCode", nErrCode);
		message.setData(bundle);

		mHandler.sendMessage(message);
	}

	public void PostErrorMessage(byte[] nErrIndex)
	{
		Message message;

		if(mHandler == null)
			return;

		message = mHandler.obtainMessage(MSG_TYPE_ERROR_INDEX);

		Bundle bundle = new Bundle();
		bundle.putByteArray("ErrorIndex", nErrIndex);
		message.setData(bundle);

		mHandler.sendMessage(message);
	}

	public void PostJEPGBuffer(byte[] buf)
	{
		Message message;

		if(mHandler == null)
			return;

		message = mHandler.obtainMessage(MSG_TYPE_JEPG_BUFFER);

		Bundle bundle = new Bundle();
		bundle.putByteArray("JEPGBuffer", buf);
		message.setData(bundle);

		mHandler.sendMessage(message);
	}

	public void setRunning(boolean bRun)
	{
		bRunning = bRun;
		if(drt != null)
			drt.setRunning(bRun);
	}

	/**
	 * Read only at the start of run, where it is copied into the new PacketUtilities, so it must
	 * be set before start.
	 */
	public void setType(boolean type)
	{
		this.type = type;
	}

    public void setWaitTime(int time)
    {
        this.waitTime=time;
        if(drt != null)
            drt.setWaitTime(waitTime);
    }

	/**
	 * Resolves the device address, binds the listening socket and starts DataRecThread, returning
	 * false before starting it if resolution or binding fails. A second successful call would
	 * reach drt.start again, which Thread rejects.
	 */
	public boolean Connect()
	{
		byte[] data = new byte[1460];
		try
		{
			mReceiverAddress = InetAddress.getByName(System.getProperty("device.ip", "192.168.123.1"));
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			return false;
		}

		try
		{
			packet = new DatagramPacket(data, data.length);
			datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
			// With a 500 ms timeout, receive throws SocketTimeoutException, an IOException, so the
			// loop rechecks bRunning and advances the failure timer about twice a second.
			datagramSocket.setSoTimeout(500);

		}
		catch (SocketException e)
		{
			e.printStackTrace();
			return false;
		}
		drt.start();
		return true;
	}
	
	public void run()
	{
		// Reset for each run, so no failure span carries over and CONNECT_SUCCESS is posted again
		// for the first frame of each session.
		eflag=false;
		PacketUtilities mPackUtils=new PacketUtilities();
		mPackUtils.setType(type);
		ImageCount = 0;
		if (!Connect())
		{
			bRunning = false;
			return;
		}

		while(bRunning)
		{
			// Non-IO exceptions, such as ones thrown while parsing, are ignored, and the loop
			// continues without touching the failure timer.
			try
			{
				//Receive data
				datagramSocket.receive(packet);
				// Only the received length is passed on, because getData returns the whole
				// 1460-byte buffer.
				length=packet.getLength();
				if(length>0){
					eflag=false;
					byte[] jpeg_ary=mPackUtils.setPacket(packet.getData(),length);
					if(jpeg_ary!=null&&jpeg_ary.length==1){
						PostErrorMessage(jpeg_ary);
					}else if(jpeg_ary!=null){
						ImageCount++;
						if(ImageCount==1){
							PostErrorMessage(ERRCODE_CONNECT_SUCCESS);
						}
						PostJEPGBuffer(jpeg_ary);
					}
				}else{
					// An empty datagram counts as a failure, just like a timeout. Example with
					// waitTime 5000: the first failure at t=0 records start_eTime, and each later
					// one measures the gap; the first failure after t=5000 ms posts
					// ERRCODE_GET_FAIL and leaves the loop.
					if(eflag==false){
						eflag=true;
						start_eTime=System.currentTimeMillis();
					}else{
						now_eTime=System.currentTimeMillis();
						gap_eTime=now_eTime-start_eTime;
						if(gap_eTime>waitTime){
							eflag=false;
							PostErrorMessage(ERRCODE_GET_FAIL);
							break;
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Uses the same timing as empty datagrams, so a silent peer hits the limit after
				// about waitTime plus up to one 500 ms timeout.
				if(eflag==false){
					eflag=true;
					start_eTime=System.currentTimeMillis();
				}else{
					now_eTime=System.currentTimeMillis();
					gap_eTime=now_eTime-start_eTime;
					if(gap_eTime>waitTime){
						eflag=false;
						PostErrorMessage(ERRCODE_GET_FAIL);
						break;
					}
				}
			}
			catch (Exception e)
			{ continue; }
		}

		datagramSocket.close();
	}
}
