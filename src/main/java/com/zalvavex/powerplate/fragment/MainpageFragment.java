/*
 * Runs the main workout screen of a Bluetooth LE device controller and keeps an 11-byte command
 * frame in sync with the user's choices. Buttons, seekbars, the 21-program grid and the music
 * controls write into fields of that frame. A repeating timer task stamps a checksum into the last
 * byte and sends the frame through the shared Bluetooth service every 200 ms while connected. Two
 * broadcast receivers feed changes back in: connection and checked device frames from the
 * Bluetooth layer, and countdown, calorie and program-step ticks from RefreshDataTask. A finished
 * session of at least one minute with calories above zero is posted to the server, and the
 * family-member list is fetched for the avatar switcher.
 */
package com.zalvavex.powerplate.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.AnalysisMotionActivity;
import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.adapter.HomeUserAdapter;
import com.zalvavex.powerplate.bean.HomeViewPagerBean;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.HomeDialog;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.dialog.TipDialog;
import com.zalvavex.powerplate.receive.RefreshDataTask;
import com.zalvavex.powerplate.service.ScanBleDevice;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.CustomView;
import com.zalvavex.powerplate.view.HomeDialogView;
import com.zalvavex.powerplate.view.HorizontalListView;
import com.zalvavex.powerplate.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Function:主页Fragment
 */

@SuppressLint("ResourceAsColor")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MainpageFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener, TextWatcher, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    private String TAG = "MainpageFragment";
    private View view;
    private ImageButton reduce_time_btn, add_time_btn, reduce_speed_btn, add_speed_btn;
    /**
     * Selected tab: 0 means manual (speed from the seekbar) and 1 means auto (speed driven by the
     * program tables). changeViewColor and the start path branch on it.
     */
    private int mode = 0;
    private int runMode = 0;//本次运动的模式，停止时上传用
    private ImageView void_reduce, void_suspend, void_add, connectingimage;
    private TextView main_buttom_end, quick_start_btn, heat_lab, connecteext;
    private ImageView main_music;
    private ProgressBar connecting;
    private View music_two,analysis_icon_btn, music_four;
    /**
     * 时间和功率
     */
    private TextView time_lab, speed_lab;
    private HomeDialogView speed_dialog;
    private CustomView maintop_time, maintop_speed;
    private SeekBar time_seekbar, speed_seekbar;
    private RelativeLayout  main_music_re, speed_layout;
    private RadioButton manual_mode_radiobtn, auto_mode_radiobtn;
    private HorizontalListView speed_gridview;
    /**
     * 蓝牙数据
     */
    private int lenght = 11;
    /**
     * Outgoing command frame, shared by the UI thread and the timer thread. Byte 2 is the run
     * flag, 3 is minutes, 4 is speed, 5 is the mode or program, 6 to 9 carry music and standby
     * commands, and 10 is the checksum.
     */
    byte[] value = new byte[lenght];
    /**
     * Upper bound of the time seekbar in seconds: 45 * 20 = 900, so the longest session is 15
     * minutes.
     */
    private int maxTime = 45 * 20;
    private RelativeLayout gridView_layout;
    /**
     * Set by onLongClick so that the click which follows the finger lifting ends the auto-repeat
     * instead of adding one more step.
     */
    private boolean haveLongClick = false;
    /**
     * Standby toggle. While it is true, quick start is refused, and byte 9 of the frame holds 1.
     */
    private Boolean standby = false;
    private GridAdapter gridAdapter;
    private MyHandler myHandler;
    private TipDialog tipDialog;
    TipDialog minTimeDialog;
    private Resources resources;
    /**
     * Reused buffer for getLocationOnScreen. Index 0 is the tapped grid item's screen x, used to
     * place the program marker and its popup.
     */
    private int[] Pos = {-1, -1};
    /**
     * Popup text for each program, indexed by grid position 0 to 20, so the string array must hold
     * at least 21 entries.
     */
    private String[] pDetails;
    private View speed_view, head_view_btn;

    private RoundImageView head_view;
    private HomeUserAdapter homeUserAdapter;
    private RelativeLayout main_over;
    private ImageView home_mark;
    private boolean outTime, outTimeMember;
    /**
     * Speed tables for programs P1 to P21, ten steps each, in seekbar units (0 to 99). getArray
     * picks one by frame byte 5, and ACTION_CHANGE_SPEED steps through it with number % 10.
     */
    private int [] p1 ={3,3,3,3,3,3,3,3,3,3};
    private int [] p2 ={5,5,10,10,15,15,20,20,25,25};
    private int [] p3 ={5,5,10,10,20,20,25,25,30,30};
    private int [] p4 ={30,30,30,30,30,30,30,30,30,30};
    private int [] p5 ={50,50,50,50,50,50,50,50,50,50};
    private int [] p6 ={15,15,35,35,20,20,40,40,25,25};
    private int [] p7 ={5,25,45,70,90,70,40,30,15,5};
    private int [] p8 ={3,3,5,5,5,10,10,10,5,3};
    private int [] p9 ={15,15,15,25,25,35,35,35,15,15};
    private int [] p10 ={5,5,15,15,10,10,20,20,15,15};
    private int [] p11 ={30,30,30,30,30,50,50,50,20,20};
    private int [] p12 ={15,15,30,30,45,45,60,60,75,7};
    private int [] p13 ={25,25,25,25,25,25,25,25,25,25};
    private int [] p14 ={30,30,30,30,30,75,75,75,75,75};
    private int [] p15 ={40,40,40,40,40,40,40,40,40,40};
    private int [] p16 ={55,55,55,55,55,55,55,55,55,55};
    private int [] p17 ={70,70,70,70,70,70,70,70,70,70};
    private int [] p18 ={70,70,90,90,90,90,90,80,80,80};
    private int [] p19 ={20,20,20,50,50,30,30,30,60,60};
    private int [] p20 ={50,50,20,20,60,60,30,30,80,80};
    private int [] p21 ={10,10,30,30,30,50,50,90,90,90};
    /**
     * Members returned by the "index" request. The list backs HomeUserAdapter, so it is cleared
     * and refilled in place rather than replaced.
     */
    private ArrayList<HomeViewPagerBean> memberList = new ArrayList<>();

    /**
     * Tracks whether music play was last requested, so the music_three button alternates frame
     * byte 7 between 1 and 0 and swaps its icon.
     */
    private boolean isPlay = false;
    private boolean isPuse = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the screen, seeds the frame header and default values, registers both receivers,
        // then starts the member and guestbook requests. The receivers are unregistered in
        // onDestroy.
        view = inflater.inflate(R.layout.fragment_menu_main, container, false);
        resources = getResources();
        getInitView(view);
        ListView main_listiew = (ListView) view.findViewById(R.id.main_listieimage);
        homeUserAdapter = new HomeUserAdapter(getActivity(), memberList);
        main_listiew.setAdapter(homeUserAdapter);
        main_listiew.setOnItemClickListener(this);
        speed_view = view.findViewById(R.id.speed_view);
        head_view = (RoundImageView) view.findViewById(R.id.head_view);
        head_view_btn = view.findViewById(R.id.head_view_btn);
        head_view_btn.setOnClickListener(this);
        home_mark = (ImageView) view.findViewById(R.id.home_mark);
        speed_dialog = (HomeDialogView) view.findViewById(R.id.speed_dialog);
        /**
         *左上角运动分析按钮
         */
        analysis_icon_btn = view.findViewById(R.id.analysis_icon_btn);
        analysis_icon_btn.setOnClickListener(this);
        speed_dialog.setOnClickListener(this);
        main_over = (RelativeLayout) view.findViewById(R.id.main_over);
        View main_view = view.findViewById(R.id.main_view);
        main_view.setOnClickListener(this);
        home_mark.setOnClickListener(this);
        // Loaded once here and read by the program-grid click listener for the popup text.
        pDetails = getResources().getStringArray(R.array.value);

        // Zeroes the whole frame before the fixed header and defaults are written. Bytes 6 to 10
        // then start at 0.
        for (int i = 0; i < lenght; i++) {
            value[i] = 0;
        }

        // Same header and defaults that the disconnect branch of mGattUpdateReceiver writes back.
        // Byte 3 = 10 minutes matches the 600-second default on the time seekbar.
        value[0] = (byte) 0x5A;
        value[1] = (byte) 0x90;
        value[2] = (byte) 0x00;
        value[3] = (byte) 0x0A;//模式时间
        value[4] = (byte) 0x00; //速度
        value[5] = (byte) 0x80; //0x80 为手动模式，1-21 为自动模式
        // Must exist before any device error arrives, because showError posts its show and hide
        // messages through it.
        myHandler = new MyHandler();
        // Bluetooth state and data broadcasts. Each is handled in mGattUpdateReceiver.
        registerAppReceiver(mGattUpdateReceiver, gattUpdateIntentFilter());//注册广播

        // Countdown and program-step broadcasts from RefreshDataTask, handled in mdateReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RefreshDataTask.ACTION_BASE_DATA);
        intentFilter.addAction(RefreshDataTask.ACTION_CHANGE_SPEED);
        registerAppReceiver(mdateReceiver, intentFilter);
        // Both requests run again from setUserVisibleHint whenever the page becomes visible.
        getMemberData();//获取成员数据
        checkFeedbook();
        return view;

    }

    /**
     * Registers a receiver on the hosting activity. From TIRAMISU on it uses the overload that
     * takes an export flag and marks the receiver as not exported, so only this app's broadcasts
     * reach it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent page tracking: start here, matched by onPageEnd in onPause.
        MobclickAgent.onPageStart("MainpageFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainpageFragment");
    }

    /**
     * Finds every control, wires this fragment as the listener for all of them, sets seekbar
     * ranges and initial values, and starts the shared send timer if no other instance has started
     * it.
     */
    private void getInitView(View view) {
        reduce_time_btn = (ImageButton) view.findViewById(R.id.reduce_time_btn);
        add_time_btn = (ImageButton) view.findViewById(R.id.add_time_btn);
        reduce_speed_btn = (ImageButton) view.findViewById(R.id.reduce_speed_btn);
        add_speed_btn = (ImageButton) view.findViewById(R.id.add_speed_btn);
        connectingimage = (ImageView) view.findViewById(R.id.connectingimage);
        speed_lab = (TextView) view.findViewById(R.id.speed_lab);
        connecteext = (TextView) view.findViewById(R.id.connecteext);
        heat_lab = (TextView) view.findViewById(R.id.heat_lab);
        void_reduce = (ImageView) view.findViewById(R.id.void_reduce);
        void_suspend = (ImageView) view.findViewById(R.id.void_suspend);
        void_add = (ImageView) view.findViewById(R.id.void_add);
        /**
         * 音乐按钮
         */
        View void_preview = view.findViewById(R.id.void_preview);
        View music_nextview = view.findViewById(R.id.music_nextview);
        music_two = view.findViewById(R.id.music_two);
        View music_three = view.findViewById(R.id.music_three);
        music_four = view.findViewById(R.id.music_four);
        /**
         * 底部色块
         */
        main_music_re = (RelativeLayout) view.findViewById(R.id.main_music_re);
        main_buttom_end = (TextView) view.findViewById(R.id.main_buttom_end);
        main_music = (ImageView) view.findViewById(R.id.main_music);
        RadioGroup main_tab_group = (RadioGroup) view.findViewById(R.id.main_tab_group);
        manual_mode_radiobtn = (RadioButton) view.findViewById(R.id.manual_mode_radiobtn);
        auto_mode_radiobtn = (RadioButton) view.findViewById(R.id.auto_mode_radiobtn);
        gridView_layout = (RelativeLayout) view.findViewById(R.id.gridView_layout);
        // 控件设置监听
        main_buttom_end.setOnClickListener(this);
        void_preview.setOnClickListener(this);
        music_nextview.setOnClickListener(this);
        main_tab_group.setOnCheckedChangeListener(this);
        music_two.setOnClickListener(this);
        music_three.setOnClickListener(this);
        music_four.setOnClickListener(this);
        reduce_time_btn.setOnClickListener(this);
        add_time_btn.setOnClickListener(this);
        reduce_speed_btn.setOnClickListener(this);
        add_speed_btn.setOnClickListener(this);

        reduce_time_btn.setOnLongClickListener(this);
        add_time_btn.setOnLongClickListener(this);
        reduce_speed_btn.setOnLongClickListener(this);
        add_speed_btn.setOnLongClickListener(this);
        main_music.setOnClickListener(this);


        time_lab = (TextView) view.findViewById(R.id.time_lab);
        speed_lab = (TextView) view.findViewById(R.id.speed_lab);
        maintop_time = (CustomView) view.findViewById(R.id.maintop_time);
        maintop_speed = (CustomView) view.findViewById(R.id.maintop_speed);
        time_seekbar = (SeekBar) view.findViewById(R.id.time_seekbar);
        speed_seekbar = (SeekBar) view.findViewById(R.id.speed_seekbar);
        speed_layout = (RelativeLayout) view.findViewById(R.id.speed_layout);
        speed_gridview = (HorizontalListView) view.findViewById(R.id.speed_gridview);
        connecting =  (ProgressBar) view.findViewById(R.id.connecting);

        // The time seekbar counts seconds, from 0 to 900. The 60-second minimum is enforced by the
        // buttons and onStopTrackingTouch, not by the bar itself.
        time_seekbar.setMax(maxTime);
        time_seekbar.setOnSeekBarChangeListener(this);
        // Speed range is 0 to 99, and the progress is copied directly into frame byte 4 by
        // onProgressChanged.
        speed_seekbar.setMax(99);
        speed_seekbar.setOnSeekBarChangeListener(this);
        gridAdapter = new GridAdapter();
        speed_gridview.setAdapter(gridAdapter);
        speed_gridview.setOnItemClickListener(speedgridItemListener);
        quick_start_btn = (TextView) view.findViewById(R.id.quick_start_btn);
        quick_start_btn.setOnClickListener(this);
        // oldBool also starts false, so this call changes nothing. The status label keeps its
        // layout text until the first connect broadcast.
        setConnectState(false);
        speed_seekbar.setProgress(0);
        // Any change to the time label, including countdown ticks from mdateReceiver, is pushed
        // back into the time seekbar by afterTextChanged.
        time_lab.addTextChangedListener(this);
        setSpeedView(false);
        // 10 * 60 = 600 seconds, the 10-minute default. It fires onProgressChanged, which fills
        // time_lab and RefreshDataTask.mCountSecond.
        time_seekbar.setProgress(10 * 60);
        // The timer lives in GVariable, so only one send loop runs. It starts 10 ms after
        // scheduling and repeats every 200 ms, and onDestroy cancels and clears it so that the
        // next instance starts its own.
        if (GVariable.refreshBle == null) {//标签是否为第一次进入
            GVariable.refreshBle = new Timer();
            GVariable.bleTask = new RefreshBleTask();
            GVariable.refreshBle.schedule(GVariable.bleTask, 10, 200);
        }
        // Scrolling the program strip hides the popup and marker, because they were placed at a
        // fixed screen x that no longer matches the item.
        speed_gridview.initView(new HorizontalListView.ScrollCallback() {
            @Override
            public void onListen() {
                if (speed_dialog.getVisibility() == View.VISIBLE) {
                    speed_dialog.setVisibility(View.INVISIBLE);
                    speed_view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * 主动刷新发送蓝牙数据
     */
    class RefreshBleTask extends TimerTask {

        @Override
        public void run() {
            // Nothing is sent while disconnected, so frame edits made offline only go out after
            // the next connect.
            if (GVariable.isConnection) {
                // The checksum is the byte-wrapped sum of bytes 0 to 9. For the default frame: 90
                // + (-112) + 0 + 10 + 0 + (-128) = -140, which wraps to 116 (0x74).
                value[10] = 0;
                for (int j = 0; j < lenght - 1; j++) {
                    value[10] += value[j];
                }
                if (GVariable.bluetoothLeService != null) {
                    GVariable.bluetoothLeService.WriteValue(value);
                }
                // Bytes 8 and 6 are one-shot music commands: after one send they are cleared so
                // the device does not repeat them every 200 ms. Byte 7 (play state) and byte 9
                // (standby) stay set.
                value[8] = 0;
                value[6] =0;
            }
        }
    }

    /**
     * Unregisters both receivers and stops the shared send timer. The timer fields are nulled so
     * that getInitView in a new instance creates a fresh timer bound to that instance's frame.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mGattUpdateReceiver);
            getActivity().unregisterReceiver(mdateReceiver);
        }
        if (GVariable.refreshBle != null) {//主页销毁时停止它的发送定时器，下一个主页和MainActivity重新创建
            GVariable.refreshBle.cancel();
        }
        GVariable.refreshBle = null;
        GVariable.bleTask = null;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // 当按钮选中的颜色；
        Drawable drawable = getResources().getDrawable(R.mipmap.main_doint);
        // Bounds must be set because setCompoundDrawables, unlike its intrinsic-bounds variant,
        // draws nothing without them. The dot marks the selected tab.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        switch (checkedId) {
            case R.id.manual_mode_radiobtn:
                manual_mode_radiobtn.setTextColor(resources.getColor(R.color.end_font_color));
                auto_mode_radiobtn.setTextColor(resources.getColor(R.color.end_font_color_gary));
                // Manual mode puts 0x80 in byte 5, resets time to 600 s and speed to 0, and shows
                // the speed controls instead of the program grid.
                mode = 0;
                value[5] = (byte) 0x80; //手动模式
                time_seekbar.setProgress(10 * 60);
                speed_seekbar.setProgress(0);
                speed_lab.setText(String.valueOf(0));
                speed_layout.setVisibility(View.VISIBLE);
                gridView_layout.setVisibility(View.GONE);
                home_mark.setVisibility(View.GONE);
                manual_mode_radiobtn.setCompoundDrawables(null, null, null, drawable);
                auto_mode_radiobtn.setCompoundDrawables(null, null, null, null);
                break;
            case R.id.auto_mode_radiobtn:
                LogUtil.i(TAG, "modemode" + mode);
                manual_mode_radiobtn.setTextColor(resources.getColor(R.color.end_font_color_gary));
                auto_mode_radiobtn.setTextColor(resources.getColor(R.color.end_font_color));
                mode = 1;
                // Auto mode starts on program P1 (byte 5 = 1), and the grid highlight is moved to
                // position 0 to match.
                value[5] = (byte) 0x01;
                time_seekbar.setProgress(10 * 60);
                speed_layout.setVisibility(View.GONE);
                gridView_layout.setVisibility(View.VISIBLE);
                home_mark.setVisibility(View.VISIBLE);
                gridAdapter.setSeclection(0);
                gridAdapter.notifyDataSetChanged();
                auto_mode_radiobtn.setCompoundDrawables(null, null, null, drawable);
                manual_mode_radiobtn.setCompoundDrawables(null, null, null, null);
                break;
        }
    }

    /**
     * Single dispatcher for every button on the screen. Each branch only edits frame bytes and UI
     * state, and the timer task carries frame changes to the device.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_buttom_end:
                LogUtil.i(TAG, "end_btn");
                // Connection is judged by the status label text that setConnectState writes, not
                // by GVariable.isConnection.
                if (connecteext.getText().toString().contains(getString(R.string.unconnect))) {
                    Toast.makeText(getActivity(),R.string.pleaseconnection,Toast.LENGTH_SHORT).show();
                }
                else {
                    if (GVariable.isGoing) {
                        Toast.makeText(getActivity(), R.string.pleasestop, Toast.LENGTH_SHORT).show();
                    }else{
                        // Toggles standby: entering standby sets byte 9 to 1 and switches to the
                        // highlighted button look, and leaving it clears byte 9.
                        if (standby) {
                            value[9] = 0;
                            main_buttom_end.setBackgroundResource(R.mipmap.main_end_btn_click_bg_sel);
                            main_buttom_end.setTextColor(resources.getColor(R.color.end_font_color));
                        } else {
                            value[9] = 1;
                            main_buttom_end.setBackgroundResource(R.mipmap.main_end_btn_bg);
                            main_buttom_end.setTextColor(resources.getColor(R.color.white));
                        }

                        standby = !standby;
                        quick_start_btn.setText(getString(R.string.quick_start));
                        setButtonClickable(true);
                    }
                }
                break;

            case R.id.quick_start_btn:
                LogUtil.i(TAG, "quick_start_btn");
                if (connecteext.getText().toString().contains(getString(R.string.unconnect))) {//蓝牙未连接
                    Toast.makeText(getActivity(),R.string.pleaseconnection,Toast.LENGTH_SHORT).show();
                } else {
                    // Start and stop share this button. Both require a connection, and start is
                    // also refused in standby or when the timer reads 00:00.
                    if (standby) {//在待机状态
                        Toast.makeText(getActivity(),R.string.pleasestandby,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The check only matters when not running, so a running session at 00:00 can
                    // still be stopped here.
                    if (!GVariable.isGoing && time_lab.getText().toString().contains("00:00") && getActivity() != null) {//未开始运动并且运动时间为0
                        Toast.makeText(getActivity(),R.string.timeadd,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Leaves standby on the device side whenever a start or stop goes through.
                    value[9] = 0;
                    // Stop path: restores the idle UI, zeroes the run flag and speed, resets time
                    // to 600 s and byte 3 to 10 minutes, returns to the manual tab and uploads the
                    // session if it qualifies.
                    if (GVariable.isGoing) {//如果在运动过程中，按下结束则为停止运动
                        gridAdapter.setColor(false);
                        gridAdapter.notifyDataSetChanged();
                        speed_gridview.setOnItemClickListener(speedgridItemListener);
                        main_buttom_end.setVisibility(View.VISIBLE);
                        quick_start_btn.setText(getString(R.string.quick_start));
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(500);
                        scaleAnimation.setFillAfter(true);
                        quick_start_btn.setAnimation(scaleAnimation);
                        GVariable.isGoing = false;
                        value[2] = (byte) 0x00;
                        value[4] = (byte) 0x00;
                        speed_lab.setText("0");
                        speed_seekbar.setProgress(0);
                        time_seekbar.setProgress(10 * 60);
                        value[3] = 10;//停止运动时恢复默认的10分钟
                        setButtonClickable(true);
                        changeViewColor(false);
                        // Simulates a tap on the manual tab, so onCheckedChanged also resets byte
                        // 5 to 0x80 when auto was selected.
                        manual_mode_radiobtn.performClick();
                        setSpeedView(false);
                        LogUtil.i(TAG,"calorie="+heat_lab.getText()+",time="+RefreshDataTask.mSumSecond/60+",province="+GVariable.cirty+",模式="+speed_lab.getText().toString());
                        String calorie = heat_lab.getText().toString();
                        try {
                            // Qualifies when mSumSecond / 60 >= 1 (at least 60 s elapsed) and the
                            // calorie label parses to a positive number. A non-numeric label
                            // throws and skips the upload.
                            if (RefreshDataTask.mSumSecond/60>=1&& Integer.parseInt(calorie) >0){//时间大于1分钟,消耗卡路里大于0的数据上传
                                LogUtil.i(TAG, "上传记录");
                                updateData();
                            }
                        }catch (Exception e){
                    }
                    } else {
                        // Manual sessions start at speed 1, because the speed seekbar refuses 0
                        // while running.
                        if (mode == 0) {
                            speed_lab.setText("1");
                            speed_seekbar.setProgress(1);
                            value[4] = 1;
                        }

                        speed_gridview.setFocusableInTouchMode(false);
                        gridAdapter.setColor(true);
                        gridAdapter.notifyDataSetChanged();
                        speed_gridview.setOnItemClickListener(null);
                        main_buttom_end.setVisibility(View.GONE);
                        LogUtil.i(TAG, "start:" + RefreshDataTask.formateToInt(time_lab.getText().toString()));
                        // Seeds RefreshDataTask's countdown from the label. For example "10:00"
                        // gives 600 seconds, and the elapsed counter restarts at 0.
                        RefreshDataTask.mStateCountSecond = RefreshDataTask.mCountSecond =  RefreshDataTask.formateToInt(time_lab.getText().toString());
                        RefreshDataTask.mSumSecond = 0;//新的一次运动从0秒开始
                        // Mode is saved at start so that the upload after stop reports the mode
                        // that ran, even though the stop path switches the tab back to manual
                        // first.
                        runMode = mode;
                        quick_start_btn.setText(getString(R.string.quick_stop));
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(500);
                        scaleAnimation.setFillAfter(true);
                        quick_start_btn.setAnimation(scaleAnimation);
                        GVariable.isGoing = true;
                        // Run flag. The device gets it with the next timer send.
                        value[2] = (byte) 0x01;
                        // Locks the mode tabs, the time controls and the program grid for the
                        // whole session, and unlocks the speed controls.
                        setButtonClickable(false);
                        changeViewColor(true);
                        setSpeedView(true);
                        time_seekbar.setEnabled(false);
                    }
                }
                break;
            case R.id.main_music://按下音符
                LogUtil.i(TAG, "触发音乐");
                // Toggles the music panel with fade animations and swaps the note icon to match.
                if (main_music_re.getVisibility() == View.VISIBLE) {
                    main_music_re.setVisibility(View.GONE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.alpha_animation2);
                    main_music_re.setAnimation(animation);
                    main_music.setImageResource(R.mipmap.main_music);
                } else if (View.GONE == main_music_re.getVisibility()) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.alpha_animation1);
                    main_music_re.setVisibility(View.VISIBLE);
                    main_music_re.setAnimation(animation);
                    main_music.setImageResource(R.mipmap.main_music_bg);
                }
                break;
            case R.id.home_mark:
                if (getActivity() != null){
                    HomeDialog  homeDialog = new HomeDialog(getActivity());
                    if(!getActivity().isFinishing()){
                        homeDialog.show();
                    }
                }
                break;
            case R.id.music_two:
                if (GVariable.isConnection) {
                    // Music commands only go into the frame while connected, and the timer clears
                    // byte 8 after one send.
                    value[8] = (byte) 0x02;
                    if(getActivity() != null){
                        music_two.setBackground(getActivity().getResources()
                                .getDrawable(R.drawable.translucent_btn_style));
                    }
                }
                break;
            case R.id.music_four:
                if (GVariable.isConnection) {
                    value[8] = (byte) 0x01;
                    if(getActivity() != null){
                        music_four.setBackground(getActivity().getResources()
                                .getDrawable(R.drawable.translucent_btn_style));
                    }
                }
                else {
                    music_four.setBackground(null);
                }
                break;
            case R.id.void_preview:
                if (GVariable.isConnection) {
                    // One-shot command in byte 6 (0x01 here, 0x02 for music_nextview). The timer
                    // task clears it after sending.
                    value[6] = (byte) 0x01;
                }
                break;
            case R.id.music_three:
                if (GVariable.isConnection) {
                    // Byte 7 holds the requested play state until toggled again. showError also
                    // forces it back to 0.
                    if (isPlay) {//音乐开启状态
                        void_suspend.setImageResource(R.mipmap.void_start);
                        value[7] = (byte) 0x00;
                        isPlay = false;
                    } else {//音乐暂停状态
                        void_suspend.setImageResource(R.mipmap.void_suspend);
                        value[7] = (byte) 0x01;
                        isPlay = true;
                    }
                }
                break;
            case R.id.music_nextview:
                if (GVariable.isConnection) {
                    value[6] = (byte) 0x02;
                }
                break;

            case R.id.reduce_time_btn:
                // A click right after a long press only stops the auto-repeat. Otherwise the time
                // steps by one second, never below 60.
                if (haveLongClick) {
                    stopOperationHandler();
                } else {
                    if (time_seekbar.getProgress() - 1 >= 60) {
                        time_seekbar.setProgress(time_seekbar.getProgress() - 1);
                    }
                }
                break;
            case R.id.add_time_btn:
                if (haveLongClick) {
                    stopOperationHandler();
                } else {
                    // Single-step increase, capped at the seekbar maximum of 900 seconds.
                    if (time_seekbar.getProgress() + 1 <= time_seekbar.getMax()) {
                        time_seekbar.setProgress(time_seekbar.getProgress() + 1);
                    }
                }
                break;
            case R.id.reduce_speed_btn:
                if (haveLongClick) {
                    stopOperationHandler();
                } else {
                    // Speed never steps below 1 by button, and never above the maximum of 99.
                    if (speed_seekbar.getProgress() - 1 >= 1) {
                        speed_seekbar.setProgress(speed_seekbar.getProgress() - 1);
                    }
                }
                break;
            case R.id.add_speed_btn:
                if (haveLongClick) {
                    stopOperationHandler();
                } else {
                    if (speed_seekbar.getProgress() + 1 <= speed_seekbar.getMax()) {
                        speed_seekbar.setProgress(speed_seekbar.getProgress() + 1);
                    }
                }
                break;
            case  R.id.analysis_icon_btn:
                Intent intent ;
                // Without a stored token the user is sent to login instead of the motion analysis
                // screen.
                if (TextUtils.isEmpty(GVariable.msgToken)){
                     intent = new Intent(getActivity(),LoginActivity.class);
                }else{
                     intent = new Intent(getActivity(),AnalysisMotionActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.head_view_btn:
                if (main_over.getVisibility() == View.GONE) {
                    main_over.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.main_view://隐藏成员列表
                main_over.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Locks or unlocks the manual and auto tabs, so the mode cannot change during a session.
     */
    private void setButtonClickable(boolean clickAble) {
        if (clickAble) {
            auto_mode_radiobtn.setClickable(true);
            manual_mode_radiobtn.setClickable(true);
        } else {
            auto_mode_radiobtn.setClickable(false);
            manual_mode_radiobtn.setClickable(false);
        }
    }

    /**
     * 根据模式与速度锁定时间
     *
     * @param change 是否锁定
     */
    private void changeViewColor(boolean change) {
        // Grays or restores the time controls and the tab that is not selected, then enables or
        // disables time editing and the grid through setViewable. change is true while running.
        if (mode == 0) {
            if (change) {//是否运动中
                auto_mode_radiobtn.setTextColor(resources.getColor(R.color.speed_item_font_colorgray));
                reduce_time_btn.setImageResource(R.mipmap.reduce_btn_nol_icon);
                time_seekbar.setThumb(resources.getDrawable(R.mipmap.time_adjust_nol_icon));
                add_time_btn.setImageResource(R.mipmap.add_btn_nol_icon);
                setViewable(false);
            } else {
                auto_mode_radiobtn.setTextColor(resources.getColor(R.color.end_font_color_gary));
                reduce_time_btn.setImageResource(R.mipmap.reduce_btn_icon);
                time_seekbar.setThumb(resources.getDrawable(R.mipmap.time_adjust_icon));
                add_time_btn.setImageResource(R.mipmap.add_btn_icon);
                setViewable(true);
            }
        } else {//自动模式
            if (change) {
                manual_mode_radiobtn.setTextColor(resources.getColor(R.color.speed_item_font_colorgray));
                reduce_time_btn.setImageResource(R.mipmap.reduce_btn_nol_icon);
                add_time_btn.setImageResource(R.mipmap.add_btn_nol_icon);
                time_seekbar.setThumb(resources.getDrawable(R.mipmap.time_adjust_nol_icon));
                setViewable(false);
            } else {
                manual_mode_radiobtn.setTextColor(resources.getColor(R.color.end_font_color_gary));
                reduce_time_btn.setImageResource(R.mipmap.reduce_btn_icon);
                add_time_btn.setImageResource(R.mipmap.add_btn_icon);
                time_seekbar.setThumb(resources.getDrawable(R.mipmap.time_adjust_icon));
                setViewable(true);
            }
        }
    }

    /**
     * Enables or disables the time buttons, the time seekbar and the program grid together.
     */
    private void setViewable(boolean able) {
        reduce_time_btn.setEnabled(able);
        time_seekbar.setEnabled(able);
        add_time_btn.setEnabled(able);
        speed_gridview.setEnabled(able);
    }

    /**
     * Enables or disables the speed controls and swaps their icons. The thumb offset is reset to 0
     * after setThumb so the thumb lines up with the bar's ends.
     */
    private void setSpeedView(boolean able) {
        reduce_speed_btn.setEnabled(able);
        add_speed_btn.setEnabled(able);
        speed_seekbar.setEnabled(able);
        if (able) {
            reduce_speed_btn.setImageResource(R.mipmap.reduce_btn_icon);
            add_speed_btn.setImageResource(R.mipmap.add_btn_icon);
            speed_seekbar.setThumb(resources.getDrawable(R.mipmap.speed_adjust_icon));
        } else {
            reduce_speed_btn.setImageResource(R.mipmap.reduce_btn_nol_icon);
            add_speed_btn.setImageResource(R.mipmap.add_btn_nol_icon);
            speed_seekbar.setThumb(resources.getDrawable(R.mipmap.speed_adjust_nol_icon));
        }
        speed_seekbar.setThumbOffset(0);
    }

    /**
     * 实时获取当前时间变化和速度功率
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Time changes update the label, RefreshDataTask's countdown and the top gauge.
        if (seekBar.getId() == R.id.time_seekbar) {
            time_lab.setText(RefreshDataTask.formatToString(seekBar.getProgress()));
            RefreshDataTask.mCountSecond = seekBar.getProgress();
            // Integer division keeps whole minutes: 605 s gives 605 / 60 = 10, then 10 * 10 / 10 =
            // 10.
            maintop_time.setValues(0, seekBar.getProgress() / 60 * 10 / 10, 0);
        } else if (seekBar.getId() == R.id.speed_seekbar) {
            // During a session speed 0 is replaced by 1. The nested setProgress re-enters this
            // method with 1 before the label and frame are written.
            if (GVariable.isGoing && seekBar.getProgress() == 0) {//判断是否在运动 并且速度为0的时候速度为1
                seekBar.setProgress(1);
            }
            speed_lab.setText("" + seekBar.getProgress());//显示的速度
            // Gauge value is progress / 2.5, truncated to one decimal and then to an int, plus 41.
            // For progress 50: 20.0 gives 200, then 20, then 61. For progress 7: 2.8 gives 28,
            // then 2, then 43.
            maintop_speed.setValues(6, (int) (seekBar.getProgress() / 2.5f * 10) / 10 + 41,
                    (int) (seekBar.getProgress() / 2.5f * 10) / 10 + 41);
            // Speed byte for the device, 0 to 99.
            value[4] = (byte) seekBar.getProgress();
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Dragging may leave the time under a minute. When the finger lifts while idle, the bar
        // snaps to 60 s and a tip dialog is shown, created once and reused.
        if (seekBar.getId() == R.id.time_seekbar) {
            if (!GVariable.isGoing) {//未在运动
                if (seekBar.getProgress() < 60) {
                    seekBar.setProgress(60);
                    if (getActivity() != null && minTimeDialog == null) {
                        minTimeDialog = new TipDialog(getActivity(), getActivity().getResources().getString(R.string.minminute));
                    }
                    if(!getActivity().isFinishing()) {
                        if (minTimeDialog != null) {
                            minTimeDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * 停止时间和速度的加减
     */
    private void stopOperationHandler() {
        // Clears the long-press flag and drops any pending repeat message for all four adjust
        // buttons.
        haveLongClick = false;
        operationHandler.removeMessages(R.id.reduce_time_btn);
        operationHandler.removeMessages(R.id.add_time_btn);
        operationHandler.removeMessages(R.id.reduce_speed_btn);
        operationHandler.removeMessages(R.id.add_speed_btn);
    }

    /**
     * In a pager this fires when the page becomes visible, so members and the guestbook count are
     * refreshed each time the user returns.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            LogUtil.i(TAG, "刷新数据");
            getMemberData();
            checkFeedbook();
        }
    }

    /**
     * Actions handled by mGattUpdateReceiver. The BLE action strings must match what the Bluetooth
     * service broadcasts.
     */
    private static IntentFilter gattUpdateIntentFilter() {//BLE运行时回调广播
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvavex.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zalvavex.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zalvavex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.zalvavex.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("android.bluetooth.device.action.UUID");//获取设备内的服务
        intentFilter.addAction("com.zalvavex.powerplate.UPDATE_ACTION.AddMember_MainActivity");
        return intentFilter;
    }

    /**
     * Shows (what 1) or cancels (what 2) the shared tipDialog on the main thread, for showError.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (tipDialog != null && !tipDialog.isShowing()) {
                        if (!getActivity().isFinishing()) {
                            tipDialog.show();
                        }
                    }
                    break;
                case 2:
                    if (tipDialog != null) {
                        tipDialog.cancel();
                    }
                    break;
            }
        }
    }

    /**
     * Shows a device error in the shared tip dialog for 5 s, clears the command bytes 6 to 10 and
     * stops a running session through the quick-start stop path.
     */
    private void showError(int id) {
        String content = getActivity().getResources().getString(id);
        LogUtil.i(TAG, content);
        if (tipDialog == null) {
            tipDialog = new TipDialog(getActivity(), content);
        } else {
            tipDialog.setContent(content);
        }
        // Drops a pending hide, so each new error stays visible for a full 5 s after its own show.
        myHandler.removeMessages(2);

        android.os.Message mes = myHandler.obtainMessage();
        mes.obj = content;
        mes.what = 1;
        myHandler.sendMessage(mes);
        myHandler.sendEmptyMessageDelayed(2, 5 * 1000);
        // Clears bytes 6 to 10 (indexes 6 up to lenght - 1 = 10). The checksum is recomputed on
        // the next timer send.
        for (int i = 6; i < lenght; i++) {
            value[i] = 0;
        }
        // Stopping through performClick reuses the normal stop path, including the upload check.
        if (GVariable.isGoing) {
            quick_start_btn.performClick();
        }
        void_suspend.setImageResource(R.mipmap.void_start);
        isPlay = false;
    }

    /**
     * Switches the status icon, spinner and label only when the state actually changes, tracked in
     * oldBool.
     */
    private void setConnectState(Boolean bool) {
        if (oldBool != bool) {
            if (bool) {
                connectingimage.setVisibility(View.VISIBLE);
                connecting.setVisibility(View.GONE);
                connecteext.setText(getString(R.string.connected));
            } else {
                connectingimage.setVisibility(View.GONE);
                connecting.setVisibility(View.VISIBLE);
                connecteext.setText(getString(R.string.unconnect));
            }
            oldBool = bool;
        }
    }

    /**
     * Last state applied by setConnectState. It starts false to match the initial "not connected"
     * UI.
     */
    private boolean oldBool = false;

    private final BroadcastReceiver mdateReceiver = new BroadcastReceiver() {//广播接收

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Every broadcast handled here ends by recomputing frame byte 3 from the remaining
                // seconds: whole minutes when at least one, otherwise the leftover seconds. 125 s
                // gives 2, 45 s gives 45. Any exception is swallowed.
                final String action = intent.getAction();
                if (RefreshDataTask.ACTION_BASE_DATA.equals(action)) {
                    // The long extra is converted to int through its string form. Setting time_lab
                    // then moves the seekbar through afterTextChanged.
                    int time = Integer.valueOf(String.valueOf(intent.getLongExtra("mCountSecond", 0)));
                    time_lab.setText(RefreshDataTask.formatToString(time));
                    // Calories refresh only when the countdown value changes, so repeated ticks
                    // with the same second do not rewrite the label.
                    if (oldTime != time) {
                        heat_lab.setText(String.valueOf(intent.getIntExtra("calorie", 0)));
                        oldTime = time;
                    }
                    // When the countdown reaches 0 during a session, a simulated tap runs the stop
                    // path and the upload check.
                    if (GVariable.isGoing) {
                        if (time == 0) {
                            quick_start_btn.performClick();
                        }
                    }
                } else if (RefreshDataTask.ACTION_CHANGE_SPEED.equals(action)) {
                    int number = intent.getIntExtra("number", 0);
                    LogUtil.i(TAG, "自动" + (value[5] != (byte) 0x80) + ",number=" + number);
                    // Only in auto mode (byte 5 not 0x80). The program step picks a speed from the
                    // selected table: number 13 gives 13 % 10 = 3, so p2 yields 10.
                    if (value[5] != (byte) 0x80) {//自动模式
                        int[] temp = getArray();
                        for (int i = 0; i < temp.length; i++) {
                            value[4] = (byte) temp[number % temp.length];
                            speed_seekbar.setProgress(temp[number % temp.length]);
                        }
                    }
                }
                //每分钟把min发送给蓝牙
                value[3] = (byte) (RefreshDataTask.mCountSecond / 60 != 0 ? RefreshDataTask.mCountSecond / 60 : RefreshDataTask.mCountSecond % 60);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Last countdown second seen by mdateReceiver. Starting at -1 makes the first tick always
     * update calories.
     */
    int oldTime = -1;

    /**
     * Starts auto-repeat 200 ms after a long press, keyed by the view id. Returning false lets the
     * normal click fire when the finger lifts, and that click stops the repeat.
     */
    @Override
    public boolean onLongClick(View v) {
        haveLongClick = true;
        operationHandler.removeMessages(R.id.reduce_time_btn);
        operationHandler.removeMessages(R.id.add_time_btn);
        operationHandler.removeMessages(R.id.reduce_speed_btn);
        operationHandler.removeMessages(R.id.add_speed_btn);
        operationHandler.sendEmptyMessageDelayed(v.getId(), 200);
        return false;
    }

    /**
     * Each message steps one adjust control and re-posts itself every 50 ms until a bound (60 s,
     * 900 s, speed 1 or 99) is reached or stopOperationHandler removes it.
     */
    private Handler operationHandler = new Handler() {//长按时连续调整功率和时间
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case R.id.reduce_time_btn:
                    if (time_seekbar.getProgress() - 1 >= 60) {
                        time_seekbar.setProgress(time_seekbar.getProgress() - 1);
                        operationHandler.sendEmptyMessageDelayed(msg.what, 50);
                    }
                    break;
                case R.id.add_time_btn:
                    if (time_seekbar.getProgress() + 1 <= time_seekbar.getMax()) {
                        time_seekbar.setProgress(time_seekbar.getProgress() + 1);
                        operationHandler.sendEmptyMessageDelayed(msg.what, 50);
                    }
                    break;
                case R.id.reduce_speed_btn:
                    if (speed_seekbar.getProgress() - 1 >= 1) {
                        speed_seekbar.setProgress(speed_seekbar.getProgress() - 1);
                        operationHandler.sendEmptyMessageDelayed(msg.what, 50);
                    }
                    break;
                case R.id.add_speed_btn:
                    if (speed_seekbar.getProgress() + 1 <= speed_seekbar.getMax()) {
                        speed_seekbar.setProgress(speed_seekbar.getProgress() + 1);
                        operationHandler.sendEmptyMessageDelayed(msg.what, 50);
                    }
                    break;

                default:
                    break;
            }

        }
    };
    // 蓝牙广播
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Tracks connection state, resets everything on disconnect, refreshes members on request,
        // and checks incoming device frames for error codes.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalvavex.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                LogUtil.d(TAG, "onReceive", "开始接受数据");
                GVariable.isConnection = true;
                setConnectState(true);
            } else if ("com.zalvavex.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {//断开蓝牙
                // Disconnect: restores the default frame and idle UI exactly like a stop, and
                // uploads a qualifying session, since the run has ended without a stop tap.
                GVariable.isConnection = false;
                speed_seekbar.setProgress(0);
                speed_lab.setText("0");
                main_buttom_end.setVisibility(View.VISIBLE);
                LogUtil.d(TAG, "onReceive", "断开蓝牙");
                time_seekbar.setProgress(10 * 60);
                value[3] = 10;
                // The frame is rebuilt in full here, so commands pending from before the
                // disconnect are not sent after a reconnect.
                for (int i = 0; i < lenght; i++) {
                    value[i] = 0;
                }
                value[0] = (byte) 0x5A;
                value[1] = (byte) 0x90;
                value[2] = (byte) 0x00;
                value[3] = (byte) 0x0A;
                value[4] = (byte) 0x00;
                value[5] = (byte) 0x80;
                setConnectState(false);
                quick_start_btn.setText(getString(R.string.quick_start));
                value[2] = 0;
                setButtonClickable(true);
                changeViewColor(false);
                manual_mode_radiobtn.performClick();
                setSpeedView(false);
                gridAdapter.setColor(false);
                gridAdapter.notifyDataSetChanged();
                speed_gridview.setOnItemClickListener(speedgridItemListener);
                GVariable.isGoing = false;
                LogUtil.i(TAG,"calorie="+heat_lab.getText()+",time="+RefreshDataTask.mSumSecond/60+",province="+GVariable.cirty+",模式="+speed_lab.getText().toString());
                String calorie = heat_lab.getText().toString();
                try {
                    if (RefreshDataTask.mSumSecond/60>=1&& Integer.parseInt(calorie) >0){//时间大于1分钟，消耗卡路里大于0的保存记录
                        updateData();
                    }
                }catch (Exception e){
                }

            } else if ("com.zalvavex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                LogUtil.i(TAG, "onReceive", "准备接受数据");
                GVariable.isConnection = true;
                setConnectState(true);
            } else if ("com.zalvavex.powerplate.UPDATE_ACTION.AddMember_MainActivity".equals(action)) {  //动作: 更新
                // With no stored main token the avatar falls back to the default picture.
                // getMemberData then clears the list in that case.
                if (TextUtils.isEmpty(PreferenceUtil.getString(getActivity(), "KEY_TOKENMAIN", ""))) {
                    head_view.setImageResource(R.mipmap.user_default_photo);
                }
                getMemberData();
            } else if ("com.zalvavex.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Any data from the device proves a live link, so scanning stops and the state is
                // set to connected.
                ScanBleDevice.stopScan();
                GVariable.isConnection = true;
                setConnectState(true);

                byte[] data = intent.getByteArrayExtra("com.zalvavex.bluetooth.le.EXTRA_DATA");
                if (data != null) {
                    // An incoming frame is read only when it is exactly 11 bytes, its last byte
                    // equals the byte-wrapped sum of bytes 0 to 9, and its first two bytes equal
                    // the outgoing header.
                    if (data.length == lenght) {
                        byte sum = 0;
                        for (int j = 0; j < lenght - 1; j++) {
                            sum += data[j];
                        }
                        if (data[lenght - 1] == sum) {
                            // 90 and -112 are (byte) 0x5A and (byte) 0x90 compared as signed
                            // bytes.
                            if (data[0] == 90 && data[1] == -112) {
                                if (getActivity() != null) {
                                    // Byte 2 values from -95 to -88 each select an error string
                                    // for showError. Any other value is ignored.
                                    switch (data[2]) {
                                        case -95:
                                            showError(R.string.mainerrortwo);
                                            break;
                                        case -94:
                                            showError(R.string.mainerrorthree);
                                            break;
                                        case -93:
                                            showError(R.string.mainerrorfour);
                                            break;
                                        case -92:
                                            showError(R.string.mainerrorfive);
                                            break;
                                        case -91:
                                            showError(R.string.mainerrorsix);
                                            break;
                                        case -90:
                                            showError(R.string.mainerrorseven);
                                            break;
                                        case -89:
                                            showError(R.string.mainerroreight);
                                            break;
                                        case -88:
                                            showError(R.string.mainerrornight);
                                            break;

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

            // Keeps the time seekbar on the label's value. This repeats for every countdown tick
            // and ends because the seekbar does not report progress that has not changed.
            time_seekbar.setProgress(RefreshDataTask.formateToInt("" + time_lab.getText().toString()));
            // Publishes the current speed byte for other screens through GVariable.
            GVariable.speed = value[4];
    }
    /**
     * 上传数据到服务器
     */
    private void updateData() {
        // Runs only when a member token is set, because the record is posted under
        // GVariable.msgToken.
        if (!TextUtils.isEmpty(GVariable.msgToken)) {
            String requestId = HKapplication.application.getAppId();
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            FormBody.Builder formBody = new FormBody.Builder();
            formBody.add("deviceId", tm.getDeviceId());
            formBody.add("platType", "A");
            formBody.add("platDesc", Build.MODEL);
            formBody.add("requestId", requestId);
            formBody.add("method", "record");
            formBody.add("msgToken",GVariable.msgToken);
            formBody.add("calorie",heat_lab.getText().toString());
            // Whole minutes: 179 s is sent as 2.
            formBody.add("time", String.valueOf(RefreshDataTask.mSumSecond/60));
            // Cleared before the request is sent, so a later stop or disconnect cannot qualify the
            // same session again.
            RefreshDataTask.mSumSecond = 0;//本次运动已上传，不再重复记录
            if (!TextUtils.isEmpty(GVariable.cirty)){
                formBody.add("province",GVariable.cirty);
            }
            // The type field carries the mode saved at start: 1 means automatic, anything else
            // manual.
            if (runMode == 1){
                formBody.add("type","自动");
            }
            else{
                formBody.add("type","手动");
            }
            // The loading dialog is dismissed from both callbacks on the UI thread, and each UI
            // step first checks that the fragment still has an activity.
            final LoadingDialog loading = new LoadingDialog(getActivity());
            if (!getActivity().isFinishing()) {
                loading.show();
            }
            outTime = true;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(Urls.address).post(formBody.build()).build();
            client.newCall(request).enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    outTime = false;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    ToastUtil.getShortToast(getActivity(), R.string.getno);
                                }
                                if (loading.isShowing()) {
                                    loading.dismiss();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    outTime = false;
                    try {
                        // The body is parsed on the OkHttp thread. A parse error is caught and
                        // leaves the loading dialog showing.
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loading.isShowing()) {
                                        loading.dismiss();
                                    }
                                    // Success needs a "result" object plus an "error" field that
                                    // is empty or contains "null". With no result object, no toast
                                    // is shown.
                                    JSONObject result = response.optJSONObject("result");
                                    if (result != null) {
                                        String error = response.optString("error");
                                        if (!TextUtils.isEmpty(error) && !error.contains("null")) {
                                            if (getActivity() != null) {
                                                ToastUtil.getShortToast(getActivity(), R.string.getno);
                                            }
                                        } else {
                                            if (getActivity() != null) {
                                                ToastUtil.getShortToast(getActivity(), R.string.addrecord);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Picking a member hides the overlay, shows that member's avatar, saves the member to
        // preferences and makes their token the active one.
        main_over.setVisibility(View.GONE);
        if (getActivity() != null) {
            LogUtil.i(TAG, "getActivity() != null");
            Glide.with(getActivity()).load(memberList.get(position).getUserImage())
                    .dontAnimate()
                    .centerCrop().error(R.mipmap.user_default_photo)
                    .placeholder(R.mipmap.user_default_photo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(head_view);
            setPreferenceUtil(memberList.get(position));
        }
        LogUtil.i(TAG, "getActivity() ");
        // This token is the one updateData posts records under and the one the analysis button
        // checks.
        GVariable.msgToken = memberList.get(position).getMsgToken();
    }

    /**
     * Loads the family members for the main account token. With no main token the list is just
     * emptied.
     */
    private void getMemberData() {
        String requestId = HKapplication.application.getAppId();
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);//管理电话卡的各种状态
        String msgTokenMain = PreferenceUtil.getString(getActivity(), "KEY_TOKENMAIN", "");
        if (TextUtils.isEmpty(msgTokenMain)) {
            memberList.clear();
            if (homeUserAdapter != null) {
                homeUserAdapter.notifyDataSetChanged();
            }
        } else {
            outTimeMember = true;
            RequestBody formBody = new FormBody.Builder().add("deviceId", tm.getDeviceId())
                    .add("platType", "A").add("platDesc", Build.MODEL).add("requestId", requestId)
                    .add("method", "index").add("msgToken", msgTokenMain).build();
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(Urls.address).post(formBody).build();
            client.newCall(request).enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    outTime = false;
                    try {
                        String str = httpResponse.body().string();
                        final JSONObject response = new JSONObject(str);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject result = response.optJSONObject("result");
                                    if (result != null) {
                                        String error = response.optString("error");
                                        if (!TextUtils.isEmpty(error) && !error.contains("null")) {
                                            if (getActivity() != null) {
                                                ToastUtil.getShortToast(getActivity(), error);
                                            }
                                        } else {
                                            memberList.clear();
                                            String id = PreferenceUtil.getString(getActivity(), "ID", "");
                                            // The member list is rebuilt from appUserInfoResult,
                                            // one entry per array item, keeping the server's
                                            // order.
                                            JSONArray jsonArray = result.optJSONArray("appUserInfoResult");
                                            if (jsonArray != null && jsonArray.length() > 0) {
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    JSONObject item = (JSONObject) jsonArray.opt(i);
                                                    HomeViewPagerBean homeViewPager = new HomeViewPagerBean();
                                                    homeViewPager.setMsgToken(item.optString("msgToken"));
                                                    homeViewPager.setName(item.optString("nickName"));
                                                    homeViewPager.setUserImage(item.optString("userImg"));
                                                    homeViewPager.setId(item.optString("id"));
                                                    homeViewPager.setAge(item.optString("age"));
                                                    homeViewPager.setCity(item.optString("comeFrom"));
                                                    homeViewPager.setGender(item.optString("gender"));
                                                    homeViewPager.setHeight(item.optString("height"));
                                                    homeViewPager.setWeight(item.optString("weight"));
                                                    homeViewPager.setWaist(item.optString("waistline"));
                                                    homeViewPager.setHipline(item.optString("hipline"));
                                                    homeViewPager.setSingle(item.optString("userSignature"));
                                                    homeViewPager.setTarweight(item.optString("targetWeight"));
                                                    homeViewPager.setIsAdmin(item.optBoolean("isAdmin"));
                                                    // The three count fields are copied from the first
                                                    // array item onto every member.
                                                    JSONObject itemAdmin = jsonArray.optJSONObject(0);
                                                    homeViewPager.setDiscoverCount(itemAdmin.optString("discoverCount"));
                                                    homeViewPager.setAttentionCount(itemAdmin.optString("attentionCount"));
                                                    homeViewPager.setFollowerCount(itemAdmin.optString("followerCount"));
                                                    memberList.add(homeViewPager);
                                                    // The member whose id matches the stored "ID"
                                                    // becomes the shown avatar, and their details are
                                                    // written to preferences again.
                                                    if (homeViewPager.getId().equals(id) && !TextUtils.isEmpty(id)) {
                                                        Glide.with(getActivity()).load(homeViewPager.getUserImage())
                                                                .dontAnimate()
                                                                .centerCrop().error(R.mipmap.user_default_photo)
                                                                .placeholder(R.mipmap.user_default_photo)
                                                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(head_view);
                                                        setPreferenceUtil(homeViewPager);
                                                    }
                                                }
                                                // The adapter is notified once after the loop, since
                                                // the list was cleared and refilled in place.
                                                homeUserAdapter.notifyDataSetChanged();//每个数据更新完成后调用
                                                // With no stored id, the first member becomes the
                                                // current one and is saved, so the avatar is never
                                                // left without a member.
                                                if (TextUtils.isEmpty(id) && memberList.size() > 0) {
                                                    Glide.with(getActivity()).load(memberList.get(0).getUserImage())
                                                            .dontAnimate()
                                                            .centerCrop().error(R.mipmap.user_default_photo)
                                                            .placeholder(R.mipmap.user_default_photo)
                                                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(head_view);
                                                    setPreferenceUtil(memberList.get(0));
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Writes the chosen member's profile fields to preferences under fixed keys. The stored "ID"
     * is what getMemberData matches on its next run.
     */
    private void setPreferenceUtil(HomeViewPagerBean homeViewPager) {
        PreferenceUtil.setString(getActivity(), "KEY_TOKEN", homeViewPager.getMsgToken());
        PreferenceUtil.setString(getActivity(), "USERIMAG", homeViewPager.getUserImage());
        PreferenceUtil.setString(getActivity(), "NICKNAME", homeViewPager.getName());
        PreferenceUtil.setString(getActivity(), "ID", homeViewPager.getId());
        PreferenceUtil.setString(getActivity(), "user_age", homeViewPager.getAge());
        PreferenceUtil.setString(getActivity(), "city", homeViewPager.getCity());
        PreferenceUtil.setString(getActivity(), "SEX", homeViewPager.getGender());
        PreferenceUtil.setString(getActivity(), "user_height", homeViewPager.getHeight());
        PreferenceUtil.setString(getActivity(), "user_single", homeViewPager.getSingle());
        PreferenceUtil.setBoolean(getActivity(), "user", homeViewPager.getIsAdmin());
        PreferenceUtil.setString(getActivity(), "user_weight", homeViewPager.getWeight());
        PreferenceUtil.setString(getActivity(), "user_waist", homeViewPager.getWaist());
        PreferenceUtil.setString(getActivity(), "user_hipline", homeViewPager.getHipline());
        PreferenceUtil.setString(getActivity(), "discoverCount", homeViewPager.getDiscoverCount());
        PreferenceUtil.setString(getActivity(), "attentionCount", homeViewPager.getAttentionCount());
        PreferenceUtil.setString(getActivity(), "followerCount", homeViewPager.getFollowerCount());
        PreferenceUtil.setString(getActivity(), "target_weight", homeViewPager.getTarweight());
    }


    /**
     * 速度列表Item点击事件
     */
    private AdapterView.OnItemClickListener speedgridItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Selecting program position n (0 to 20) highlights it, labels it P(n + 1) and writes
            // n + 1 into frame byte 5.
            gridAdapter.setSeclection(position);
            gridAdapter.notifyDataSetChanged();
            speed_lab.setText("P" + (position + 1));
            setblemode(position + 1);
            // The marker is moved to the item's screen x. The popup is centered on the item's
            // midpoint, Pos[0] + width / 2, and shows that program's text.
            view.getLocationOnScreen(Pos);
            LogUtil.i(TAG, "view.getWidth()=" + view.getWidth());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) speed_view.getLayoutParams();
            params.leftMargin = Pos[0];
            speed_view.setLayoutParams(params);
            speed_view.setVisibility(View.VISIBLE);
            speed_dialog.setVisibility(View.VISIBLE);
            speed_dialog.setPosition((Pos[0] + view.getWidth() / 2), pDetails[position]);
        }
    };

    /**
     * Maps frame byte 5 back to its speed table: 1 to 21 select p1 to p21, and anything else,
     * including manual 0x80, falls back to p1.
     */
    private int[] getArray() {
        int [] Array;
        switch (value[5]){
            case 0x01:
                Array = p1;
                break;
            case 0x02:
                Array = p2;
                break;
            case 0x03:
                Array = p3;
                break;
            case 0x04:
                Array = p4;
                break;
            case 0x05:
                Array = p5;
                break;
            case 0x06:
                Array = p6;
                break;
            case 0x07:
                Array = p7;
                break;
            case 0x08:
                Array = p8;
                break;
            case 0x09:
                Array = p9;
                break;
            case 0x0A:
                Array = p10;
                break;
            case 0x0B:
                Array = p11;
                break;
            case 0x0C:
                Array = p12;
                break;
            case 0x0D:
                Array = p13;
                break;
            case 0x0E:
                Array = p14;
                break;
            case 0x0F:
                Array = p15;
                break;
            case 0x10:
                Array = p16;
                break;
            case 0x11:
                Array = p17;
                break;
            case 0x12:
                Array = p18;
                break;
            case 0x13:
                Array = p19;
                break;
            case 0x14:
                Array = p20;
                break;
            case 0x15:
                Array = p21;
                break;
            default:
                Array = p1;
                break;
        }
        return Array;
    }

    /**
     * Converts a 1-based grid position into frame byte 5: 1 to 21 become the same number, and any
     * other value becomes 0x80, the manual code.
     */
    private void setblemode(int position) {
        switch (position) {
            case 1:
                value[5] = (byte) 0x01;
                break;
            case 2:
                value[5] = (byte) 0x02;
                break;
            case 3:
                value[5] = (byte) 0x03;
                break;
            case 4:
                value[5] = (byte) 0x04;
                break;
            case 5:
                value[5] = (byte) 0x05;
                break;
            case 6:
                value[5] = (byte) 0x06;
                break;
            case 7:
                value[5] = (byte) 0x07;
                break;
            case 8:
                value[5] = (byte) 0x08;
                break;
            case 9:
                value[5] = (byte) 0x09;
                break;
            case 10:
                value[5] = (byte) 0x0A;
                break;
            case 11:
                value[5] = (byte) 0x0B;
                break;
            case 12:
                value[5] = (byte) 0x0C;
                break;
            case 13:
                value[5] = (byte) 0x0D;
                break;
            case 14:
                value[5] = (byte) 0x0E;
                break;
            case 15:
                value[5] = (byte) 0x0F;
                break;
            case 16:
                value[5] = (byte) 0x10;
                break;
            case 17:
                value[5] = (byte) 0x11;
                break;
            case 18:
                value[5] = (byte) 0x12;
                break;
            case 19:
                value[5] = (byte) 0x13;
                break;
            case 20:
                value[5] = (byte) 0x14;
                break;
            case 21:
                value[5] = (byte) 0x15;
                break;
            default:
                value[5] = (byte) 0x80;
                break;
        }
    }

    /**
     * Renders the 21 program labels P1 to P21. clickTemp marks the selected one, and colorChange
     * grays the others during a session.
     */
    private class GridAdapter extends BaseAdapter {
        private int clickTemp = 0;
        private Boolean colorChange = false;

        @Override
        public int getCount() {
            // Fixed at 21 to match the p1 to p21 tables and the setblemode range.
            return 21;
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so no convertView is reused.
            ViewHolder holder = new ViewHolder();
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.speed_mode_item_layout, null);
            holder.speed_lab = (TextView) convertView.findViewById(R.id.speed_lab);
            convertView.setTag(holder);
            holder.speed_lab.setTag(position);
            @SuppressWarnings("unused")
            int index = (int) holder.speed_lab.getTag();
            holder.speed_lab.setText("P" + (position + 1));
            if (clickTemp == position) {
                holder.speed_lab.setTextColor(resources.getColor(R.color.white));
                holder.speed_lab.setBackgroundResource(R.drawable.item_checked_bg);
                // Drawing the selected item also writes its label to the main speed label, so a
                // refresh of the grid keeps that label on the current program.
                speed_lab.setText("P" + (position + 1));
            } else {
                if (colorChange) {
                    holder.speed_lab.setTextColor(resources.getColor(R.color.speed_item_font_colort));
                    holder.speed_lab.setBackgroundResource(R.drawable.item_uncheck_nol_bg);
                } else {
                    holder.speed_lab.setTextColor(resources.getColor(R.color.speed_item_font_color));
                    holder.speed_lab.setBackgroundResource(R.drawable.item_uncheck_bg);
                }
            }

            return convertView;
        }

        /**
         * Stores the selected position. The caller must call notifyDataSetChanged for the
         * highlight to move.
         */
        public void setSeclection(int position) {
            clickTemp = position;
        }

        public void setColor(Boolean change) {
            colorChange = change;
        }

        private class ViewHolder {
            TextView speed_lab;
        }
    }

     /**
      * Asks the server for the guestbook count of the member stored under KEY_TOKEN and broadcasts
      * it. Failures and parse errors are ignored.
      */
     private void checkFeedbook() {
        String requestId = HKapplication.application.getAppId();
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        RequestBody  formBody = new FormBody.Builder()
                .add("requestId", requestId)
                .add("platType", "A")
                .add("platDesc", Build.MODEL)
                .add("deviceId", tm.getDeviceId())
                .add("method", "guestbookRemind")
                .add("msgToken",PreferenceUtil.getString(getActivity(),"KEY_TOKEN",""))
                .build();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                outTime = false;
                try {
                    String str = httpResponse.body().string();
                    JSONObject response = new JSONObject(str);
                    JSONObject result = response.optJSONObject("result");
                    if (result != null) {
                        String guestBookNum = result.optString("guestBookNum");
                        // A non-empty count is parsed to an int and sent as "number" in a
                        // LOGINACTIVITY_UPDATE_POINT_ACTION broadcast. A non-numeric value throws
                        // and nothing is sent.
                        if (!TextUtils.isEmpty(guestBookNum)){
                            int num = Integer.parseInt(guestBookNum);
                            Intent intent = new Intent("LOGINACTIVITY_UPDATE_POINT_ACTION");
                            intent.putExtra("number",num);
                            getActivity().sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

    }

}
