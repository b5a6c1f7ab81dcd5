/*
 * Bound service that owns at most one GATT connection to the vibration plate and turns its
 * callbacks into broadcasts. A client binds, calls initialize(), then connect(address).
 * ACTION_GATT_CONNECTED follows, then service discovery enables the notify characteristic and
 * caches the write one, and ACTION_GATT_SERVICES_DISCOVERED tells clients that WriteValue can now
 * send frames. Notified frames arrive as ACTION_DATA_AVAILABLE with the raw bytes in EXTRA_DATA.
 * Any disconnect or GATT error closes the connection and clears cached state, so the next connect
 * builds a fresh one; unbinding closes it as well.
 */
package com.zalvavex.powerplate.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zalvavex.powerplate.unit.LogUtil;

import java.util.UUID;

/**
 * 功能描述：与振动板(HK_Fat_Reducer)的蓝牙GATT连接，收发11字节的数据帧
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /**
     * These actions go out through plain sendBroadcast, with no permission or target package set
     * on them.
     */
    public static final String ACTION_GATT_CONNECTED = "com.zalvavex.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.zalvavex.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.zalvavex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.zalvavex.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.zalvavex.bluetooth.le.EXTRA_DATA";

    //振动板的串口透传服务：FFF2写入命令帧，FFF1通知设备状态帧
    public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, written to turn on
     * notifications for FFF1.
     */
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Remembered so that a repeated connect to the same address returns at once while a GATT
     * object exists.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Set only after service discovery finds FFF2, and cleared by close(); WriteValue does nothing
     * while it is null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * Local binder: clients in the same process call getService() for direct method access.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //解绑时释放GATT资源
        close();
        return super.onUnbind(intent);
    }

    //连接状态变化、发现服务、收到数据的回调
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful change to connected starts discovery; the logged boolean says
            // whether the discovery request was accepted.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                LogUtil.i(TAG, "已连接，开始查找服务:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                LogUtil.i(TAG, "断开连接 status=" + status);
                //关闭本次连接，下次connect时重新建立
                close();
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_SERVICE);
            // On failure only a log line is written and no broadcast follows, so clients waiting
            // for SERVICES_DISCOVERED receive nothing.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                LogUtil.e(TAG, "未找到振动板服务 status=" + status);
                return;
            }
            // May be null if the service lacks FFF2, in which case WriteValue stays a no-op.
            mWriteCharacteristic = service.getCharacteristic(UUID_WRITE);
            //打开通知：本地开启并写CCC描述符
            BluetoothGattCharacteristic notify = service.getCharacteristic(UUID_NOTIFY);
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID_CLIENT_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // writeDescriptor only queues the request; the broadcast below goes out without
                // waiting for it to finish.
                gatt.writeDescriptor(descriptor);
            }
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic.getValue());
        }

        //API 33起系统直接传入数据
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcastData(value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // RSSI is only logged; no broadcast carries it to clients.
            LogUtil.i(TAG, "rssi=" + rssi + ",status=" + status);
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastData(byte[] data) {
        // The bytes are passed through unchanged and unchecked; reading the 11-byte frame is left
        // to receivers.
        sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, data));
    }

    /**
     * 功能描述：初始化蓝牙适配器
     */
    public boolean initialize() {
        // Looks up the adapter once and keeps it. Returns false when the system has no Bluetooth
        // manager or adapter, and connect refuses to run until this succeeds.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /**
     * 功能描述：连接指定地址的设备，结果通过广播返回
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            LogUtil.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        //扫描中会反复发现同一设备，已连接或正在连接(断开时GATT已释放)时不再重复连接
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return true;
        }
        // Releases any previous GATT first, so only one connection exists at a time.
        close();
        mBluetoothDeviceAddress = address;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // With autoConnect false this makes a direct attempt. Returning true only means the
        // attempt started; the outcome arrives by broadcast.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    /**
     * 功能描述：断开连接，结果在onConnectionStateChange中回调
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Keeps the GATT object; close() runs when the disconnected state arrives in the
            // callback.
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * 功能描述：释放GATT连接
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Cleared even when there is no GATT, so no stale characteristic survives into the next
        // connection.
        mWriteCharacteristic = null;
    }

    /**
     * 功能描述：向振动板写入命令帧
     */
    public void WriteValue(byte[] value) {
        // Copied into locals because close() may null the fields from the GATT callback thread
        // between the check and the write.
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
        //服务未发现前没有可写的特征值
        if (gatt == null || characteristic == null) {
            return;
        }
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * 功能描述：读取信号强度，结果在onReadRemoteRssi中回调
     */
    public void update_rssi() {
        if (mBluetoothGatt != null) {
            // The result arrives in onReadRemoteRssi.
            mBluetoothGatt.readRemoteRssi();
        }
    }
}
