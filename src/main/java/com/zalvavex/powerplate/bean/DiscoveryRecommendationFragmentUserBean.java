/*
 * Four string columns: user id, message token, nickname and avatar, each stored under its own
 * field name in an ActiveAndroid table.
 */
package com.zalvavex.powerplate.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "DiscoveryRecommendationFragmentUserBean")
public class DiscoveryRecommendationFragmentUserBean extends Model {
    @Column(name = "id_user")
    public String id_user;
    @Column(name = "msgToken")
    public String msgToken;
    @Column(name = "nickName")
    public String nickName;
    @Column(name = "userImg")
    public String userImg;
}
