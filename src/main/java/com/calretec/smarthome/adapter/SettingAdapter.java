/*
 * Shows a fixed array of setting entries as list rows, each with an icon, a title and a function
 * code. Each call to getView inflates a new row. The function code decides whether the row's
 * forward arrow is shown: it is hidden for the switch-account and exit entries and shown for every
 * other entry.
 */
package com.calretec.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.wifi.no.R;

/**
 * 设置列表Adapter
 */

public class SettingAdapter extends BaseAdapter {

	/**
	 * Function codes that getView compares against SettingData.function.
	 */
	public final static int LICENSE_SETTING = 0;
	public final static int MSG_SETTING = 1;
	public final static int ABOUT = 2;
	public final static int SWITCH_ACCOUNT = 3;
	public final static int EXIT = 4;

	/**
	 * Data for one row: a drawable resource id, a title, and one of the function codes above.
	 */
	public static class SettingData {
		public int resid;
		public String strTitle;
		public int function;
	}

	private Context mContext;
	private SettingData[] content;
	public SettingAdapter(Context context, SettingData[] content) {
		super();
		this.mContext = context;
		this.content = content;
	}

	@Override
	public int getCount() {
		return content.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = LayoutInflater.from(mContext).inflate(R.layout.item_setting,null);

		ImageView icon = (ImageView) view.findViewById(R.id.img_setting_icon);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_setting);

		tvContent.setText(content[position].strTitle);
		icon.setImageResource(content[position].resid);
		// Only SWITCH_ACCOUNT and EXIT hide the arrow; any other code, including ones not listed
		// above, shows it.
		if (!(content[position].function == SWITCH_ACCOUNT || content[position].function == EXIT)) {
			view.findViewById(R.id.img_setting_futher).setVisibility(View.VISIBLE);
		}else {
			view.findViewById(R.id.img_setting_futher).setVisibility(View.GONE);
		}
		return view;
	}

}
