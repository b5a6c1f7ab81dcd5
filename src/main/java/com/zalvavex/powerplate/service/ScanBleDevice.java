/*
 * Runs a repeating Bluetooth LE scan for a device whose advertised name is exactly HK_Fat_Reducer,
 * and reports that device's address. The constructor makes sure the adapter is on, then posts
 * message 1 to scanHandler. Each message 1 starts a scan on a worker thread and queues message 0
 * to stop it after 5 s and another message 1 after 6 s, so scans run in 5 s windows with 1 s gaps.
 * The static Scanning flag, shared by every instance, decides whether the next message 1 scans
 * again or ends the cycle. Matches go to GVariable.deviceAddress and to the SearchListener.
 */
package com.zalvavex.powerplate.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.unit.LogUtil;

/**
 * 扫描蓝牙设备
 */
public class ScanBleDevice {

    private static final long SCAN_PERIOD = 5000;

    protected static final String TAG = "ScanBleDevice";

    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice = null;

    private SearchListener mSearchListener;

    /**
     * Delay between the starts of two scan rounds. Because it is larger than SCAN_PERIOD, each
     * round is stopped before the next one starts: 6000 - 5000 leaves 1 s idle.
     */
    private int start_interval=6000;//搜索间隔

    /**
     * 是否继续定时扫描
     */
    public static boolean Scanning =true;

    @SuppressLint("NewApi")
    public static void stopScan(){
        // Only read when a queued message 1 runs, so the current round finishes first and the
        // cycle ends at the next message 1.
        Scanning=false;
    }

    @SuppressLint("NewApi")
    public static void startScan(){
        // Queues no message itself, so scanning resumes only if a message 1 is still pending, that
        // is, if this is called before the round that reads Scanning as false.
        Scanning=true;
    }

    @SuppressLint("NewApi")
    public ScanBleDevice(MainActivity context, SearchListener searchListener) {
        this.context = context;
        this.mSearchListener = searchListener;
        // 首先要判断蓝牙是不是已经打开，是的话就不需要这个步骤
        // 获取手机本地的蓝牙适配器
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // 查看设备是否支持蓝牙
        if (mBluetoothAdapter == null) {
            // 设备不支持蓝牙
            Toast.makeText(context, R.string.error_bluetooth_not_supported,
                    Toast.LENGTH_SHORT).show();
        } else {// 设备支持蓝牙
            // 判断蓝牙打开
            if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                // 打开蓝牙后需要延时一会再进行搜索
                mBluetoothAdapter.enable();
                // enable() only requests the switch and returns before the adapter is on, so the
                // first round waits 1.5 s instead of starting at once.
                scanHandler.sendEmptyMessageDelayed(1, 1500);
            } else {
                scanHandler.sendEmptyMessage(1);
            }
        }
    }

    public Handler scanHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:// 停止搜索
                    // Stopping runs on a new thread, and any exception from stopLeScan is dropped
                    // without logging.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            if (mBluetoothAdapter != null) {
                                try {
                                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                } catch (Exception e) {

                                }
                            }
                        }
                    }).start();
                    break;

                case 1:// 开始搜索
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Scanning is read when the round begins; when it is false no new
                            // message 1 is queued, and this is where the repeating cycle ends.
                            if(Scanning){
                            if (mBluetoothAdapter != null) {
                                try {
                                    // The result is only logged, and the stop and the next start
                                    // below are queued even when it is false; if startLeScan
                                    // throws, neither is queued and no further round runs.
                                    boolean startresult = mBluetoothAdapter.startLeScan(mLeScanCallback);
                                    LogUtil.v(TAG,"startresult="+startresult);

                                    // 设置5秒后停止搜索
                                    scanHandler.sendEmptyMessageDelayed(0, SCAN_PERIOD);
                                    // 设置6秒后重新开启搜索
                                    scanHandler.sendEmptyMessageDelayed(1, start_interval);

                                } catch (Exception e) {

                                }
                            }
                            }else{
                                //要停止了
                                scanHandler.sendEmptyMessageDelayed(0, SCAN_PERIOD);
                            }
                        }
                    }).start();

                    break;
            }
        }

    };

    // 回调接口
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // getName() can be null for devices that advertise no name, and those results are
            // skipped.
            String name = device.getName();
            if (name != null) {
                LogUtil.v(TAG, "onLeScan", "name=" + name);
                // 搜索到对应设备
                if (name.equals("HK_Fat_Reducer")) {
                    mBluetoothDevice = device;
                    GVariable.deviceAddress = device.getAddress();

                    if (mSearchListener != null) {
                        LogUtil.i(TAG,"获取到地址，返回进行连接");
                        mSearchListener.setAddress(device.getAddress());
                    }
                }
            }
        }
    };


    public interface SearchListener {
        public void setAddress(String address);

        public void setStatus(Boolean status);
    }

}
