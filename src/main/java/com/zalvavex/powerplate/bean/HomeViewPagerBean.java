/*
 * Holds one family member's profile: identity (id, name, userImage, msgToken), personal details,
 * body measurements, a target weight and three social counters. Every value except isAdmin is kept
 * as an unparsed String. Numbers such as height or followerCount must therefore be converted by
 * callers and may be null when never set. Nothing here validates or derives values; each setter
 * simply replaces the stored field.
 */
package com.zalvavex.powerplate.bean;

/** 一个家庭成员的资料（appUserInfoResult） */
public class HomeViewPagerBean {
    private String msgToken;
    private String id;
    private String userImage;
    private String name;
    private String age;
    private String city;
    private String gender;
    private String single;
    /**
     * The only non-String field. As a primitive boolean it reads false until setIsAdmin is called,
     * so a member whose flag was never set is treated as not admin.
     */
    private boolean isAdmin;
    private String height;
    private String weight;
    private String waist;
    private String hipline;
    private String tarweight;
    /**
     * The three counters are strings, so comparing or summing them needs parsing first; compared
     * as text, 10 sorts before 9.
     */
    private String discoverCount;
    private String attentionCount;
    private String followerCount;

    public String getMsgToken() {
        return msgToken;
    }

    public void setMsgToken(String msgToken) {
        this.msgToken = msgToken;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSingle() {
        return single;
    }

    public void setSingle(String single) {
        this.single = single;
    }

    /**
     * Named getIsAdmin rather than isAdmin, so JavaBeans-style introspection sees a property
     * called isAdmin. Keep the pair spelled this way if anything maps the bean by accessor name.
     */
    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getWaist() {
        return waist;
    }

    public void setWaist(String waist) {
        this.waist = waist;
    }

    public String getHipline() {
        return hipline;
    }

    public void setHipline(String hipline) {
        this.hipline = hipline;
    }

    public String getTarweight() {
        return tarweight;
    }

    public void setTarweight(String tarweight) {
        this.tarweight = tarweight;
    }

    public String getDiscoverCount() {
        return discoverCount;
    }

    public void setDiscoverCount(String discoverCount) {
        this.discoverCount = discoverCount;
    }

    public String getAttentionCount() {
        return attentionCount;
    }

    public void setAttentionCount(String attentionCount) {
        this.attentionCount = attentionCount;
    }

    public String getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(String followerCount) {
        this.followerCount = followerCount;
    }
}
