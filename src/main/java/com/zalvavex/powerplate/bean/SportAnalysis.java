/*
 * Plain holder for ten exercise statistics, each with one getter and one setter. The values are
 * grouped by name into overall sums, today's sums, and averages at user, province and country
 * level, with a time and a calorie value in each group. Every value is a raw string with no
 * parsing or validation. A getter returns exactly what its setter last stored, or null before any
 * set, so callers must handle null and convert text to numbers themselves.
 */
package com.zalvavex.powerplate.bean;

public class SportAnalysis {
    /**
     * Totals of time and calorie, overall and for today; nothing here ties the today values to the
     * overall ones.
     */
    private String sumRecordtime;
    private String sumRecordcalorie;
    private String sumRecordTodaytime;
    private String sumRecordTodaycalorie;

    /**
     * Average time and calorie at the user's own level.
     */
    private String userStatisticsavgTime;
    private String userStatisticsavgCalorie;

    /**
     * Average time and calorie across the province.
     */
    private String provinceStatisticsavgTime;
    private String provinceStatisticsavgCalorie;

    /**
     * Average time and calorie across the country, kept alongside the narrower averages for
     * side-by-side display or comparison.
     */
    private String countryStatisticsavgTime;
    private String countryStatisticsavgCalorie;


    public String getSumRecordtime() {
        return sumRecordtime;
    }

    public void setSumRecordtime(String sumRecordtime) {
        this.sumRecordtime = sumRecordtime;
    }

    public String getSumRecordcalorie() {
        return sumRecordcalorie;
    }

    public void setSumRecordcalorie(String sumRecordcalorie) {
        this.sumRecordcalorie = sumRecordcalorie;
    }

    public String getSumRecordTodaytime() {
        return sumRecordTodaytime;
    }

    public void setSumRecordTodaytime(String sumRecordTodaytime) {
        this.sumRecordTodaytime = sumRecordTodaytime;
    }

    public String getSumRecordTodaycalorie() {
        return sumRecordTodaycalorie;
    }

    public void setSumRecordTodaycalorie(String sumRecordTodaycalorie) {
        this.sumRecordTodaycalorie = sumRecordTodaycalorie;
    }

    public String getUserStatisticsavgTime() {
        return userStatisticsavgTime;
    }

    public void setUserStatisticsavgTime(String userStatisticsavgTime) {
        this.userStatisticsavgTime = userStatisticsavgTime;
    }

    public String getUserStatisticsavgCalorie() {
        return userStatisticsavgCalorie;
    }

    public void setUserStatisticsavgCalorie(String userStatisticsavgCalorie) {
        this.userStatisticsavgCalorie = userStatisticsavgCalorie;
    }

    public String getProvinceStatisticsavgTime() {
        return provinceStatisticsavgTime;
    }

    public void setProvinceStatisticsavgTime(String provinceStatisticsavgTime) {
        this.provinceStatisticsavgTime = provinceStatisticsavgTime;
    }

    public String getProvinceStatisticsavgCalorie() {
        return provinceStatisticsavgCalorie;
    }

    public void setProvinceStatisticsavgCalorie(String provinceStatisticsavgCalorie) {
        this.provinceStatisticsavgCalorie = provinceStatisticsavgCalorie;
    }

    public String getCountryStatisticsavgTime() {
        return countryStatisticsavgTime;
    }

    public void setCountryStatisticsavgTime(String countryStatisticsavgTime) {
        this.countryStatisticsavgTime = countryStatisticsavgTime;
    }

    public String getCountryStatisticsavgCalorie() {
        return countryStatisticsavgCalorie;
    }

    public void setCountryStatisticsavgCalorie(String countryStatisticsavgCalorie) {
        this.countryStatisticsavgCalorie = countryStatisticsavgCalorie;
    }
}
