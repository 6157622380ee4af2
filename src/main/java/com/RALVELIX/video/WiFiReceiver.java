/*
 * Connects the device to a target Wi-Fi network and reports the outcome as app broadcasts, plus
 * handler messages when a Handler is given. Both constructors register an inner BroadcastReceiver
 * for connectivity and supplicant-state changes, and close must be called to unregister it.
 * connect reports success at once if the current SSID already matches the target. Otherwise it
 * sets gl_bConnecting and adds the network through WifiAdmin. The receiver then checks each
 * connectivity change against the target SSID and the Wi-Fi connected state.
 */
package com.RALVELIX.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class WiFiReceiver
{
	int MSG_TYPE_STATUS_CODE = 101;
	int MSG_TYPE_STATUS_SUCCESS = 1001;
	int MSG_TYPE_STATUS_FAIL = 1002;
	WifiAdmin gl_WiFiAdmin;
	Handler gl_Handler = null;
	String gl_strTargetSSID = "";
	
	Context gl_context;
	Receiver gl_receiver;
	
	/**
	 * Set by connect when it starts a new connection. The receiver only reports success or failure
	 * while this is set.
	 */
	boolean gl_bConnecting = false;
	
	/**
	 * With no Handler, outcomes are reported only as broadcasts.
	 */
	public WiFiReceiver(Context context)
	{
		 gl_context = context;
		 gl_receiver = new Receiver();	
		 gl_WiFiAdmin = new WifiAdmin(gl_context);
		 IntentFilter filter = new IntentFilter();
		 filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		 filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		 gl_context.registerReceiver(gl_receiver, filter);
	}
	
	public WiFiReceiver(Context context, Handler handler)
	{
		 gl_context = context;
		 gl_Handler = handler;
		 gl_receiver = new Receiver();	
		 gl_WiFiAdmin = new WifiAdmin(gl_context);
		 IntentFilter filter = new IntentFilter();
		 filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		 filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		 gl_context.registerReceiver(gl_receiver, filter);
	}
	
	/**
	 * Unregisters the receiver that the constructor registered, so it must be called exactly once
	 * per instance.
	 */
	public void close()
	{
		gl_context.unregisterReceiver(gl_receiver);
	}

	public void connect(String strTargetSSID, String pswd, int nRegType)
	{
		gl_strTargetSSID = strTargetSSID;
		WifiConfiguration wi;
		WifiManager wifi = (WifiManager) gl_context.getSystemService(Context.WIFI_SERVICE);
		String ssid = wifi.getConnectionInfo().getSSID();
		
		// The SSID may be quoted. Example: "\"Cam\"" becomes "Cam" before it is compared with the
		// target.
		if(ssid != null && !ssid.equals(""))
		{
			//去掉SSID的前后双引号
			if(ssid.substring(0, 1).equals("\""))
				ssid = ssid.substring(1, ssid.length() - 1);
			if(ssid.equals(gl_strTargetSSID))
			{
				Intent intent = new Intent("BROADCAST_WIFI_CONNECT_SUCCESS");
				gl_context.sendBroadcast(intent);
				if(gl_Handler != null)
					PostMessage(MSG_TYPE_STATUS_SUCCESS);
				return;
			}
		}
		
		// From here the result arrives asynchronously through Receiver.onReceive, not from this
		// call.
		gl_bConnecting = true;
		wi = gl_WiFiAdmin.CreateWifiInfo(gl_strTargetSSID,pswd, nRegType);
		gl_WiFiAdmin.addNetwork(wi);
	}
	
	/**
	 * Requires gl_Handler to be non-null, and every caller checks this first.
	 */
	public void PostMessage(int nState)
	{
		Message message = gl_Handler.obtainMessage(MSG_TYPE_STATUS_CODE);

		Bundle bundle = new Bundle();
		bundle.putInt("State", nState);
		message.setData(bundle);

		gl_Handler.sendMessage(message);
	}
	
	class Receiver extends BroadcastReceiver 
	{
		@Override
        public void onReceive(Context context, Intent intent) //接收广播
		{		
			int suppletantError = 0;
			// Supplicant state changes carry this extra. The default 0 is not ERROR_AUTHENTICATING,
			// so intents without this extra never report an authentication error.
			suppletantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
			// Reported on every matching intent, whether or not a connection is in progress.
			if(suppletantError == WifiManager.ERROR_AUTHENTICATING)
			{
				Intent authIntent = new Intent("BROADCAST_WIFI_CONNECT_ERROR");
				gl_context.sendBroadcast(authIntent);
			}
			
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))//接收到WIFI连接的广播事件
			{
				//获取连接信息
				WifiManager wifi = (WifiManager) gl_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo connectionInfo = wifi.getConnectionInfo();
				String ssid = connectionInfo.getSSID();
				if(ssid != null && !ssid.equals(""))
				{
					//去掉SSID的前后双引号
					if(ssid.substring(0, 1).equals("\""))
						ssid = ssid.substring(1, ssid.length() - 1);
					
					// Ignores changes to other networks and any connectivity changes when no
					// connect is pending.
					if(gl_bConnecting && ssid.equals(gl_strTargetSSID))
					{
						if(((ConnectivityManager)gl_context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())//连接成功，不代表登录成功
						{
							Intent connIntent = new Intent("BROADCAST_WIFI_CONNECT_SUCCESS");
							gl_context.sendBroadcast(connIntent);
							if(gl_Handler != null)
								PostMessage(MSG_TYPE_STATUS_SUCCESS);
							gl_bConnecting = false;
						}
						else
						{
							//此处为连接失败
							Intent errorIntent = new Intent("BROADCAST_WIFI_CONNECT_FAIL");
							// gl_bConnecting stays set after a failure, so a later connectivity
							// change can still report success.
							gl_context.sendBroadcast(errorIntent);
							if(gl_Handler != null)
								PostMessage(MSG_TYPE_STATUS_FAIL);
						}
					}
				}
			}
		}
	}
}
