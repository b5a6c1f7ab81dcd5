/*
 * Holds one leaderboard row: position, calorie and time totals, and the user's nickName, userImg
 * and id, all as unparsed strings.
 */
package com.zalvavex.powerplate.bean;

/** 排行榜的一行 */
public class RankData {
    /**
     * rank is text, so ordering rows by it directly is lexical: rank 10 would sort before rank 9
     * unless parsed first.
     */
    private String rank;
    private String calorie;
    private String time;
    private String nickName;
    private String userImg;
    private String id;

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getCalorie() {
        return calorie;
    }

    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserImg() {
        return userImg;
    }

    public void setUserImg(String userImg) {
        this.userImg = userImg;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
