/*
 * Carries one weight report as fifteen String fields with a getter and setter each. No value is
 * parsed or checked here, and any field never set reads as null. Measured values such as weight,
 * bmi, fatRate, wHR and metabolism sit beside four text remarks: bMIComment, fatRateComment,
 * wHRComment and metabolismComment. Callers must convert the numbers themselves and cope with
 * empty or non-numeric text.
 */
package com.zalvavex.powerplate.bean;

/** 体重报告的各项数值（均为服务器返回的字符串） */
public class HealthReportData {
    /**
     * targetWeight and weight are separate strings, and lostWeight is set on its own rather than
     * being computed from them here.
     */
    private String targetWeight;
    private String weight;
    private String bmi;
    private String gender;
    private String lostWeight;
    private String waistline;
    private String hipline;
    private String height;
    private String fatRate;
    private String wHR;
    private String metabolism;
    private String bMIComment;
    private String fatRateComment;
    private String wHRComment;
    private String metabolismComment;

    public String getTargetWeight() {
        return targetWeight;
    }

    public void setTargetWeight(String targetWeight) {
        this.targetWeight = targetWeight;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getBmi() {
        return bmi;
    }

    public void setBmi(String bmi) {
        this.bmi = bmi;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLostWeight() {
        return lostWeight;
    }

    public void setLostWeight(String lostWeight) {
        this.lostWeight = lostWeight;
    }

    public String getWaistline() {
        return waistline;
    }

    public void setWaistline(String waistline) {
        this.waistline = waistline;
    }

    public String getHipline() {
        return hipline;
    }

    public void setHipline(String hipline) {
        this.hipline = hipline;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getFatRate() {
        return fatRate;
    }

    public void setFatRate(String fatRate) {
        this.fatRate = fatRate;
    }

    /**
     * Accessors for fields whose second letter is uppercase keep the field's lowercase first
     * letter (getwHR, getbMIComment, getwHRComment). This is the spelling JavaBeans introspection
     * derives for such names, so renaming them changes the property name seen by any tool that
     * maps by accessor.
     */
    public String getwHR() {
        return wHR;
    }

    public void setwHR(String wHR) {
        this.wHR = wHR;
    }

    public String getMetabolism() {
        return metabolism;
    }

    public void setMetabolism(String metabolism) {
        this.metabolism = metabolism;
    }

    public String getbMIComment() {
        return bMIComment;
    }

    public void setbMIComment(String bMIComment) {
        this.bMIComment = bMIComment;
    }

    public String getFatRateComment() {
        return fatRateComment;
    }

    public void setFatRateComment(String fatRateComment) {
        this.fatRateComment = fatRateComment;
    }

    public String getwHRComment() {
        return wHRComment;
    }

    public void setwHRComment(String wHRComment) {
        this.wHRComment = wHRComment;
    }

    public String getMetabolismComment() {
        return metabolismComment;
    }

    public void setMetabolismComment(String metabolismComment) {
        this.metabolismComment = metabolismComment;
    }
}
