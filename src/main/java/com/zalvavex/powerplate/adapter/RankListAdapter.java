/*
 * Feeds a ranking list in which each row shows one RankData entry. A row shows the entry's avatar,
 * nickname, calorie text with a kcal suffix, rank text and an optional formatted time, plus a bar
 * sized against the first entry's calorie and a medal image chosen by position. getView recycles
 * rows and keeps their child views in a ViewHolder stored as the row's tag, so view lookups happen
 * once per inflated row. The constructor keeps the caller's list by reference, so every call reads
 * whatever the list holds at that moment. Bar sizing waits for a pre-draw callback because the
 * background bar's measured width is only known after layout.
 */
package com.zalvavex.powerplate.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.RankData;
import com.zalvavex.powerplate.unit.LogUtil;

import java.util.ArrayList;

public class RankListAdapter extends BaseAdapter {

    private String TAG = "RankListAdapter";

    private LayoutInflater inflater;

    /**
     * Shared with the caller; getCount and getView read it directly, so every position asked for
     * must be within its current size.
     */
    private ArrayList<RankData> rankArrayList;

    private Context mContext;

    private Resources resources;

    public RankListAdapter(Context context, ArrayList<RankData> rankArrayList) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        this.rankArrayList = rankArrayList;
    }

    @Override
    public int getCount() {
        return rankArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return rankArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order rather than the entry behind the
        // row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_ranking_item, null);
            viewHolder = new ViewHolder();
            viewHolder.rank_item_head = (ImageView) convertView.findViewById(R.id.rank_item_head);
            viewHolder.rank_item_right = (ImageView) convertView.findViewById(R.id.rank_item_right);
            viewHolder.rank_item_name = (TextView) convertView.findViewById(R.id.rank_item_name);
            viewHolder.rank_item_co = (TextView) convertView.findViewById(R.id.rank_item_co);
            viewHolder.rank_item_time = (TextView) convertView.findViewById(R.id.rank_item_time);
            viewHolder.rank_item_progressnew = (ImageView) convertView.findViewById(R.id.rank_item_progressnew);
            viewHolder.rank_item_progressbg = (ImageView) convertView.findViewById(R.id.rank_item_progressbg);
            viewHolder.rank_item_rank = (TextView) convertView.findViewById(R.id.rank_item_rank);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The default photo shows while the avatar loads and also if the load fails; both source
        // and decoded images are cached on disk.
        Glide.with(mContext)
                .load(rankArrayList.get(position).getUserImg())
                .dontAnimate()
                .centerCrop()
                .error(R.mipmap.user_default_photo)
                .placeholder(R.mipmap.user_default_photo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(viewHolder.rank_item_head);
        viewHolder.rank_item_name.setText(rankArrayList.get(position).getNickName());
        viewHolder.rank_item_co.setText(rankArrayList.get(position).getCalorie() + resources.getString(R.string.kcal));
        viewHolder.rank_item_rank.setText(rankArrayList.get(position).getRank());

        // An empty or null time leaves the time view untouched, so a recycled row keeps the text
        // it last showed.
        String time = rankArrayList.get(position).getTime();
        if (!TextUtils.isEmpty(time)) {
            viewHolder.rank_item_time.setText(setTimeFormat(time));
        }
        final ViewHolder viewHolder1 = viewHolder;
        if (rankArrayList.size() > 0) {
            // Entry 0's calorie serves as the full-scale value for every row's bar. Both strings
            // must parse as integers when the callback runs, or Integer.valueOf throws.
            final String experience = rankArrayList.get(0).getCalorie();
            final String currentexperience = rankArrayList.get(position).getCalorie();
            LogUtil.i(TAG, "experience=" + experience + "," + "currentexperience=" + currentexperience);
            if (!TextUtils.isEmpty(experience)) {
                ViewTreeObserver vto = viewHolder.rank_item_progressbg.getViewTreeObserver();
                // The listener removes itself first so it runs once per bind. It returns false to
                // skip the current frame, so the next draw uses the new bar size.
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        viewHolder1.rank_item_progressbg.getViewTreeObserver().removeOnPreDrawListener(this);
                        int width = viewHolder1.rank_item_progressbg.getMeasuredWidth();
                        int height = viewHolder1.rank_item_progressbg.getMeasuredHeight();
                        int allprogress = Integer.valueOf(experience);
                        int todayprogress = Integer.valueOf(currentexperience);
                        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) viewHolder1.rank_item_progressnew.getLayoutParams();

                        // bar width relative to the top entry, never below a tenth of the scale
                        if (todayprogress < (float) allprogress / 11) {
                            linearParams.width = (int) (width / 11.0f);
                        } else {
                            // Example with a 330 px background and a top value of 500: a value of
                            // 250 gives 330*250/550 = 150 px, and the top entry gets 300 px. A
                            // value of 20 falls under 500/11 ≈ 45.5 and gets the 30 px floor.
                            linearParams.width = (int) (width * todayprogress / (1.1f * allprogress));
                        }
                        linearParams.height = height;
                        viewHolder1.rank_item_progressnew.setLayoutParams(linearParams);
                        return false;
                    }
                });
            }
        }
        // The medal is set on every bind, so a recycled row never keeps another position's medal;
        // positions 0 to 2 get distinct images and all later ones share one.
        if (position == 0) {
            viewHolder.rank_item_right.setImageDrawable(resources.getDrawable(R.mipmap.rank_item_one));
        } else if (position == 1) {
            viewHolder.rank_item_right.setImageDrawable(resources.getDrawable(R.mipmap.rank_item_two));
        } else if (position == 2) {
            viewHolder.rank_item_right.setImageDrawable(resources.getDrawable(R.mipmap.rank_item_three));
        } else {
            viewHolder.rank_item_right.setImageDrawable(resources.getDrawable(R.mipmap.rank_item_other));
        }

        return convertView;
    }

    // formats a count of minutes as HH:MM
    private String setTimeFormat(String time) {
        String strtime = "";
        // Splits the value by 60 into quotient and remainder and zero-pads each below ten: "125"
        // gives "02:05". The quotient is not capped, so "3725" gives "62:05". A non-numeric value
        // throws NumberFormatException.
        int second = Integer.parseInt(time);
        int secondlast = second % 60;
        String mintur;
        String seconds;
        if (second / 60 > 9) {
            mintur = String.valueOf(second / 60);
        } else {
            mintur = "0" + second / 60;
        }
        if (secondlast > 9) {
            seconds = String.valueOf(second % 60);
        } else {
            seconds = "0" + second % 60;
        }
        strtime = mintur + ":" + seconds;
        return strtime;

    }


    /**
     * Holds one row's child views, found once when the row is inflated and reused on every later
     * bind.
     */
    static class ViewHolder {
        ImageView rank_item_head;
        TextView rank_item_name;
        TextView rank_item_co;
        TextView rank_item_time;
        ImageView rank_item_progressnew;
        ImageView rank_item_progressbg;
        TextView rank_item_rank;
        ImageView rank_item_right;
    }
}
