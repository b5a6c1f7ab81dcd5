/*
 * Names one day with three ints behind getters and setters. Every field starts at 0, and nothing
 * checks ranges or whether mounth counts from 0 or 1.
 */
package com.zalvavex.powerplate.bean;

/** 有运动记录的某一天，日历用它标记日期 */
public class YearMounthDay {
    private int year;
    private int mounth;
    private int day;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMounth() {
        return mounth;
    }

    public void setMounth(int mounth) {
        this.mounth = mounth;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
