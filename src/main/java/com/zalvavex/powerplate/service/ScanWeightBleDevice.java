/*
 * Scans for a Bluetooth LE scale whose advertised name contains Body-Scale and reports its
 * address. Scanning starts only if the adapter is already on when the object is built.
 * scanLeDevice(true) starts a scan plus a 5 s timeout, and the timeout restarts the scan while
 * nothing has been found. A match stops scanning, stores the address in GVariable.deviceAddress
 * and passes it to the SearchWeightListener. The static mScanning flag is shared by all instances
 * and gates the timeout.
 */
package com.zalvavex.powerplate.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.unit.LogUtil;

public class ScanWeightBleDevice {

    private static final long SCAN_PERIOD = 5000;

    protected static final String TAG = "ScanBleDevice";

    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice = null;

    private SearchWeightListener mSearchListener;

    /**
     * Set true when a round starts and false when a match is found or stopScan runs; the pending
     * timeout acts only while it is still true.
     */
    private static boolean mScanning = false; // 是否正在搜索

    public ScanWeightBleDevice(Context context, SearchWeightListener searchListener) {
        this.context = context;
        this.mSearchListener = searchListener;

        // 首先要判断蓝牙是不是已经打开，是的话就不需要这个步骤
        // 获取手机本地的蓝牙适配器
        final BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // 查看设备是否支持蓝牙
        if (mBluetoothAdapter == null) {
            // 设备不支持蓝牙
            Toast.makeText(context, R.string.error_bluetooth_not_supported,
                    Toast.LENGTH_SHORT).show();
        } else {// 设备支持蓝牙
            // 判断蓝牙打开
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                // If the adapter is not on, nothing is scheduled here and this instance never
                // starts a scan.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(true);
                    }
                });
            }
        }
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // 设置5秒后停止搜索，未找到设备则重新搜索
            Handler handler = new Handler();
            // Each round queues its own timeout. For example, with no match, at 5 s the scan
            // stops, mBluetoothDevice is still null, and a new 5 s round starts.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mScanning) {
                        try {
                            mScanning = false;
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            if (mBluetoothDevice == null) {
                                scanLeDevice(true);
                                LogUtil.i(TAG, "重新搜索");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, SCAN_PERIOD);
            mScanning = true;
            if (mSearchListener != null) {
                mSearchListener.setStatus(context.getString(R.string.searching_device));
            }
            // Cleared so the timeout judges only this round, and a device found in an earlier
            // round does not block the restart.
            mBluetoothDevice = null;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    //停止定时搜索
    public static void stopScan() {
        // Only clears the flag, so the pending timeout skips both its stop and its restart; the
        // adapter itself is not called here.
        mScanning = false;
    }

    // 回调接口
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            if (name != null) {
                LogUtil.v(TAG, "onLeScan", "name=" + name);
                LogUtil.v(TAG, "onLeScan", "device.getAddress()=" + device.getAddress());
                // 搜索到对应设备
                if (name.contains("Body-Scale")) {
                    // Stopping first sets mScanning false, so the pending timeout neither stops
                    // again nor restarts. Because this is a substring match, any name containing
                    // Body-Scale counts.
                    scanLeDevice(false);
                    mBluetoothDevice = device;
                    GVariable.deviceAddress = device.getAddress();
                    if (mSearchListener != null) {
                        mSearchListener.setAddress(device.getAddress());
                    }
                }
            }
        }
    };


    public interface SearchWeightListener {
        public void setAddress(String address);

        public void setStatus(String text);
    }

}
