/*
 * Holds one exercise record as three unparsed strings (date, time and calorie), so callers convert
 * numbers and units themselves; any field never set reads null.
 */
package com.zalvavex.powerplate.bean;

/** 一条运动记录：日期、时长（分钟）和卡路里 */
public class HistoryItemData {
    private String date;
    private String time;
    private String calorie;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCalorie() {
        return calorie;
    }

    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }
}
