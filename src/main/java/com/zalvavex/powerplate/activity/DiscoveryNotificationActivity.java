/*
 * Notification center with rows for likes, replies, new followers and system messages. onCreate
 * inflates the layout and calls initView, which attaches click handling and icons to each row and
 * then calls initData. initData reads only the locally cached "my" JSON. For the entry in
 * appUserInfoResults whose id matches the stored "ID" preference, it shows each positive unread
 * count as a badge. Clicking the likes, replies or followers row opens its list screen and hides
 * that row's badge, and the back button returns RESULT_OK and closes the screen.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.unit.ACache;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.StringUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryNotificationActivity extends Activity implements View.OnClickListener {
    private final String TAG = "DiscoveryNotificationActivity";
    /**
     * Badge labels. initData makes a badge visible only for a numeric count above zero, and
     * onClick hides it again once its row is opened.
     */
    private TextView likes_num_lab,//点过赞的数量
            comments_num_lab,//回复数量
            fans_num_lab,//新增粉丝数量
            sys_num_lab;//系统消息数量
    /**
     * Source of the cached "my" object read by initData. No network request is made here.
     */
    private ACache acache;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        acache = ACache.get(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_notification_center);
        PushAgent.getInstance(this).onAppStart();
        initView();
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initView() {

        TextView left_btn = (TextView) findViewById(R.id.left_btn);
        AliIconUtil.initIcon(this, left_btn);
        left_btn.setOnClickListener(this);

        //--------------------------- 点过赞的 ---------------------------
        RelativeLayout likes_left_arrow_layout = (RelativeLayout) findViewById(R.id.likes_left_arrow_layout);
        likes_left_arrow_layout.setOnClickListener(this);
        TextView likes_left_arrow = (TextView) findViewById(R.id.likes_left_arrow);
        AliIconUtil.initIcon(this, likes_left_arrow);
        likes_num_lab = (TextView) findViewById(R.id.likes_num_lab);

        //--------------------------- 回复 ---------------------------
        RelativeLayout comments_left_arrow_layout = (RelativeLayout) findViewById(R.id.comments_left_arrow_layout);
        comments_left_arrow_layout.setOnClickListener(this);
        TextView comments_left_arrow = (TextView) findViewById(R.id.comments_left_arrow);
        AliIconUtil.initIcon(this, comments_left_arrow);
        comments_num_lab = (TextView) findViewById(R.id.comments_num_lab);

        //--------------------------- 新增粉丝 ---------------------------
        RelativeLayout fans_left_arrow_layout = (RelativeLayout) findViewById(R.id.fans_left_arrow_layout);
        fans_left_arrow_layout.setOnClickListener(this);
        TextView fans_left_arrow = (TextView) findViewById(R.id.fans_left_arrow);
        AliIconUtil.initIcon(this, fans_left_arrow);
        fans_num_lab = (TextView) findViewById(R.id.fans_num_lab);

        //--------------------------- 系统消息 ---------------------------
        RelativeLayout sys_noti_left_arrow_layout = (RelativeLayout) findViewById(R.id.sys_noti_left_arrow_layout);
        sys_noti_left_arrow_layout.setOnClickListener(this);
        TextView sys_left_arrow = (TextView) findViewById(R.id.sys_left_arrow);
        AliIconUtil.initIcon(this, sys_left_arrow);
        sys_num_lab = (TextView) findViewById(R.id.sys_num_lab);

        // Called last, because it writes into the badge labels found above.
        initData();
    }

    private void initData() {
        // With nothing cached under "my", no badge is touched and each keeps its layout state.
        JSONObject jsonObject = acache.getAsJSONObject("my");
        if (jsonObject != null) {
            LogUtil.i(TAG, "jsonObject=" + jsonObject.toString());
            JSONArray appUserInfoResults = jsonObject.optJSONArray("appUserInfoResults");
            if (appUserInfoResults != null && appUserInfoResults.length() > 0) {
                for (int i = 0; i < appUserInfoResults.length(); i++) {
                    JSONObject object = (JSONObject) appUserInfoResults.opt(i);
                    // The logged-in user's id. When it is empty, no entry can match and no badge
                    // is shown.
                    String id = PreferenceUtil.getString(this, "ID","");
                    if (!TextUtils.isEmpty(id)) {
                        // Only the entry whose id equals the stored ID sets badges. The loop still
                        // checks every element of the array.
                        if (id.equals(object.optString("id"))) {
                            //回复数量
                            if (StringUtil.isNumeric(object.optString("newCommentCount"))) {
                                int newCommentCount = Integer.parseInt(object.optString("newCommentCount"));
                                LogUtil.i(TAG, "newCommentCount=" + newCommentCount);
                                if (newCommentCount > 0) {
                                    comments_num_lab.setVisibility(View.VISIBLE);
                                    comments_num_lab.setText(String.valueOf(newCommentCount));
                                }
                            }
                            //新增粉丝数量
                            if (StringUtil.isNumeric(object.optString("newFollowerCount"))) {
                                int newFollowerCount = Integer.parseInt(object.optString("newFollowerCount"));
                                LogUtil.i(TAG, "newFollowerCount=" + newFollowerCount);
                                if (newFollowerCount > 0) {
                                    fans_num_lab.setVisibility(View.VISIBLE);
                                    fans_num_lab.setText(String.valueOf(newFollowerCount));
                                }
                            }
                            //点赞数量
                            if (StringUtil.isNumeric(object.optString("newPraiseCount"))) {
                                int newPraiseCount = Integer.parseInt(object.optString("newPraiseCount"));
                                LogUtil.i(TAG, "newPraiseCount=" + newPraiseCount);
                                if (newPraiseCount > 0) {
                                    likes_num_lab.setVisibility(View.VISIBLE);
                                    likes_num_lab.setText(String.valueOf(newPraiseCount));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_btn:
                // Lets a caller that used startActivityForResult see RESULT_OK when the user
                // leaves with this button.
                setResult(RESULT_OK);
                this.finish();
                break;
            case R.id.likes_left_arrow_layout:
                //点赞数量
                Intent likes_num_intent = new Intent(DiscoveryNotificationActivity.this, DiscoveryNotiLikesListActivity.class);
                // Passes the global main token as the "msgToken" extra.
                likes_num_intent.putExtra("msgToken", GVariable.msgTokenMain);
                startActivity(likes_num_intent);
                //隐藏点赞数量的标志
                if (likes_num_lab.getVisibility() == View.VISIBLE) {
                    likes_num_lab.setVisibility(View.GONE);
                }

                break;
            case R.id.comments_left_arrow_layout:
                // Started with no extras, unlike the likes and followers screens.
                Intent comments_intent = new Intent(DiscoveryNotificationActivity.this, DiscoveryNotiCommentListActivity.class);
                startActivity(comments_intent);
                if (comments_num_lab.getVisibility() == View.VISIBLE) {
                    comments_num_lab.setVisibility(View.GONE);
                }

                break;
            case R.id.fans_left_arrow_layout:
                Intent fans_intent = new Intent(DiscoveryNotificationActivity.this, DiscoveryNotiFansListActivity.class);
                fans_intent.putExtra("msgToken", GVariable.msgTokenMain);
                startActivity(fans_intent);
                if (fans_num_lab.getVisibility() == View.VISIBLE) {
                    fans_num_lab.setVisibility(View.GONE);
                }

                break;
        }
    }

}
