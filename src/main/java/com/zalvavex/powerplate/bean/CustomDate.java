/*
 * Holds one calendar cell's date as public mutable ints, with month counted from 1, and prints
 * them unpadded with dashes, so year Y, month 3, day 7 prints as Y-3-7.
 */
package com.zalvavex.powerplate.bean;

import java.io.Serializable;

/** 日历格子的日期，month 从 1 开始 */
public class CustomDate implements Serializable {
    private static final long serialVersionUID = 1L;

    public int year;
    public int month;
    public int day;

    public CustomDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public String toString() {
        return year + "-" + month + "-" + day;
    }
}
