/*
 * Advances one workout's timer on each run while GVariable.isGoing is set. It counts remaining
 * seconds down, tracks elapsed seconds and calories, and broadcasts ACTION_BASE_DATA every tick
 * plus ACTION_CHANGE_SPEED at each whole minute. All timer state is static and shared by every
 * instance, so runs lock on the class. A new workout must set mStateCountSecond and mCountSecond
 * to the same value so that elapsed starts at 0.
 */
package com.zalvavex.powerplate.receive;

import android.content.Context;
import android.content.Intent;

import com.zalvavex.powerplate.config.GVariable;

import java.util.Locale;
import java.util.TimerTask;

/**
 * 功能描述：运动计时任务，每秒执行一次：倒计时剩余时间、累计运动时间和卡路里，并广播给主页
 */
public class RefreshDataTask extends TimerTask {
    public static final String ACTION_BASE_DATA = "com.zalvavex.powerplate.ACTION_BASE_DATA";
    public static final String ACTION_CHANGE_SPEED = "com.zalvavex.powerplate.ACTION_CHANGE_SPEED";
    //自动模式每分钟切换到速度表(P1-P21)的下一档
    private static final int STEP_SECOND = 60;

    //已运动秒数
    public static int mSumSecond;
    //剩余秒数
    public static int mCountSecond;
    //开始运动时设定的秒数
    public static int mStateCountSecond;

    //本次运动消耗的卡路里(千卡)
    private static float calorie;

    private Context context;

    public RefreshDataTask(Context context) {
        this.context = context;
    }

    //计时状态是静态的，同一时刻只让一个任务推进
    @Override
    public void run() {
        synchronized (RefreshDataTask.class) {
            tick();
        }
    }

    private void tick() {
        if (!GVariable.isGoing) {
            return;
        }
        // Measured before the decrement, so the first tick of a workout sees 0.
        int elapsed = mStateCountSecond - mCountSecond;
        if (elapsed == 0) {//新的一次运动
            calorie = 0;
        }
        if (elapsed % STEP_SECOND == 0) {
            // Sent at elapsed 0, 60, 120 and so on, with number 0, 1, 2 as the step index.
            context.sendBroadcast(new Intent(ACTION_CHANGE_SPEED).putExtra("number", elapsed / STEP_SECOND));
        }
        // Stops at 0 rather than going negative.
        if (mCountSecond > 0) {
            mCountSecond--;
        }
        mSumSecond = mStateCountSecond - mCountSecond;
        //每秒消耗 (1 + 速度/20) / 60 千卡，即速度1约1千卡/分钟，速度99约6千卡/分钟，按运动时间累加
        calorie += (1 + GVariable.speed / 20f) / 60;
        // Calories are truncated to whole kcal when sent: at speed 20 each second adds 2/60, so
        // after 45 seconds the 1.5 total is sent as 1.
        context.sendBroadcast(new Intent(ACTION_BASE_DATA)
                .putExtra("mCountSecond", (long) mCountSecond)
                .putExtra("calorie", (int) calorie));
    }

    /**
     * 秒数格式化为"mm:ss"
     */
    public static String formatToString(int second) {
        // Minutes are not capped at 59 or at two digits: 125 gives 02:05 and 6000 gives 100:00.
        return String.format(Locale.US, "%02d:%02d", second / 60, second % 60);
    }

    /**
     * "mm:ss"转为秒数
     */
    public static int formateToInt(String time) {
        // Needs a colon with digits on both sides, so 02:05 gives 125. Text without a colon throws
        // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }
}
