/*
 * Holds process-wide static values: string constants, most shaped like intent action names or page
 * keys, plus mutable fields for a Bluetooth LE connection, a timer for it, and speed and date
 * values. Every member is static, so all code in the process reads and writes the same copy.
 * Nothing here coordinates access from different threads, so callers on different threads must
 * order their own reads and writes.
 */
package com.zalvavex.powerplate.config;

import com.zalvavex.powerplate.service.BluetoothLeService;

import java.util.Timer;
import java.util.TimerTask;

public class GVariable {
	public static final int POSITION_UPDATE = 0;
	public static final String MAIN_UPDATE_ACTION = "com.zalvavex.powerplate.UPDATE_ACTION.AddMember_MainActivity";
	public static final String MAIN_UPDATE_ACTION_IMAGE = "com.zalvavex.powerplate.UPDATE_ACTION.AddMember_MainActivity_IMAGE";
	public static final String MAIN_FINISH_ACTION = "main_finish_action";
	public static final String MINE_UPDATE_ACTION = "com.zalvavex.powerplate.UPDATE_ACTION.AddDiscover_MineFragment";
	
	public static final String DiscoveryConcernFragment_UPDATE_ACTION = "com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryConcernFragment";
	public static final String DiscoveryCollectionFragment_UPDATE_ACTION = "com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryCollectionFragment";
	public static final String DiscoveryRecommendationFragment_UPDATE_ACTION = "com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryRecommendationFragment";
	public static final String DiscoveryRecommendationFragment_FIRST_ACTION = "com.zalvavex.powerplate.FIRST_ACTION.DiscoveryRecommendationFragment";
	public static final String DiscoveryConcernFragment_DATABASE_ACTION = "com.zalvavex.powerplate.DiscoveryConcernFragment_DATABASE_ACTION";
	public static final String DiscoveryCollectionFragment_DATABASE_ACTION = "com.zalvavex.powerplate.DiscoveryCollectionFragment_DATABASE_ACTION";
	public static final String DiscoveryRecommendationFragment_DATABASE_ACTION = "com.zalvavex.powerplate.DiscoveryRecommendationFragment_DATABASE_ACTION";
	public static final String DiscoveryAttentionListActivity_UPDATE_ACTION = "com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryAttentionListActivity";
	public static final String DiscoveryNotiFansListActivity_UPDATE_ACTION = "DiscoveryNotiFansListActivity_UPDATE_ACTION";
	
	

	public static final String DISCOVER_ONE_PAGE = "DISCOVER_ONE_PAGE";
	public static final String DISCOVER_TWO_PAGE = "DISCOVER_TWO_PAGE";
	public static final String DISCOVER_THREE_PAGE = "DISCOVER_THREE_PAGE";
	public static final String BLE_CONNECTION_DISABLE = "BLE_CONNECTION_DISABLE";
	public static final String ImageGridActivity_FINISH = "ImageGridActivity_finish";
	
	public static final String LOGINACTIVITY_FINAL_ACTION = "com.zalvavex.powerplate.UPDATE_ACTION.LoginActivity";
	public static final String LOGINACTIVITY_UPDATE_POINT_ACTION = "LOGINACTIVITY_UPDATE_POINT_ACTION";
	
	public static final String Discovery_Persion_Update = "Discovery_Persion_Update";
	
	public static String cirty;

	public static String msgToken;
	public static String msgTokenMain;

	// bluetooth连接蓝牙用到
	public static String deviceAddress = null;
	/**
	 * Starts null and is only ever set from outside this class, so every reader must null-check it
	 * before calling into the service.
	 */
	public static BluetoothLeService bluetoothLeService = null;
	/**
	 * A boxed Boolean, so reading it as a plain boolean unboxes it; this works while it holds
	 * false or true, but storing null would make such a read throw NullPointerException.
	 */
	public static Boolean isGoing = false;
	// bluetooth连接蓝牙用到
	public static Boolean isConnection = false;

	/**
	 * These ints default to 0 until some caller assigns them.
	 */
	public static int speed;
	
	public static int yearClick;
	
	public static int monthClick;
	
	public static int dayClick;

	/**
	 * Kept static so the code that schedules the task and the code that cancels the timer share
	 * one pair. A java.util.Timer cannot accept new tasks after cancel, and a TimerTask cannot be
	 * scheduled twice, so restarting needs fresh objects.
	 */
	public static TimerTask bleTask;
	public static Timer refreshBle;

	public static boolean isDowning = false;
}
