/*
 * Application subclass that runs first in the process: it stores itself in a static field so other
 * classes can reach it, sets up the ActiveAndroid database, and sends crashes to a report screen.
 * It also supplies two identifiers that the activities send with their server requests: a
 * per-install id and a device id.
 */
package com.zalvavex.powerplate;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.activeandroid.ActiveAndroid;
import com.zalvavex.powerplate.activity.BugReportActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * 应用入口：保存单例、本机的 appId（请求里的 requestId，也是游客账号的用户名）、
 * 初始化数据库，并把未捕获的异常交给 BugReportActivity。
 */
public class HKapplication extends Application {

	public static HKapplication application;

	private String appId;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, so code that reads HKapplication.application during startup
		// finds this instance.
		application = this;
		ActiveAndroid.initialize(this);
		// Replaces the default handler for all threads. The stack trace travels as the "error"
		// extra, and FLAG_ACTIVITY_NEW_TASK is required because an Application context has no task
		// of its own.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				Intent intent = new Intent(application, BugReportActivity.class);
				intent.putExtra("error", trace.toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	/** 本次安装的唯一标识，第一次使用时生成并保存 */
	public String getAppId() {
		// Cached in the field after the first read, so later calls skip SharedPreferences.
		if (appId == null) {
			SharedPreferences prefs = getSharedPreferences("HKapplication", Context.MODE_PRIVATE);
			appId = prefs.getString("appId", null);
			if (appId == null) {
				// Removing the hyphens leaves 32 hex characters.
				appId = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("appId", appId).apply();
			}
		}
		return appId;
	}

	/** 设备号：手机的 IMEI，没有时用 ANDROID_ID */
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei == null) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei;
	}
}
