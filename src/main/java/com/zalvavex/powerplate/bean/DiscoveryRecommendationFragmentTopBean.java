/*
 * Four string columns in an ActiveAndroid table of their own; carousels is a single text column,
 * alongside title, title image and url.
 */
package com.zalvavex.powerplate.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "DiscoveryRecommendationFragmentTopBean")
public class DiscoveryRecommendationFragmentTopBean extends Model {
    @Column(name = "carousels")
    public String carousels;
    @Column(name = "title")
    public String title;
    @Column(name = "titleImg")
    public String titleImg;
    @Column(name = "url")
    public String url;
}
