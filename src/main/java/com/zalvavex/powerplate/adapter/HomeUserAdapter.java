/*
 * List adapter over HomeViewPagerBean items, with one row per member showing an avatar and a name.
 * Rows reuse recycled views through a ViewHolder kept in the view's tag. Avatars load through
 * Glide, with a default picture shown while loading, on error, and when no image URL is set.
 */
package com.zalvavex.powerplate.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.HomeViewPagerBean;

import java.util.ArrayList;

/**
 * 首页切换成员的下拉列表：成员头像和昵称
 */
public class HomeUserAdapter extends BaseAdapter {
	/**
	 * Kept for Glide.with, which ties image requests to this context.
	 */
	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<HomeViewPagerBean> userList;

	public HomeUserAdapter(Context context, ArrayList<HomeViewPagerBean> userList) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.userList = userList;
	}

	@Override
	public int getCount() {
		// The list is held by reference, so a caller changes it and then calls
		// notifyDataSetChanged to refresh the rows.
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_home_user, parent, false);
			viewHolder.home_user_photo = (ImageView) convertView.findViewById(R.id.home_user_photo);
			viewHolder.home_user_name = (TextView) convertView.findViewById(R.id.home_user_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		HomeViewPagerBean user = userList.get(position);
		// An empty or null URL skips Glide and sets the default picture directly, replacing
		// whatever a recycled row showed before.
		if (!TextUtils.isEmpty(user.getUserImage())) {
			Glide.with(mContext).load(user.getUserImage()).dontAnimate().centerCrop().error(R.mipmap.user_default_photo)
					.placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.home_user_photo);
		} else {
			viewHolder.home_user_photo.setImageResource(R.mipmap.user_default_photo);
		}
		viewHolder.home_user_name.setText(user.getName());
		return convertView;
	}

	/**
	 * Caches the two child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		ImageView home_user_photo;
		TextView home_user_name;
	}
}
