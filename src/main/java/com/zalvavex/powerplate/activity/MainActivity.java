/*
 * Main screen that shows four tab pages in a pager, keeps the screen awake, and runs a Bluetooth
 * LE scan loop that connects to a device named "HK_Fat_Reducer" through a bound BluetoothLeService
 * kept in GVariable. onCreate sets up the adapter, registers an app-level receiver, loads saved
 * tokens, builds the tabs, sends an update check, starts scanning, and schedules RefreshDataTask
 * every second when GVariable.bleTask is null. Scan results are handled on the UI thread: they
 * call connect on the service if it is bound, or bind it and connect in onServiceConnected.
 * Adapter-state and GATT broadcasts restart or stop the scan loop. onDestroy unregisters both
 * receivers, stops scanning, disconnects and unbinds the service, and cancels the timer task.
 */
package com.zalvavex.powerplate.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.fragment.HistoryFragment;
import com.zalvavex.powerplate.fragment.MainpageFragment;
import com.zalvavex.powerplate.fragment.MenuDiscoveryFragment;
import com.zalvavex.powerplate.fragment.MineFragment;
import com.zalvavex.powerplate.network.UpdateCilent;
import com.zalvavex.powerplate.receive.RefreshDataTask;
import com.zalvavex.powerplate.service.BluetoothLeService;
import com.zalvavex.powerplate.service.BluetoothLeService.LocalBinder;
import com.zalvavex.powerplate.service.DownloadService;
import com.zalvavex.powerplate.service.ScanBleDevice;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.CustomViewPager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 功能描述：主要activity
 */

public class MainActivity extends FragmentActivity {
    /**
     * initBlueTooth assigns this and checkBleState assigns it again; it stays null on devices
     * without Bluetooth, which is why later uses check for null or sit in try blocks.
     */
    private BluetoothAdapter mBluetoothAdapter;
    //扫码间隔
    private static final long SCAN_PERIOD = 10000;
    //数据轮询任务
    private TimerTask refreshData;
    //设置Handler
    private Handler mHandler;
    //是否在扫描蓝牙状态
    private boolean mScanning;
    /**
     * Tag passed to every LogUtil call in this class.
     */
    private String TAG = "MainActivity";
    public static final String ACTION_MAIN_HISTORY = "ACTION_MAIN_HISTORY";
    //主界面fragment容器
    private CustomViewPager main_container;
    /**
     * Holds the pages in pager order: main, history, discovery, mine. Index 1 is history and index
     * 2 is discovery, and both tab mappings below use this order.
     */
    private ArrayList<Fragment> fragmentList;
    //底部切换按钮组
    private RadioGroup main_tab_group;
    //4个fragment按钮
    private RadioButton mbm_main_btn;
    private RadioButton mbm_discover_btn;
    private RadioButton mbm_history_btn;
    private RadioButton mbm_mine_btn;
    /**
     * Badge view that BTBroadcastReceiver shows or hides from the "number" extra of
     * LOGINACTIVITY_UPDATE_POINT_ACTION.
     */
    private View main_point;
    //定义广播接收器
    private BTBroadcastReceiver mBTReceiver;
    private ScanBleDevice scanBle;

    /**
     * Counter for the double-press exit: 0 means the next back press shows a hint, and 1 means the
     * next back press exits. A delayed runnable sets it back to 0 after 3 seconds.
     */
    private int if_out;
    private RelativeLayout main_over;

    //fragment更新
    boolean[] fragmentsUpdateFlag = {false, false, false, false};
    Thread thread;
    private PowerManager powerManager = null;
    /**
     * Created in onCreate with FULL_WAKE_LOCK and acquired with no timeout; onResume swaps that
     * hold for a timed one.
     */
    private WakeLock wakeLock = null;
    /**
     * Set to false by the update check as soon as any HTTP response arrives, whether or not its
     * body parses.
     */
    private Boolean outTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, because the framework rejects
        // feature requests once content has been set.
        setContentView(R.layout.activity_main);

        //初始化蓝牙
        initBlueTooth();
        //初始化广播
        registerBTReceiver();

        // On a new instance the field is always null here. The untimed acquire holds the lock
        // until onResume releases it.
        if (wakeLock == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "PowerPlate_Lock");//保持屏幕常亮
            wakeLock.acquire();//立即获取wake lock
        }

        //获取存储的sp值
        GVariable.msgToken = PreferenceUtil.getString(this, "KEY_TOKEN", "");
        // Copies the saved tokens into global state for other components; a token that was never
        // saved becomes "".
        GVariable.msgTokenMain = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
        LogUtil.i(TAG, "result" + GVariable.msgToken);
        LogUtil.i(TAG, "result" + GVariable.msgTokenMain);
        mHandler = new Handler();

        //初始化界面
        getInitView();
        //检查更新
        checkUpdate(true);
        //开启针对手机的蓝牙状态检测
        checkBleState();
        //设置数据刷新定时任务
        if (GVariable.bleTask == null) {
            // The Timer's thread runs RefreshDataTask after 50 ms and then every 1000 ms.
            // refreshData is kept so onDestroy can cancel it, and it stays null when
            // GVariable.bleTask was already set.
            Timer sendTimer = new Timer();
            refreshData = new RefreshDataTask(this);
            sendTimer.schedule(refreshData, 50, 1000);
        }
        // Reports the app start to the Umeng push agent.
        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * 功能描述：初始化蓝牙
     */
    private void initBlueTooth() {
        // 使用此检查确定BLE是否支持您的设备
        // BLE不支持中
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // A missing BLE feature only shows a toast; setup continues, and later calls rely on
            // their own null checks.
            Toast.makeText(this, R.string.ble4_not_supported, Toast.LENGTH_SHORT).show();
        }
        // Any exception from getting the manager is swallowed, which leaves mBluetoothAdapter
        // null.
        try {
            // 通过getSystemService获取BluetoothAdapter 初始化蓝牙适配器
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // 检查设备是否支持蓝牙
            if (mBluetoothAdapter == null) {//mBluetoothAdapter==null 该设备不支持蓝牙
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the only code handled, and it restarts scanning whatever resultCode
        // is.
        if (requestCode == 1) {
            //开始扫描蓝牙设备
            scanBleDevice(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Wake locks count references by default, so the untimed hold from onCreate is released
        // first. The acquire(3000) then leaves one hold that expires 3 seconds after each resume.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock.acquire(3000);
        MobclickAgent.onResume(this);
        // The receiver is registered on every resume but unregistered only in onDestroy; the try
        // catches whatever the registration throws.
        try {
            //自定义广播在onResume()方法内注册，在onDestroy()方法内取消注册
            registerReceiver(mGattUpdateReceiver, gattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 功能描述：检测当前蓝牙是否可以使用
     */
    private void checkBleState() {
        //获取BluetoothManager
        BluetoothManager bManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        //获取蓝牙
        mBluetoothAdapter = bManager.getAdapter();
        // On a null adapter getState throws; the catch returns early, so devices without Bluetooth
        // never start scanning here.
        int state;
        try {
            state = mBluetoothAdapter.getState();
        } catch (Exception e1) {
            return;
        }
        // 如果蓝牙是关闭的，直接开启。
        if (state == BluetoothAdapter.STATE_OFF) {
            // enable() returns before the adapter is on. Scanning is posted below anyway, and the
            // later STATE_ON broadcast also starts a scan if none is running.
            mBluetoothAdapter.enable();
        }
        // 通过handler.post在主线程中开始扫描
        Handler handler = new Handler();
        // The Handler is created on the main thread during onCreate, so the runnable runs on the
        // main looper after onCreate returns.
        handler.post(new Runnable() {
            public void run() {
                // Checking mScanning keeps a second loop thread from starting; scanBleDevice
                // checks the same flag.
                if (!mScanning) {
                    //开始扫描蓝牙设备
                    scanBleDevice(true);
                }
            }
        });
    }

    //监听蓝牙连接广播交给了BluetoothLeService中
    private static IntentFilter gattUpdateIntentFilter() {
        // Adapter state changes are not in this filter; they reach BTBroadcastReceiver, which
        // registers for them.
        final IntentFilter intentFilter = new IntentFilter();
        // Each action string must match exactly the string the broadcast sender uses, or the
        // branch below never fires.
        intentFilter.addAction("com.zalvavex.bluetooth.le.ACTION_GATT_CONNECTED");//连接服务
        intentFilter.addAction("com.zalvavex.bluetooth.le.ACTION_GATT_DISCONNECTED");//断开服务
        intentFilter.addAction("com.zalvavex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");//找出所有服务
        intentFilter.addAction("com.zalvavex.bluetooth.le.ACTION_DATA_AVAILABLE");//接收数据
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        return intentFilter;
    }

    //定义广播接收器
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogUtil.i(TAG, "mGattUpdateReceiver", action);
            //如果广播接收到蓝牙状态的变化
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The default of -1 matches no adapter state, so an intent without the extra takes
                // neither branch.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    //从广播器中得到当前蓝牙状态为STATE_ON
                    LogUtil.i(TAG, "mGattUpdateReceiver", "STATE_ON");
                    //蓝牙连接置为空
                    GVariable.deviceAddress = null;
                    //执行扫描蓝牙设备
                    scanBleDevice(true);
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    //从广播器中得到当前蓝牙状态为STATE_OFF
                    LogUtil.i(TAG, "mGattUpdateReceiver", "STATE_OFF");
                    try {
                        scanBleDevice(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The connected and data-available branches only log; service discovery and data
            // handling happen outside this activity.
            if ("com.zalvavex.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                //连接服务
                LogUtil.i(TAG, "正在查找服务");
                //当连接到设备，查找服务
            } else if ("com.zalvavex.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                //断开连接服务
                LogUtil.i(TAG, "搜索设备中");
                // A rescan happens only while the adapter is enabled, but isConnection is cleared
                // after every disconnect broadcast.
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    //当断开连接重新搜索设备
                    try {
                        //置空连接的蓝牙
                        GVariable.deviceAddress = null;
                        //扫描蓝牙设备
                        scanBleDevice(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //蓝牙设备的连接状态置为false
                GVariable.isConnection = false;
            } else if ("com.zalvavex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                //已找出设备支持的服务，停止扫描
                scanBleDevice(false);
            } else if ("com.zalvavex.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                //接受数据
                LogUtil.i(TAG, "接受数据");
            }
        }
    };


    /**
     * 功能描述：蓝牙扫描结果回调
     */
    @SuppressLint("NewApi")
    private LeScanCallback mLeScanCallback = new LeScanCallback() {
        // The scan callback may arrive off the main thread, so the work is posted to the UI
        // thread, where GVariable is updated and bindService is called.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //获取当前设备的名称
                    String name = device.getName();
                    // Devices without a name give null here. "HK_Fat_Reducer".equals(null) is
                    // false, so unnamed devices are skipped without an exception.
                    LogUtil.i(TAG, "name=" + name);
                    //按设备名称匹配
                    if ("HK_Fat_Reducer".equals(name)) {
                        //有即连接
                        GVariable.deviceAddress = device.getAddress();
                        // Each matching advertisement during a scan calls connect again. Until
                        // onServiceConnected assigns the service, each match calls bindService
                        // again with the same connection.
                        if (GVariable.bluetoothLeService != null) {
                            //连接到设备
                            GVariable.bluetoothLeService.connect(GVariable.deviceAddress);
                        } else {
                            //绑定服务，绑定成功后在onServiceConnected中连接设备
                            Intent gattServiceIntent = new Intent(MainActivity.this, BluetoothLeService.class);
                            bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                        }
                    }
                }
            });
        }
    };

    /**
     * 功能描述：扫描设备之后的连接调用
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            try {
                // The binder must be BluetoothLeService.LocalBinder; a failed cast or any other
                // exception falls into the empty catch below.
                GVariable.bluetoothLeService = ((LocalBinder) service).getService();
                if (!GVariable.bluetoothLeService.initialize()) {
                    LogUtil.e(TAG, "Unable to initialize Bluetooth");
                } else {
                    //接下来是判断设备的连接
                    if (GVariable.bluetoothLeService != null && !TextUtils.isEmpty(GVariable.deviceAddress)) {
                        //扫描到设备
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    GVariable.bluetoothLeService.connect(GVariable.deviceAddress);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // Scanning restarts once initialize succeeds; this does nothing if a loop is
                    // already running, because scanBleDevice checks mScanning.
                    scanBleDevice(true);
                }
            } catch (Exception e) {
            }
        }

        //服务断开
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the global makes the next matching scan result bind the service again
            // instead of calling connect.
            GVariable.bluetoothLeService = null;
            LogUtil.i(TAG, "发现服务失败，重新寻找");
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The three calls share one try, so an exception from an earlier call skips the calls
        // after it.
        try {
            unregisterBTReceiver();
            unregisterReceiver(mGattUpdateReceiver);
            scanBleDevice(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (GVariable.bluetoothLeService != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GVariable.bluetoothLeService.disconnect();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Unbinding happens only when a service was assigned, and the global is cleared so the
            // scan callback and runnable treat it as unbound.
            if (GVariable.bluetoothLeService != null) {
                unbindService(mServiceConnection);
                GVariable.bluetoothLeService = null;
            }
            // refreshData is null when GVariable.bleTask was set at creation, because no task was
            // scheduled then.
            if (refreshData != null) {
                refreshData.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the tab views and builds the four pages, then wires the radio group to the pager
     * through MainTabOnChangListener.
     */
    private void getInitView() {
        main_container = (CustomViewPager) findViewById(R.id.main_container);
        main_tab_group = (RadioGroup) findViewById(R.id.main_tab_group);
        mbm_main_btn = (RadioButton) findViewById(R.id.mbm_main_btn);
        mbm_discover_btn = (RadioButton) findViewById(R.id.mbm_discover_btn);
        mbm_history_btn = (RadioButton) findViewById(R.id.mbm_history_btn);
        mbm_mine_btn = (RadioButton) findViewById(R.id.mbm_mine_btn);
        main_point = findViewById(R.id.main_point);

        fragmentList = new ArrayList<Fragment>();
        MainpageFragment f1 = new MainpageFragment();
        HistoryFragment f2 = new HistoryFragment();
        MenuDiscoveryFragment f3 = new MenuDiscoveryFragment();
        MineFragment f4 = new MineFragment();
        fragmentList.add(f1);
        fragmentList.add(f2);
        fragmentList.add(f3);
        fragmentList.add(f4);

        MainTabOnChangListener mainTabOnChangListener = new MainTabOnChangListener();
        main_tab_group.setOnCheckedChangeListener(mainTabOnChangListener);

        // An offscreen limit of 4 with four pages keeps every page alive; together with the empty
        // destroyItem, pages are not torn down when switching tabs.
        MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),
                fragmentList);
        //滑动到下一页（缓存）
        main_container.setOffscreenPageLimit(4);
        //设置adapter
        main_container.setAdapter(fragmentPagerAdapter);
        // Passing false jumps straight to page 0 without a scroll animation.
        main_container.setCurrentItem(0, false);
    }

    /**
     * 功能描述：主界面的Fragment切换
     *
     */
    private class MainTabOnChangListener implements OnCheckedChangeListener {
        /**
         * Maps each tab button id to its page index in fragmentList; an id not listed in the
         * switch leaves the page unchanged.
         */
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.mbm_main_btn:
                    main_container.setCurrentItem(0, false);
                    break;
                case R.id.mbm_history_btn:
                    main_container.setCurrentItem(1, false);
                    break;
                case R.id.mbm_discover_btn:
                    main_container.setCurrentItem(2, false);
                    break;
                case R.id.mbm_mine_btn:
                    main_container.setCurrentItem(3, false);
                    break;
            }
        }
    }

    /**
     * 功能描述：返回键编辑
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press shows the exit hint and sets if_out to 1 for 3 seconds. For
        // example, presses at 0 s and 2 s exit, while presses at 0 s and 4 s show the hint twice
        // because the counter went back to 0 at 3 s.
        boolean flag = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (if_out == 0)) {
            Toast.makeText(MainActivity.this, R.string.exitapp, Toast.LENGTH_SHORT).show();
            if_out++;

            // The Handler is created on the main thread, so the decrement runs there and never
            // races with onKeyDown.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if_out--;
                }
            }, 3000);

        } else if (keyCode == KeyEvent.KEYCODE_BACK && 1 == if_out) {
            finish();
            // System.exit(0) ends the whole process after finish(), so the other activities,
            // services and timers stop with it.
            System.exit(0);
        } else {
            // Keys other than back, and any back press when if_out is neither 0 nor 1, get the
            // default handling.
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * 功能描述：注册广播
     */
    private void registerBTReceiver() {
        // Registered on the application context rather than this activity; unregisterBTReceiver
        // unregisters through the application as well.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // GATT actions are part of this filter, but onReceive below has no branch for them;
        // disconnect handling lives in mGattUpdateReceiver.
        filter.addAction("com.zalvavex.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.zalvavex.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.zalvavex.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("LOGINACTIVITY_UPDATE_POINT_ACTION");
        filter.addAction("main_finish_action");
        mBTReceiver = new BTBroadcastReceiver();
        getApplicationContext().registerReceiver(mBTReceiver, filter);
    }

    /**
     * 功能描述：取消广播
     */
    private void unregisterBTReceiver() {
        // mBTReceiver is null only if registerBTReceiver never ran.
        if (mBTReceiver != null) {
            getApplication().unregisterReceiver(mBTReceiver);
        }
    }

    /**
     * 功能描述：定义蓝牙广播器
     */
    private class BTBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //蓝牙状态改变
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    //启动扫描蓝牙设备
                    scanBleDevice(true);
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    try {
                        //停止扫描蓝牙设备
                        scanBleDevice(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (action.equals("LOGINACTIVITY_UPDATE_POINT_ACTION")) {
                //获取广播信息
                int num = intent.getIntExtra("number", 0);
                // A missing extra defaults to 0 and hides the badge; any other value, negative
                // included, shows it.
                if ((num == 0)) {
                    main_point.setVisibility(View.GONE);
                } else {
                    main_point.setVisibility(View.VISIBLE);
                }
            } else if (action.equals("main_finish_action")) {
                LogUtil.i(TAG, "关闭");
                // Lets other screens close this activity by broadcasting main_finish_action.
                finish();
            }
        }
    }

    /**
     * 功能描述：扫描蓝牙设备
     */
    @SuppressLint("NewApi")
    private void scanBleDevice(final boolean enable) {
        //enable表示开始或停止扫描蓝牙设备
        if (enable && !mScanning) {
            //当前未在扫描时开始循环扫描
            mScanning = true;
            // Loop thread: each pass starts an LE scan, sleeps SCAN_PERIOD, then stops the scan,
            // and it repeats while mScanning is true. After scanBleDevice(false) the loop notices
            // the cleared flag only when the current 10 s sleep ends.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mScanning) {
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                        try {
                            //设置超时10000ms
                            Thread.sleep(SCAN_PERIOD);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            //停止扫描蓝牙设备
                            if (mBluetoothAdapter != null) {
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });
            // Both the loop thread and the stop thread run at maximum Java thread priority.
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else if (!enable) {
            // The flag is cleared first so the loop ends at its next check; the separate thread
            // stops the current scan at once instead of waiting out the sleep.
            mScanning = false;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * 功能描述：fragment适配器
     *
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept for the manual remove/add transaction in instantiateItem.
         */
        private FragmentManager fm;
        ArrayList<Fragment> list;

        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
            super(fm);
            this.fm = fm;
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        //切换fragment到哪个位置
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already in the manager for this position, or
            // adds the one from getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            String tag = fragment.getTag();

            // 根据设置的标记，更新指定位置的Fragment
            if (fragmentsUpdateFlag[position % fragmentsUpdateFlag.length]) {
                // When the flag for a position is set, the existing fragment is removed and the
                // list's instance is added under the same tag. The flag is then cleared, so each
                // set flag causes one replacement; for example, flag[2] true means list.get(2) is
                // re-added and flag[2] becomes false.
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fragment);
                fragment = list.get(position % list.size());
                ft.add(container.getId(), fragment, tag);
                ft.attach(fragment);
                ft.commit();
                fragmentsUpdateFlag[position % fragmentsUpdateFlag.length] = false;
            }
            return fragment;

        }

        // 不销毁fragment
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

    /**
     * Maps a selected page back to its tab button, in fragmentList order. Checking a button also
     * fires MainTabOnChangListener, which selects the same page.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    mbm_main_btn.setChecked(true);
                    break;
                case 1:
                    mbm_history_btn.setChecked(true);
                    break;
                case 2:
                    mbm_discover_btn.setChecked(true);
                    break;
                case 3:
                    mbm_mine_btn.setChecked(true);
                    break;
            }
        }
    }

    /**
     * 功能描述：获得当前软件版本号
     *
     */
    private int getVersion() {
        // Returns 0 when the package lookup fails.
        int versionCode = 0;
        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Posts device and app details to Urls.address without blocking; on a response it parses the
     * JSON on the worker thread and shows the update dialog on the UI thread only when needUpdate
     * is "Y".
     */
    private void checkUpdate(final boolean isCheckFlag) {
        String requestId = HKapplication.application.getAppId();
        // getDeviceId needs phone-state permission; a SecurityException lands in the outer catch,
        // and then no request is sent.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        try {
            this.getPackageManager().getPackageInfo(getPackageName(), 0);
            FormBody formBody = new FormBody.Builder().add("requestId", requestId)
                    .add("platDesc", android.os.Build.VERSION.RELEASE)
                    .add("deviceId", tm.getDeviceId())
                    .add("method", "start")
                    .add("deviceModel", android.os.Build.MODEL)
                    .add("platType", "A")
                    .add("platDesc", android.os.Build.VERSION.RELEASE)
                    .add("appVersion", String.valueOf(getVersion()))
                    .build();
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(Urls.address)
                    .post(formBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                // Network failures are ignored, so no dialog appears and outTime stays true.
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    outTime = false;
                    try {
                        // A body that is not valid JSON throws into the empty catch, which skips
                        // the dialog.
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                JSONObject result = response.optJSONObject("result");
                                if (result != null) {
                                    JSONObject versionCheck = result.optJSONObject("versionCheck");
                                    if (versionCheck != null) {
                                        // optString returns "" for a missing key, never null, so
                                        // the null checks below always pass, and a missing
                                        // needUpdate counts as not "Y".
                                        String needUpdate = versionCheck.optString("needUpdate");
                                        String allowSkip = versionCheck.optString("allowSkip");
                                        String verDesc = versionCheck.optString("verDesc");
                                        String httpurl = versionCheck.optString("downloadUrl");
                                        if (needUpdate != null) {
                                            if (needUpdate.equals("Y")) {
                                                Map<String, String> map = new HashMap<String, String>();
                                                if (allowSkip != null) {
                                                    // allowSkip "N" makes the update forced; any other
                                                    // value, including "", makes it recommended. For
                                                    // example, needUpdate "Y" with allowSkip "N" gives
                                                    // status force.
                                                    if (allowSkip.equals("N")) {
                                                        map.put("status", "force"); //force必须更新 recommend可选
                                                    } else {
                                                        map.put("status", "recommend"); //force必须更新 recommend可选
                                                    }
                                                } else {
                                                    map.put("status", "recommend"); //force必须更新 recommend可选
                                                }
                                                map.put("url", httpurl);
                                                map.put("info", verDesc);
                                                // Hands the status, download URL and description map
                                                // to UpdateCilent to show the dialog on this
                                                // activity.
                                                UpdateCilent.getUpdateClient().showDialog(MainActivity.this, map, true);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    private void download(String url) throws Exception {
        // On API 9 and above the URL goes to DownloadService as the "url" extra; below that it
        // opens in the system browser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("url", url);
            startService(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);//调用系统浏览器更新
        }
    }

    /**
     * 功能描述：更新蓝牙信号强度
     *
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing while no service is bound.
            if (GVariable.bluetoothLeService != null) {
                GVariable.bluetoothLeService.update_rssi();
            }
        }
    };

}
