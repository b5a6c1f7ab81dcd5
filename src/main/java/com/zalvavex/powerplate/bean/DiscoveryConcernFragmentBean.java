/*
 * Holds the same fifteen columns as DiscoveryCollectionFragmentBean, with the same types, but
 * ActiveAndroid stores it in its own table. All values are strings except the boolean isPraise.
 * Sizes and counters stay as text and must be parsed before use.
 */
package com.zalvavex.powerplate.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "DiscoveryConcernFragmentBean")
public class DiscoveryConcernFragmentBean extends Model {
    @Column(name = "commentCounts")
    public String commentCounts;
    @Column(name = "createDate")
    public String createDate;
    @Column(name = "height")
    public String height;
    @Column(name = "highImgPath")
    public String highImgPath;
    @Column(name = "id_user")
    public String id_user;
    @Column(name = "imgPath")
    public String imgPath;
    @Column(name = "isCollection")
    public String isCollection;
    @Column(name = "isPraise")
    public boolean isPraise;
    @Column(name = "msgToken")
    public String msgToken;
    @Column(name = "nickName")
    public String nickName;
    @Column(name = "txt")
    public String txt;
    @Column(name = "ups")
    public String ups;
    @Column(name = "userImg")
    public String userImg;
    @Column(name = "userid")
    public String userid;
    @Column(name = "width")
    public String width;
}
