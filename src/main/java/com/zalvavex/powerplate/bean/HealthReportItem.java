/*
 * Wraps the single float value of one report chart point; it reads 0 until set.
 */
package com.zalvavex.powerplate.bean;

/** 健康报告趋势图上的一个点 */
public class HealthReportItem {
    private float value;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
