/*
 * Bridges a Unity scene to a Wi-Fi camera reached over UDP. Init stores the names of the Unity
 * object and callbacks, loads stored settings and builds the main Handler. Connect checks that the
 * phone is on a network whose SSID contains DEFAULT_SSID, then starts the listener threads. Those
 * threads post messages to the Handler, which queues JPEG frames in FrameQueue and passes status
 * and command data to Unity. A video thread drains FrameQueue at a pace set by queue depth and
 * sends each frame to Unity as Base64; while recording, takeFrame also feeds frames to a recorder
 * thread that writes an AVI file.
 */
package com.RALVELIX.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.android.codec.FFmpegRecoder;
import com.component.DualView;
import com.example.sonixvideostream.RecordThread;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Fields here are written from several threads: the Handler's looper thread, the video thread, the
 * recorder thread and Unity's calling thread. Only video is volatile.
 */
public class VideoObj {
    /**
     * Target object for every UnitySendMessage call; the String fields below hold the Unity method
     * names that Init assigns.
     */
    private String gameObjectName;
    private String Msg;
    private String FrameUpdata;
    private String CMDDataReceivedAction;
    private String SendCMDDataCallback;
    /**
     * Copy of the last frame taken from FrameQueue, with its trailing bytes kept. snapshot writes
     * it as-is and asks the user to connect while it is still null.
     */
    private byte[] tmpBuffer;
    /**
     * In non-real recording mode, holds the newest frame minus its last two bytes; the recorder
     * loop writes whatever this holds on every tick.
     */
    private byte[] videoBuffer;
    private String DisConnectAction;
    /**
     * Matched as a substring, through contains, against scan results and the current SSID. setSSID
     * replaces it for all later checks.
     */
    private String DEFAULT_SSID= "ZMCAM_";
    private boolean is_SSID = false;


    private Activity activity;
    /**
     * True while recording. takeFrame and the recorder loop both read it, and either can clear it
     * when storage runs low.
     */
    volatile boolean video;
    /**
     * Created by CreateMessageHandler on the looper of the thread that runs Init. Every listener
     * thread and runnable posts through it.
     */
    private Handler mHandler = null;
    private Handler mHandler2 = null;
    Bundle bundle;

    private WifiAdmin wifi;
    /**
     * Values of msg.what that the Handler's switch dispatches on.
     */
    private final int MSG_TYPE_ERROR_CODE = 4;
    private final int MSG_TYPE_JEPG_BUFFER = 7;
    private final int MSG_TYPE_SHOW_STATUS = 5;
    private final int MSG_TYPE_Q_TABLE = 6;
    private final int MSG_TYPE_DEVICE_KEY = 18;
    private final int MSG_TYPE_STATUS_CODE = 101;
    private final int MSG_REC_DATA = 1220;
    private final int MSG_TYPE_STATUS_SUCCESS = 1001;
    private final int MSG_TYPE_STATUS_FAIL = 1002;
    private final int MSG_TYPE_CTRL = 20;


    /**
     * Values read from the "ErrorCode" or "Status" bundle keys of incoming messages.
     */
    private static final int ERRCODE_OK = 0;
    public static final int ERRCODE_CONNECT_FAIL = 1;
    private static final int ERRCODE_SEND_FAIL = 2;
    private static final int ERRCODE_GET_MESSAGE = 4;
    private static final int ERRCODE_GET_FAIL = 6;
    private static final int ERRCODE_SEND_AUDIO_OK = 7;
    private static final int ERRCODE_CMD_SEND_FINISH = 16;
    private static final int ERRCODE_TYPE_7312 = 12;
    private static final int ERRCODE_TYPE_7300 = 10;
    private static final int ERRCODE_SOCKET_FAIL = 15;
    private static final int ERRCODE_CONFIG_TIMEOUT = 16;

    /**
     * isRunning keeps the video loop alive and lets reconnectRunnable proceed. playVideo is set by
     * the click listener and cleared by onPause.
     */
    private boolean isRunning, playVideo=false;

    /**
     * Capacity of 10000. The Handler adds each received frame and the video thread removes them.
     * ArrayBlockingQueue.add throws IllegalStateException once the queue is full.
     */
    private BlockingQueue<byte[]> FrameQueue;
    /**
     * Frames waiting for the recorder thread in real mode, each already stripped of its last two
     * bytes.
     */
    private BlockingQueue<byte[]> RecordQueue;

    private UDPListenThread mUDPListerThread = null;
    private UDPRecvThread mUDPRecvThread = null;
    private UDPCMDListenThread mUDPCMDListerThread = null;


    /**
     * Set when the first frame arrives. startRecord and stopRecord do nothing until it is true.
     */
    private boolean isConnect = false;
    int CF = 0;
    int QTable = 0;
    int i=0;
    private boolean isFirstFrame = true;
    private int currentOverTime = 0;

    private boolean bconnect = false;
    boolean click = false;
    private boolean record = false;
    /**
     * From the "Queue" setting; selects which of the two pacing policies runVideoThread uses.
     */
    private boolean haveQueue = true;
    /**
     * Written by the video thread at the start of each loop and copied into start_time by
     * setFPSRunnable.
     */
    private long now_time;
    private long show_time;
    /**
     * Milliseconds, from "WaitTime" with a default of 10000. It is both the reconnect interval and
     * the divisor of 60000 in StartUDPListenThread.
     */
    private int wait_time;

    private RecordThread mRecordThread = null;

    private final static int RECORD_LENGTH = 8;
    /**
     * Eight-byte command sent through SendCmd when icType is 0.
     */
    private byte[] SNC7312_cmd = { 'D', 'S', 'N', 'C', '7', '3', '1', '2' };

    private boolean is_SNC7312 = false;

    private UDPSendThread mUDPSendThread = null;

    private WiFiReceiver	gl_WiFiReceiver = null;
    private HeartbeatThread mHeartbeatThread = null;

    /**
     * Selects the start path in Connect and in the Handler: 0 sends SNC7312_cmd, 1 starts
     * listeners with false, 2 starts them with true. It is not reassigned in this class, so path 2
     * is the one taken.
     */
    private int icType = 2;
    /**
     * Two-byte payloads given to the command listener: startbuffer when streaming starts,
     * endbuffer in onPause.
     */
    private byte[] startbuffer = {'B','v'};
    private byte[] endbuffer = {'B','w'};
    /**
     * Failed reconnect attempts, compared with reconnect_times. It is reset when a frame arrives
     * or when reconnectRunnable finds the device.
     */
    private int iRetryCount = 0;
    private int getFirstFrameTimeoutCount = 0;
    private boolean firstDevice = false;

    /**
     * Queue depth above which the video loop drops a frame before showing the next one.
     */
    private int queueSize = 16;
    boolean isDualMode = false;
    private WifiManager mWifiManager;
    private PowerManager.WakeLock mWakeLock;
    int DUAL_VIEW_ID = 1235;
    DualView dualView;
    /**
     * Eight-byte key compared with the device key. onCreate fills it from the stored "APPSetKey"
     * unless that value is "0".
     */
    private byte[] tmpKey = { 0, 0, 0, 0, 0, 0, 0, 0 };


    /**
     * From the inverse of the stored "RecordMethod". True records every frame through RecordQueue;
     * false records only the latest frame, held in videoBuffer.
     */
    private boolean isRealMode = true;

    /**
     * Set by reconnectRunnable so that StartUDPListenThread starts the frame listener even when an
     * app key is set. StartUDPListenThread clears it on every call.
     */
    private boolean reconnect = false;
    private long gl_startRecordTime = 0;
    private int reconnect_times = 5;

    /**
     * Only sets playVideo; onPause reads and clears it.
     */
    private View.OnClickListener imgBtnPlayVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playVideo = true;
        }
    };

    /**
     * Creates both queues. The Handler is built later, in onCreate, so no message can be handled
     * before Init finishes.
     */
    public VideoObj() {
        FrameQueue = new ArrayBlockingQueue<byte[]>(10000) ;
        RecordQueue = new ArrayBlockingQueue<byte[]>(10000);
        mHandler = null;
    }
    /**
     * Factory that Unity calls. It records the callback names, binds to the current Unity activity
     * and runs onCreate. The Handler is built on the calling thread's looper, so that thread must
     * have one, or the Handler constructor throws.
     */
    public static VideoObj Init(String GameObject, String Function, String FrameUpdataFunction, String CMDRecFunction, String CMDSendCallback, String DisConnectFunction){
        VideoObj Bridge = new VideoObj();
        Bridge.Msg = Function;
        Bridge.FrameUpdata = FrameUpdataFunction;
        Bridge.CMDDataReceivedAction = CMDRecFunction;
        Bridge.SendCMDDataCallback = CMDSendCallback;
        Bridge.DisConnectAction = DisConnectFunction;
        Bridge.gameObjectName = GameObject;
        Bridge.activity = UnityPlayer.currentActivity;
        Bridge.onCreate();
        return Bridge;
    }

    /**
     * Changes only the matching substring; a connection already open is not rechecked.
     */
    public void setSSID(String ssid){
        DEFAULT_SSID = ssid;
    }

    /**
     * Turns Wi-Fi on if it is off, builds the Handler and loads stored settings. Several of the
     * getString and getBoolean results are read without being stored.
     */
    private void onCreate() {
        SharedPreferences settings = UnityPlayer.currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        mWifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        // Passphrase for ConnectToDevice; an empty value adds the network without a key.
        wifiKeyString = settings.getString("WiFiKey", "");

        CreateMessageHandler();


        SharedPreferences settings2 = activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        settings2.getString("SSID", "DASHCAM");
        settings2.getString("Channel", "6");
        settings2.getBoolean("Display", true);
        bconnect = settings2.getBoolean("Connect", false);
        settings2.getBoolean("HeartBeat", true);
        settings2.getInt("sendCMD", 50);
        haveQueue = settings2.getBoolean("Queue", true);
        isRealMode = !settings2.getBoolean("RecordMethod", true);
        appKeyString = settings2.getString("APPSetKey", "0");
        wait_time = settings2.getInt("WaitTime", 10000);

        // The key's bytes (UTF-8 on Android) are copied into the 8-byte tmpKey. A 5-byte key fills
        // indexes 0 to 4 and leaves 5 to 7 unchanged. A key longer than 8 bytes makes arraycopy
        // throw IndexOutOfBoundsException.
        if(!appKeyString.equals("0")){
            byte[] bb =  appKeyString.getBytes();
            System.arraycopy(bb, 0, tmpKey, 0, bb.length);
        }

    }

    /**
     * Clears only firstDevice; threads and receivers are released in onPause and onStop.
     */
    public void onDestroy() {
        firstDevice = false;
    }

    /**
     * Clearing isRunning ends the video loop at its next check without waiting for it. Setting
     * mVideoThread to null lets runVideoThread create a fresh thread on the next start.
     */
    public void onStop() {

        isRunning = false;
        mVideoThread = null;
        mHandler.removeCallbacks(reconnectRunnable);
        if (mUDPSendThread != null)
            mUDPSendThread.setRunning(false);
    }

    /**
     * isRunning is set before any thread starts so that the video loop does not exit at once. The
     * WiFiReceiver is created once and reused. The return value only says whether the SSID
     * matched, not whether streaming began.
     */
    public boolean Connect()
    {
        isRunning = true;
        if (gl_WiFiReceiver == null)
            gl_WiFiReceiver = new WiFiReceiver(UnityPlayer.currentActivity, mHandler);
        if(is_connect()){
            if (icType == 0)
                SendCmd(SNC7312_cmd);
            else if (icType == 1)
                StartUDPListenThread(false);
            else if (icType == 2)
                StartUDPListenThread(true);
            return true;
        }
        else{
            sendMessage("Please connect device!!");
            return false;
        }
    }



    /**
     * Tears down streaming. It starts a command listener that sends endbuffer if none is alive,
     * stops the UDP threads, finishes any recording, then stops the receiver and the heartbeat.
     * WaitForThreadStop can block the caller for about 10 s per thread.
     */
    public synchronized void onPause() {
        if(mUDPCMDListerThread==null || !mUDPCMDListerThread.isAlive())
        {
            mUDPCMDListerThread = new UDPCMDListenThread(mHandler);
            mUDPCMDListerThread.setSending(true, true, endbuffer);
            mUDPCMDListerThread.setRunning(true);
            mUDPCMDListerThread.start();
        }
        // Both branches stop the listeners; the else branch also clears playVideo.
        if (!playVideo)
            StopListenThread();
        else {
            playVideo = false;
            StopListenThread();
        }
        if (video) {
            if(mHandler != null)
                mHandler.removeCallbacks(VideoRecordThread);

            // The recorder loop ends before the recorder is closed under it.
            video = false;
            // Waits for the recorder loop to leave recordData before the recorder is closed.
            WaitForThreadStop(mVideoRecordThread);
            ffmpegRecoder.closeRecoder();
        }
        video = false;
        record = false;

        if (mRecordThread != null){
            mRecordThread.setRunning(false);
            WaitForThreadStop(mRecordThread);
            mRecordThread = null;
        }
        if(gl_WiFiReceiver!=null){
            gl_WiFiReceiver.close();
            gl_WiFiReceiver = null;
        }
        if (mHeartbeatThread != null){
            mHeartbeatThread.setRunning(false);
            mHeartbeatThread = null;
        }
        // Cancels a pending connection poll; mbCheckConnection keeps its value.
        mHandler.removeCallbacks(rConnectDevice);
    }
    /**
     * Check if there is any connectivity
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetInfo != null && activeNetInfo.isConnected());
    }
    /**
     * Checks the current network against DEFAULT_SSID.
     */
    private boolean is_connect()
    {
        return isConnectToDevice(DEFAULT_SSID);
    }

    /**
     * Returns true when the SSID of the current or matching configured network contains ap. For
     * example "ZMCAM_1234".contains("ZMCAM_") is true.
     */
    private boolean isConnectToDevice(String ap)
    {
        if((Build.VERSION.SDK_INT >26) && (Build.VERSION.SDK_INT < 27))
        {
            if(Build.VERSION.SDK_INT == 27)
            {
                ConnectivityManager manager = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();

                if (info.isConnected() && info.getExtraInfo()!=null )
                {
                    String ssid = info.getExtraInfo().replace("\"",""); //往往获取到的SSID会带有双引号
                    return ssid.contains(ap);
                }
            }
            return "unknown id".contains(ap);
        }
        else
        {
            WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo winfo = wifiManager.getConnectionInfo();
            // From API 19 the SSID comes wrapped in double quotes, so they are removed before
            // matching.
            String gssid = (Build.VERSION.SDK_INT < 19) ? winfo.getSSID()
                    : winfo.getSSID().replace("\"", "");
            int netwid = winfo.getNetworkId();
            List<WifiConfiguration> listConfig = wifiManager
                    .getConfiguredNetworks();
            // A configured network with the same network id replaces gssid with its stored SSID,
            // which keeps its quotes. contains still matches because ap is a substring.
            for (WifiConfiguration config : listConfig) {
                if (config.networkId == netwid) {
                    gssid = config.SSID;
                    break;
                }
            }
            return gssid.contains(ap);
        }
    }

    /**
     * Uses the scan results already cached, without starting a new scan. It adds the first network
     * whose SSID contains DEFAULT_SSID through WifiAdmin, with the stored key (type 1) or none
     * (type 0), then checks the connection after a short wait.
     */
    public boolean ConnectToDevice () {
        is_SSID = false;
        List<ScanResult> scan = mWifiManager.getScanResults();
        for (ScanResult sr : scan) {
            if (sr.SSID.contains(DEFAULT_SSID)) {
                wifi = new WifiAdmin(activity.getApplicationContext());
                if (wifiKeyString.equals("")) {
                    wifi.addNetwork(wifi.CreateWifiInfo(sr.SSID, "", 0));
                }
                else {
                    wifi.addNetwork(wifi.CreateWifiInfo(sr.SSID, wifiKeyString, 1));
                }
                is_SSID = true;
                break;
            } else {
                continue;
            }
        }
        //让线程睡眠等待连接上WiFi
        try {
            // Blocks the calling thread for 500 ms so the join can progress before is_connect
            // checks it. On the Handler's thread this also stalls message handling.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (is_SSID) {

            if(is_connect())
                return true;
            else
                return false;

        }
        else {
            sendMessage("Device not found !!");
            return false;
        }
    }



    private String wifiKeyString;
    private String appKeyString;

    /**
     * Prefixes the payload with 'B','s'; for example {1,2} becomes {'B','s',1,2}. The first call
     * creates the send thread with 50 as its third argument; later calls only swap in the new
     * buffer. StopListenThread clears the field, so the next call creates a new thread.
     */
    public void Send(byte[] data) {
        byte[] buf = new byte[data.length + 2];
        buf[0] = 'B';
        buf[1] = 's';
        for (int i = 2; i < buf.length; i++) {
            buf[i] = data[i - 2];
        }

        if (mUDPSendThread == null) {
            mUDPSendThread = new UDPSendThread(mHandler, buf, 50);
            mUDPSendThread.setRunning(true);
            mUDPSendThread.start();
        } else {
            mUDPSendThread.setBuffer(buf);
        }
    }

    /**
     * Starts a single heartbeat thread with the payload 'B','A' and 30000 as its third argument.
     * Later calls do nothing until onPause clears the field.
     */
    public void SendHeartBeat() {
        byte[] buf = new byte[2];
        buf[0] = 'B';
        buf[1] = 'A';

        if (mHeartbeatThread == null) {
            mHeartbeatThread = new HeartbeatThread(mHandler, buf, 30000);
            mHeartbeatThread.setRunning(true);
            mHeartbeatThread.start();
        }
    }

    /**
     * Each call creates and starts a new command listener, and the field then refers to the newest
     * one.
     */
    public void SendCmd(byte[] cmd) {
        mUDPCMDListerThread = new UDPCMDListenThread(mHandler);
        mUDPCMDListerThread.setRunning(true);
        mUDPCMDListerThread.setSending(true, false, cmd);
        mUDPCMDListerThread.start();
    }

    /**
     * Needs at least one received frame and no recording in progress. It names the file by
     * timestamp under /Cabin/Video on external storage, opens the recorder at 640x480 with a rate
     * of 25, and starts the recorder thread.
     */
    public void startRecord(){
        if (isConnect==false)
            return;
        if(video) return;

        video = true;
        gl_startRecordTime = System.currentTimeMillis();
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
        SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINESE);

        Date d1 = new Date(System.currentTimeMillis());
        String FileDate = formatDate.format(d1);
        String FileTime = formatTime.format(d1);

        String dirPath =Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Cabin/Video";
        String filePath =Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Cabin/Video/" +FileTime+".avi";

        File file = new File(dirPath);
        if (!file.exists()){
            file.mkdirs();
        }

        videoPath=filePath;
        ffmpegRecoder.initRecoder(filePath, 640, 480,25);
        // Drops frames that takeFrame queued between setting video and opening the recorder, along
        // with any left from an earlier recording.
        RecordQueue.clear();
        mVideoRecordThread = new Thread(VideoRecordThread);
        mVideoRecordThread.start();
    }

    private Thread mVideoRecordThread = null;

    private String videoPath;
    private FFmpegRecoder ffmpegRecoder= new FFmpegRecoder();
    /**
     * Setting video to false stops takeFrame from feeding frames and ends the recorder loop. The
     * recorder is closed later, on the Handler's thread, while a modal dialog titled msg1 with
     * text msg2 is shown.
     */
    public void stopRecord(String msg1, String msg2){
        if (isConnect==false)
            return;

        if (video == false) return;

        video = false;
        if(mHandler !=null)
            mHandler.removeCallbacks(VideoRecordThread);

        openRecordSaveDialog(msg1, msg2);
        // Closing is delayed so that at least about 2 s pass after start. For a stop 500 ms after
        // start the delay is 1500 ms; after 5000 ms it is -3000, raised to 200.
        int delay = (2000 -((int)(System.currentTimeMillis() - gl_startRecordTime)));
        if(delay < 200) delay = 200;

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Does nothing if the dialog reference has already been cleared. Otherwise it
                // closes the file, waits 200 ms, dismisses the dialog and hands the path to the
                // media scanner.
                if(recordSaveDialog != null){
                    ffmpegRecoder.closeRecoder();

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    recordSaveDialog.dismiss();
                    recordSaveDialog = null;
                    refreshPic(videoPath);
                }
            }
        }, delay);
    }

    private ProgressDialog recordSaveDialog = null;
    /**
     * The dialog cannot be cancelled by touch or the back key; only the delayed close in
     * stopRecord dismisses it.
     */
    private void openRecordSaveDialog(String msg1, String msg2) {

        recordSaveDialog = new ProgressDialog(activity);
        recordSaveDialog.setTitle(msg1);
        recordSaveDialog.setMessage(msg2);
        recordSaveDialog.setIndeterminate(true);
        recordSaveDialog.setCanceledOnTouchOutside(false);
        recordSaveDialog.setCancelable(false);
        recordSaveDialog.show();

    }

    /**
     * Writes the last frame taken, trailing bytes included, as a .jpg under /Cabin/Picture. Write
     * errors are only printed, and the scanner is still given the path.
     */
    public void snapshot(){
        if(tmpBuffer != null){
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
            SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINESE);

            Date d1 = new Date(System.currentTimeMillis());
            String FileDate = formatDate.format(d1);
            String FileTime = formatTime.format(d1);

            String dirPath =Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Cabin/Picture";
            String filePath =Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Cabin/Picture/" +FileTime+".jpg";


            File file = new File(dirPath);
            if (!file.exists()){
                file.mkdirs();
            }
            File pictureFile = new File(filePath);
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                fos.write(tmpBuffer);
                fos.flush();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            refreshPic(filePath);
        }
        else sendMessage("Please connect device !!");
    }

    /*
     * SD Card check
     */
    public long getSDCardFreeSize() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            long freeCount = sf.getFreeBlocks();
            long SDAllSize = blockCount * blockSize / 1024 / 1024;
            long SDFreeSize = availCount * blockSize / 1024 / 1024;

            return SDFreeSize;
        } else {
            return 0;
        }
    }


    /**
     * Asks WiFiReceiver to join the first scanned SSID that contains DEFAULT_SSID, with no key. If
     * none matches, it starts rConnectDevice polling every 500 ms. A true result means a join was
     * requested, not that it succeeded.
     */
    public boolean ConnectToDev () {

        List<ScanResult> scan = mWifiManager.getScanResults();
        is_SSID = false;
        if (gl_WiFiReceiver == null)
            gl_WiFiReceiver = new WiFiReceiver(UnityPlayer.currentActivity, mHandler);

        try {
            for (ScanResult sr : scan) {
                if (sr.SSID.contains(DEFAULT_SSID)) {
                    gl_WiFiReceiver.connect(sr.SSID, "", 0);
                    is_SSID = true;
                    break;
                }
            }
        }catch(Exception e){}

        if(is_SSID == false){
            sendMessage("Device not found !!");
            mbCheckConnection = true;
            wifi = new WifiAdmin(activity.getApplicationContext());
            mHandler.postDelayed(rConnectDevice, 500);
            return false;
        }
        else
            return true;
    }
    /**
     * 接收到buffer后处理
     */
    public void show(byte[] buffer)
    {
        BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    }



    /**
     * 启动接收Video串流的线程
     */
    private boolean StartUDPListenThread( boolean ok)
    {
        // Number of reconnect attempts that fit in a minute: 10000 ms gives 6, 3000 gives 20. A
        // stored wait time of 0 makes this division throw ArithmeticException.
        reconnect_times = 60000/wait_time;
        if(appKeyString.equals("0") || reconnect == true)
        {
            if(mUDPListerThread==null || !mUDPListerThread.isAlive()){
                mUDPListerThread = new UDPListenThread(mHandler);
                mUDPListerThread.setType(ok);
                mUDPListerThread.setWaitTime(wait_time);
                mUDPListerThread.setRunning(true);
                mUDPListerThread.start();
                // Discards frames left over from an earlier session before the new video thread
                // starts draining.
                FrameQueue.clear();

                // FPS counting restarts after 1 s; sleep pacing is enabled after 3 s.
                runVideoThread();
                mHandler.postDelayed(setFPSRunnable, 1000);
                mHandler.postDelayed(setQueueRunnable, 3000);
                start_time = System.currentTimeMillis();
            }
        }
        if(mUDPCMDListerThread==null || !mUDPCMDListerThread.isAlive())
        {
            mUDPCMDListerThread = new UDPCMDListenThread(mHandler);

            // Both flags are true when no app key is set or a reconnect is in progress; with a key
            // on a first connect the second flag is false.
            if(appKeyString.equals("0")){
                mUDPCMDListerThread.setSending(true, true, startbuffer);
            }else {
                if(reconnect) mUDPCMDListerThread.setSending(true, true, startbuffer);
                else  mUDPCMDListerThread.setSending(true, false, startbuffer);
            }

            mUDPCMDListerThread.setRunning(true);
            mUDPCMDListerThread.start();
        }
        reconnect = false;
        if(mUDPRecvThread==null || !mUDPRecvThread.isAlive()) {
            mUDPRecvThread = new UDPRecvThread(mHandler);
            mUDPRecvThread.setRunning(true);
            mUDPRecvThread.start();
        }
        return true;
    }
    /**
     * 终止接收video串流的线程
     */
    private void StopListenThread()
    {
        if (mUDPListerThread != null) {
            mUDPListerThread.setRunning(false);
            mHandler.removeCallbacks(setFPSRunnable);
            mHandler.removeCallbacks(setQueueRunnable);
            WaitForThreadStop(mUDPListerThread);
            mUDPListerThread = null;
        }
        if (mUDPSendThread != null) {
            mUDPSendThread.setRunning(false);
            mUDPSendThread = null;
        }
        if(mUDPRecvThread!=null){
            Log.d("recvdbg", "stop recv");
            mUDPRecvThread.setRunning(false);
            mUDPRecvThread.interrupt();
            mUDPRecvThread = null;
        }

    }
    /**
     * 等待线程终止
     * @param t 欲终止的线程
     * @return true if the thread stopped, false if it had to be interrupted
     */
    private boolean WaitForThreadStop(Thread t)
    {
        int nCount=0;
        while(true)
        {
            try {Thread.sleep(50);} catch (InterruptedException e) { e.printStackTrace(); }
            if(t.isAlive()){
                // Checks run every 50 ms. The thread is interrupted on the 201st check that finds
                // it alive, about 10 s after the first.
                if(nCount++>=200){
                    t.interrupt();
                    return false;
                }
                continue;
            }
            return true;
        }
    }

    public void PostJEPGBuffer(byte[] bt)
    {
        if (mHandler2 == null) return;

        Message msg = mHandler2.obtainMessage(15);
        Bundle b = new Bundle();
        b.putByteArray("JEPGBuffer", bt);
        msg.setData(b);
        mHandler2.sendMessage(msg);
    }

    /**
     * Handler bound to the current thread's looper, so every message from the listener threads is
     * handled on that one thread. The Handler(Callback) constructor throws if that thread has no
     * Looper.
     */
    public void CreateMessageHandler(){
        mHandler = new Handler(new Handler.Callback(){
            @Override
            public boolean handleMessage(Message msg) {
                switch(msg.what){
                    case MSG_TYPE_ERROR_CODE:
                        int ErrCode = msg.getData().getInt("ErrorCode");

                        switch (ErrCode) {
                            case ERRCODE_SOCKET_FAIL:
                                sendMessage("WiFi Disconnect SOCKET !!");
                                break;

                            // After a full teardown, Connect runs on a new thread after 1 s.
                            // Because onStop cleared mVideoThread and Connect sets isRunning
                            // again, a new video thread is created.
                            case ERRCODE_GET_FAIL:
                                onPause();
                                onStop();
                                if(is_connect()){
                                    new Thread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    Connect();
                                                }
                                            }
                                    ).start();

                                }else sendMessage("wrong device !!");
                                break;
                            // Shares the value 16 with ERRCODE_CMD_SEND_FINISH; this switch reads
                            // ErrorCode, and the status switch below reads Status.
                            case ERRCODE_CONFIG_TIMEOUT:
                                sendMessage("APP KEY Timeout !!");
                                break;
                        }

                        break;
                    case MSG_TYPE_SHOW_STATUS:
                        switch (msg.getData().getInt("Status")) {
                            // The status reported by the command listener selects the frame
                            // listener's type directly, whatever icType holds.
                            case ERRCODE_TYPE_7312:
                                is_SNC7312 = true;
                                StartUDPListenThread(true);
                                break;
                            case ERRCODE_TYPE_7300:
                                is_SNC7312 = false;
                                StartUDPListenThread(false);
                                break;
                            case ERRCODE_OK:
                                break;
                            // Reports to Unity's send callback with "0" for failure and "1" for a
                            // completed send.
                            case ERRCODE_SEND_FAIL:
                                /*
                                 * 发送失败
                                 */
                                UnityPlayer.UnitySendMessage(gameObjectName, SendCMDDataCallback, "0");
                                break;

                                /*
                                 * 发送成功
                                 */
                            case ERRCODE_CMD_SEND_FINISH:
                                UnityPlayer.UnitySendMessage(gameObjectName, SendCMDDataCallback, "1");
                                break;
                        }
                        break;
                    case MSG_TYPE_JEPG_BUFFER:
                        // Each frame received resets both retry counters. Setting isConnect is
                        // what allows recording to start.
                        byte[] b1 = msg.getData().getByteArray("JEPGBuffer");
                        FrameQueue.add(b1);
                        getFirstFrameTimeoutCount = 0;
                        iRetryCount = 0;
                        firstDevice = true;

                        if (isFirstFrame) {
                            isFirstFrame = false;
                        }
                        isConnect = true;
                        break;
                    case MSG_TYPE_STATUS_CODE:
                        // On a success state, streaming starts along the same icType path that
                        // Connect uses.
                        int status = msg.getData().getInt("State");
                        if (status == MSG_TYPE_STATUS_SUCCESS){
                            if (icType == 0)
                                SendCmd(SNC7312_cmd);
                            else if (icType == 1)
                                StartUDPListenThread(false);
                            else if (icType == 2)
                                StartUDPListenThread(true);
                        }
                        break;
                    case MSG_REC_DATA:
                        byte[] RecData = msg.getData().getByteArray("RecData");
                        // Command data reaches Unity as a Base64 string because UnitySendMessage
                        // takes only strings.
                        UnityPlayer.UnitySendMessage(gameObjectName, CMDDataReceivedAction, ConvertBytesToBase64(RecData));
                        break;

                    case MSG_TYPE_DEVICE_KEY:
                        // The eight bytes after a two-byte prefix are compared with tmpKey. A
                        // buffer shorter than ten bytes makes arraycopy throw.
                        byte[] buffer  = msg.getData().getByteArray("DeviceKey");
                        byte[] devkey = new byte[8];
                        if(buffer != null)
                            System.arraycopy(buffer, 2, devkey, 0, 8);
                        if(Arrays.equals(devkey, tmpKey)){
                            // On a match the frame listener starts as in StartUDPListenThread, but
                            // setWaitTime is not called.
                            if(mUDPListerThread==null || !mUDPListerThread.isAlive()){
                                mUDPListerThread = new UDPListenThread(mHandler);
                                mUDPListerThread.setType(true);
                                mUDPListerThread.setRunning(true);
                                mUDPListerThread.start();
                                FrameQueue.clear();

                                runVideoThread();
                                mHandler.postDelayed(setFPSRunnable, 1000);
                                mHandler.postDelayed(setQueueRunnable, 3000);
                                start_time = System.currentTimeMillis();
                            }
                        }else{
                            sendMessage("wrong device !!");
                        }

                        break;
                    case MSG_TYPE_CTRL:
                        // Control codes from the receive thread map to snapshot, start recording
                        // and stop recording.
                        int CtrlType = msg.getData().getInt("CtrlType");
                        if (CtrlType == UDPRecvThread.CTRL_TYPE_SNAPSHOT)
                            snapshot();
                        else if (CtrlType == UDPRecvThread.CTRL_TYPE_RECORD)
                            startRecord();
                        else if (CtrlType == UDPRecvThread.CTRL_TYPE_END_RECORD)
                            stopRecord("Record", "Saving video...");
                        break;
                }
                // Returning false lets Handler.handleMessage run after this callback as well.
                return false;
            }
        });
    }

    /**
     * Takes one frame without waiting, keeps a copy for snapshot, and while recording passes it to
     * the recorder. It counts the frame for FPS. It returns null when the queue is empty or on any
     * error, in which case the taken frame is lost.
     */
    public byte[] takeFrame(){
        byte[] b1 = null;

        if(!FrameQueue.isEmpty()){
            try {
                b1 = FrameQueue.take();
                tmpBuffer= new byte[b1.length];
                System.arraycopy(b1, 0, tmpBuffer, 0, b1.length);

                if(video){
                    // 3 MB or less free ends the recording and closes the recorder.
                    if(getSDCardFreeSize()<=3){
                        activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                sendMessage("storage space less no record");
                            }});

                        video = false;
                        ffmpegRecoder.closeRecoder();
                    }
                    // The last two bytes are cut off for recording; for example a 1000-byte frame
                    // records 998 bytes. A frame under two bytes throws here and the method
                    // returns null.
                    byte[] a2 = new byte[b1.length-2];
                    System.arraycopy(b1, 0, a2, 0, b1.length - 2);
                    if(isRealMode){
                        RecordQueue.add(a2);
                    }else {
                        videoBuffer= new byte[a2.length];
                        System.arraycopy(a2, 0, videoBuffer, 0, a2.length);
                    }

                }

                iFrameCount++;

            } catch (InterruptedException e) {
                e.printStackTrace();
                b1 = null;
            }catch (Exception ee){
                b1 = null;
            }
        }
        return b1;
    }

    /**
     * Runs on its own thread while video is true and writes one frame about every 33 ms. Time a
     * write runs over the 33 ms is taken off the next sleep. For example, a 40 ms write gives -7,
     * so the loop carries 7 ms and sleeps 0; a following 10 ms write sleeps 33 - 10 - 7 = 16.
     */
    private Runnable VideoRecordThread = new Runnable(){
        @Override
        public void run() {
            long update;
            int interTime;
            while (video){
                if(getSDCardFreeSize()<=3){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendMessage("storage space less no record");
                        }
                    });
                    video = false;
                    ffmpegRecoder.closeRecoder();
                    break;
                }
                long timelong=System.currentTimeMillis();
                if(isRealMode){
                    // Real mode writes at most one queued frame per tick, so a camera faster than
                    // the tick rate lets RecordQueue grow. Non-real mode rewrites the latest frame
                    // on each tick, even if it is unchanged.
                    if(!RecordQueue.isEmpty()){
                        try {
                            byte[] data = RecordQueue.take();
                            if(data!=null)
                                ffmpegRecoder.recordData(data, data.length);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    if(videoBuffer!=null){
                        ffmpegRecoder.recordData(videoBuffer, videoBuffer.length);
                    }
                }

                update = System.currentTimeMillis();
                interTime = 33-(int)(update-timelong);
                if(currentOverTime > 0) interTime -= currentOverTime;
                if(interTime<=0){
                    currentOverTime = 0-interTime;
                    interTime = 0;
                }else
                    currentOverTime = 0;

                try {
                    Thread.sleep(interTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs on the Handler's thread. The first attempt of a cycle sleeps 5 s there, which blocks
     * message handling, and sets reconnect. If the device network is back, the listeners restart.
     * Otherwise it retries every wait_time ms until reconnect_times attempts have failed; with
     * 10000 ms that is 6 attempts.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRunning) return;
            if(!reconnect)
            {
                sendMessage("Reconnecting.....");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                reconnect = true;
            }
            if(isConnectToDevice(DEFAULT_SSID)){
                isFirstFrame = true;
                iRetryCount = 0;
                if (icType == 1)
                    StartUDPListenThread(false);
                else if (icType == 2)
                    StartUDPListenThread(true);
            } else if(++iRetryCount>= reconnect_times)
            {
                sendMessage("WiFi Disconnect !!");
            }
            else {
                Connect();
                sendMessage("Reconnecting.....");
                mHandler.postDelayed(reconnectRunnable, wait_time);
            }
        }
    };

    /**
     * Resets the frame count each second, so iFrameCount holds the frames taken since the last
     * reset.
     */
    private Runnable setFPSRunnable = new Runnable() {

        @Override
        public void run() {

            iFrameCount = 0;
            start_time = now_time;
            mHandler.postDelayed(setFPSRunnable , 1000);
        }
    };

    private boolean gl_bStartQueue = false;
    /**
     * Fires once, 3 s after the listeners start. Until then the video loop shows frames without
     * sleeping.
     */
    private Runnable setQueueRunnable = new Runnable() {

        @Override
        public void run() {

            gl_bStartQueue = true;
        }
    };

    private int mRetryCount = 0;
    private boolean mbCheckConnection = false;
    /**
     * Polls every 500 ms while mbCheckConnection is set and stops once the device network is
     * joined. Below API 21 it then enables the network through WifiAdmin. It has no retry limit;
     * onPause removes it.
     */
    private Runnable rConnectDevice = new Runnable() {

        @Override
        public void run() {
            if(!mbCheckConnection) return;

            if(isConnectToDevice(DEFAULT_SSID)){
                mbCheckConnection = false;
                mRetryCount = 0;
                if (Build.VERSION.SDK_INT < 21)
                    wifi.enableNetwork(DEFAULT_SSID);
            }else{
                // At counts 0, 10, 20 and so on, about every 5 s, it starts a new scan and retries
                // the join.
                if((mRetryCount%10)==0){
                    mWifiManager.startScan();
                    List<ScanResult> scan = mWifiManager.getScanResults();
                    try {
                        for (ScanResult sr : scan) {
                            if (sr.SSID.contains(DEFAULT_SSID)) {
                                gl_WiFiReceiver.connect(sr.SSID, "", 0);
                                is_SSID = true;
                                break;
                            }
                        }
                    }catch(Exception e){}
                }
                mRetryCount++;
                if(mbCheckConnection)
                    mHandler.postDelayed(rConnectDevice, 500);
            }

        }
    };

    int heartBeatTime = 30000;
    private long start_time;
    private Thread mVideoThread = null;
    private int iFrameCount = 0;
    /**
     * Target milliseconds per frame. After each frame it is reduced by the time that frame took.
     */
    private long iFrameInteval = 40;
    private int iQueneSize = 0;

    /**
     * Milliseconds already spent beyond earlier targets, which later sleeps pay back.
     */
    private int countervail_time=0;
    /**
     * Creates the video thread only when none exists. Each loop picks a target interval from the
     * queue depth, may drop a frame, shows one frame and sleeps off the rest of the interval.
     */
    private void runVideoThread() {
        // This requires mUDPListerThread to be non-null when called.
        mUDPListerThread.setPriority(Thread.MAX_PRIORITY);
        if(mVideoThread == null){

            mVideoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                        now_time = System.currentTimeMillis();
                        // After StopListenThread clears the listener, the loop idles in 10 ms
                        // steps until isRunning is cleared.
                        if(mUDPListerThread == null){
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        iQueneSize = FrameQueue.size();
                        if (haveQueue) {
                            // With queueing on: a depth of 2 or less waits 40 ms, up to 16 waits
                            // 20 ms, and above 16 drops one frame and waits 40 ms.
                            if (iQueneSize <= 2) {
                                iFrameInteval = 40;
                            } else if (iQueneSize <=queueSize ) {
                                iFrameInteval = 20;
                            } else if (iQueneSize > queueSize) {
                                takeFrame();
                                iFrameInteval = 40;
                            }
                        }else{
                            // With queueing off the target is always 20 ms, and a frame is dropped
                            // whenever more than one is queued.
                            if (iQueneSize <= 1) {
                                iFrameInteval = 20;
                            } else{
                                takeFrame();
                                iFrameInteval = 20;
                            }

                        }
                        byte[] b1 = takeFrame();

                        iQueneSize = FrameQueue.size();
                        if(b1!=null)
                            show1(b1);

                        // For example, a 20 ms target with an 8 ms show leaves 12.
                        iFrameInteval = iFrameInteval-(System.currentTimeMillis()-now_time);

                        if( gl_bStartQueue ){
                            if(iFrameInteval >0){

                                try {

                                    // With 10 ms already owed and 15 ms left, it sleeps 5 and
                                    // clears the debt. With 15 owed and 12 left, it skips the
                                    // sleep and 3 remain owed.
                                    if((iFrameInteval-countervail_time)>0){ //若預定時間大於前次停留時間
                                        Thread.sleep(iFrameInteval-countervail_time);  //停留iFrameInterva扣除停留誤差時間l
                                        countervail_time=0; //將前次停留時間歸0
                                    }else{ //若預定時間小於前次停留時間
                                        countervail_time-=iFrameInteval;	  //將停留誤差時間扣除此次停留的時間
                                    }

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                // If the frame already ran past its target, the overrun is added
                                // to the debt.
                                countervail_time+=(int)Math.abs(iFrameInteval);
                            }
                        }
                    }
                }
            });
            mVideoThread.start();
        }
    }

    /**
     * Sends the frame to Unity's frame callback on the calling thread, which is the video thread
     * in this class.
     */
    public void show1(byte[] buffer){
        UnityPlayer.UnitySendMessage(gameObjectName, FrameUpdata, ConvertBytesToBase64(buffer));
    }

    /**
     * Base64.DEFAULT wraps its output with a line break every 76 characters.
     */
    private String ConvertBytesToBase64(byte[] buffer) {
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    /**
     * Completion is only logged.
     */
    private void refreshPic(String PictureFilePath){
        // The file's path is passed to the media scanner with both the AVI and JPEG types.
        MediaScannerConnection.scanFile(activity, new String[]{PictureFilePath},
                new String[] {"video/avi","image/jpg"}, new MediaScannerConnection.OnScanCompletedListener()
                {
                    @Override
                    public void onScanCompleted(String path, Uri uri)
                    {
                        Log.i("scanDev", "onScanCompleted : " + path);
                    }
                }
        );
    }
    /**
     * Text status goes to Unity's message callback. It is called from the Handler's thread, the UI
     * thread and Unity's caller.
     */
    private void sendMessage(String msg){
        UnityPlayer.UnitySendMessage(gameObjectName, Msg, msg);
    }

}
