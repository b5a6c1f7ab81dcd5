/*
 * Dialog that lists strings under a title with a cancel button, reports the tapped row's position
 * to an AlertListener, and then closes. The constructor used picks the row style. The
 * four-argument form clears selectStyle and uses ListAdapter with plain text rows, while the
 * five-argument form keeps it and uses SelectListAdapter, which shows a check image on the row
 * equal to selectPosition. Both adapters read the same list field, and itemListener notifies
 * whichever adapter initView created before dismissing.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

import java.util.ArrayList;

public class ListViewAlertDialog extends Dialog implements View.OnClickListener {
	private AlertListener listener;
	private ArrayList<String> list;
	private String title;
	private ListAdapter adapter;
	private Activity context;
	private SelectListAdapter adapterS;
	private int selectPosition;
	/**
	 * Defaults to true so the five-argument constructor gets check-mark rows without setting it;
	 * only the four-argument constructor clears it.
	 */
	private boolean selectStyle = true;
	
	public ListViewAlertDialog(Activity context,AlertListener listener,String title ,ArrayList<String> list) {
		super(context,R.style.MyDialog2);
		this.context = context;
		this.listener = listener;
		this.title = title;
		this.list = list;
		selectStyle = false;
	}
	
	public ListViewAlertDialog(Activity context,AlertListener listener,String title ,ArrayList<String> list,int selectPosition) {
		super(context,R.style.MyDialog2);
		this.context = context;
		this.listener = listener;
		this.title = title;
		this.list = list;
		// selectPosition is set only here and never changed, so a tap does not move the check mark
		// before the dialog closes.
		this.selectPosition = selectPosition;
	}
	
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		View view = getLayoutInflater().inflate(R.layout.listview_alert_dialog_layout, null);
		setContentView(view);
		initView();
	}
	
	private TextView btn_cancel;
	private ListView listview;
	
	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title);
		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listview);
		// The flag is read here and again in itemListener, and the adapter that is not created
		// stays null, so selectStyle must not change after initView.
		if (selectStyle) {
			adapterS = new SelectListAdapter();
			listview .setAdapter(adapterS);
		}else {
			adapter = new ListAdapter();
			listview .setAdapter(adapter);
		}
		listview.setOnItemClickListener(itemListener);
	}
	
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The callback gets the raw row position, for example 2 for the third string, and runs
			// before dismiss.
			if (listener != null) {
				listener.alert(position);
			}
			if (selectStyle) {
				adapterS.notifyDataSetChanged();
			}else {
				adapter.notifyDataSetChanged();
			}
			
			dismiss();
			
		}
	};
	
	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}

	public interface AlertListener{
		public void alert(int position);
	}
	
	private class ListAdapter extends BaseAdapter {
		
		
		@Override
		public int getCount() {
			// list must be non-null, because getCount reads its size directly, and the ListView
			// asks for the count before calling getItem.
			return list.size();
		}

		@Override
		public String getItem(int position) {
			String tempStr = null;
			if (list != null) {
				tempStr = list.get(position);
			}
			return tempStr;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A row is inflated only when the ListView has none to recycle; its ViewHolder is kept
			// as the tag, so reused rows skip findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_alerttwo,parent, false);
				viewHolder.lab = (TextView) convertView.findViewById(R.id.lab);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String tempStr = getItem(position);
			if (!TextUtils.isEmpty(tempStr)) {
				viewHolder.lab.setText(tempStr);
			}

			return convertView;
		}

		/**
		 * check_img stays null in this adapter, since rows from item_listview_alerttwo bind only
		 * lab.
		 */
		public class ViewHolder {
			public ImageView check_img;
			public TextView lab;
		}
		
	}
	
	private class SelectListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			String tempStr = null;
			if (list != null) {
				tempStr = list.get(position);
			}
			return tempStr;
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
				// Unlike ListAdapter, these rows come from item_listview_alert and also bind
				// check_img.
				convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_alert,parent, false);
				viewHolder.check_img = (ImageView) convertView.findViewById(R.id.check_img);
				viewHolder.lab = (TextView) convertView.findViewById(R.id.lab);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String tempStr = getItem(position);
			
			// Visibility is set on both branches because rows are recycled; without the GONE case,
			// a reused row could keep the check image from an earlier position. For example, with
			// selectPosition 1, only the second row shows the image.
			if (selectPosition == position) {
				viewHolder.check_img.setVisibility(View.VISIBLE);
			} else {
				viewHolder.check_img.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(tempStr)) {
				viewHolder.lab.setText(tempStr);
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView check_img;
			public TextView lab;
		}
		
	}
	
}
