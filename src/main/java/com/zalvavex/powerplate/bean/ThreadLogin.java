/*
 * Carries profile data from a login into the profile form as a Serializable Intent extra.
 * WritePersonInfoFragment copies name, age, sex, avter and birthday from it; id and platformName
 * are not read there.
 */
package com.zalvavex.powerplate.bean;

import java.io.Serializable;

/** 第三方（QQ、微信、微博）或服务器登录得到的资料，由 LoginActivity 以 extra "threadLogin" 交给完善资料页 */
public class ThreadLogin implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String platformName;
    private String name;
    private String avter;
    /**
     * The form checks its female button only when sex equals the app's localized woman string, so
     * any other spelling, or null, leaves it unchecked.
     */
    private String sex;
    private String age;
    /**
     * Kept apart from age: the form stores birthday as is, while age goes straight into the age
     * field without being recomputed from it.
     */
    private String birthday;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlatformName() {
        return platformName;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvter() {
        return avter;
    }

    public void setAvter(String avter) {
        this.avter = avter;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
}
