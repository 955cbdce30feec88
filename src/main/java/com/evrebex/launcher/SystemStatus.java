/*
 * Reports storage, network and Bluetooth state to a launcher Handler as messages. The constructor
 * sends an initial snapshot of network, mounted paths and Bluetooth. As a BroadcastReceiver it
 * then turns media mount and removal broadcasts into USB or SD messages carrying the path. The
 * handler must accept messages before construction, since the snapshot is sent from the
 * constructor.
 */
package com.evrebex.launcher;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;

public class SystemStatus extends BroadcastReceiver {

    private ConnectivityManager mConnectivityManager;
    private Handler mHandler;
    /**
     * Both roots are read once from system properties when the class loads.
     */
    private static final String USB_ROOT_DIR = SystemProperties.get("ro.cvte.root.usb");
    private static final String EXTERNAL_SD_ROOT_DIR =  SystemProperties.get("ro.cvte.root.external_sd");

    public SystemStatus(CVTLauncher launcher, Handler handler) {
        mConnectivityManager = (ConnectivityManager)launcher.getSystemService(Context.CONNECTIVITY_SERVICE);
        mHandler = handler;
        updateNetworkStatus();
        scanPath();
        updateBluetoothStatus();
    }

    private void scanPath() {
        if ( Environment.getExternalStorageState(new File(EXTERNAL_SD_ROOT_DIR)).equals(Environment.MEDIA_MOUNTED))
        {
            Message msg = mHandler.obtainMessage(CVTLauncher.SD_IN, EXTERNAL_SD_ROOT_DIR);
            mHandler.sendMessage(msg);
        }
        // The USB root counts as present when it lists at least one entry; this USB_IN carries no
        // path, unlike the one sent from onReceive.
        File dir = new File(USB_ROOT_DIR);        
        File[] files = dir.listFiles();
        if (files != null && files.length > 0)       
        {
            Message msg = mHandler.obtainMessage(CVTLauncher.USB_IN);
            mHandler.sendMessage(msg);
        }
    }
    // 更新网络连接状态
    public void updateNetworkStatus() {
        try {
            NetworkInfo[] ni = mConnectivityManager.getAllNetworkInfo();
            // Entries are checked in order. The first whose type name contains "eth" sends one
            // ethernet message and ends the loop, while each "wifi" entry sends its message and
            // the loop goes on. For [WIFI, ETHERNET, WIFI] that gives a wifi message, then an
            // ethernet message, then stops.
            for (int i = 0; i < ni.length; i++) {
                if (ni[i].getTypeName().toLowerCase().contains("eth")) {
                    if (ni[i].isConnected()) {
                        mHandler.sendEmptyMessage(CVTLauncher.ETHENET_IN);
                    } else {
                        mHandler.sendEmptyMessage(CVTLauncher.ETHENET_OUT);
                    }
                    break;
                } else if (ni[i].getTypeName().toLowerCase().contains("wifi")) {
                    if (ni[i].isConnected()) {
                        mHandler.sendEmptyMessage(CVTLauncher.WIFI_1);
                    } else {
                        mHandler.sendEmptyMessage(CVTLauncher.WIFI_OUT);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null array from the manager, is logged and ends the scan with
            // no further messages.
            Log.e("SystemStatus", e.toString());
        }
    }
    // 更新蓝牙状态
    public void updateBluetoothStatus() {
        BluetoothAdapter bluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter();        
        // With no Bluetooth adapter nothing is sent, so neither BLUETOOTH_IN nor BLUETOOTH_OUT
        // arrives.
        if (bluetoothAdapter != null)
        {
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
            {
                mHandler.sendEmptyMessage(CVTLauncher.BLUETOOTH_IN);
            } 
            else 
            {
                mHandler.sendEmptyMessage(CVTLauncher.BLUETOOTH_OUT);
            }
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {

        String intent_action = intent.getAction();
        String diskPath = intent.getData().getPath();
        // Paths under /storage/external_storage are rewritten to the /mnt/sdcard/external_storage
        // prefix before any message carries them.
        diskPath = diskPath.replace("/storage/external_storage","/mnt/sdcard/external_storage");
        
        if (intent_action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // Only the last segment, with its leading slash, is checked.
            // "/storage/external_storage/usb1" becomes "/mnt/sdcard/external_storage/usb1", whose
            // segment "/usb1" matches usb, so USB_IN is sent with the full rewritten path.
            String storagePath = diskPath.substring(diskPath.lastIndexOf("/"));
            if (storagePath.contains("usb")){
                Message msg = mHandler.obtainMessage(CVTLauncher.USB_IN, diskPath);
                mHandler.sendMessage(msg);
            }  
            else if (storagePath.contains("sdcard"))
            {
                Message msg = mHandler.obtainMessage(CVTLauncher.SD_IN, diskPath);
                mHandler.sendMessage(msg);
            }
        } else if (intent_action.equals(Intent.ACTION_MEDIA_EJECT)
                || intent_action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                || intent_action.equals(Intent.ACTION_MEDIA_REMOVED)) {
            String storagePath = diskPath.substring(diskPath.lastIndexOf("/"));
            if (storagePath.contains("usb")) {
                // 仅当所有USB设备都已移除时才通知
                File dir = new File(USB_ROOT_DIR);   
                File[] files = dir.listFiles();
                // Removing one of several devices sends nothing, because the root still lists the
                // others; a null listing counts as empty.
                if (files == null || files.length == 0)       
                {
                    Message msg = mHandler.obtainMessage(CVTLauncher.USB_OUT, diskPath);
                    mHandler.sendMessage(msg);
                }
            }
            else if (storagePath.contains("sdcard"))
            {
                Message msg = mHandler.obtainMessage(CVTLauncher.SD_OUT, diskPath);
                mHandler.sendMessage(msg);
            }
        }
    }
}
