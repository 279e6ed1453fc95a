/*
 * Supplies a spinner of hours, positions 0 to 23, where each row's label is the position written
 * as plain decimal text. Each call to getView inflates a new row.
 */
package com.calretec.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretec.wifi.no.R;

/**
 * Spinner —— hour
 */

public class SpinnerHourAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * A count of 24 gives positions 0 to 23.
	 */
	private static final int HOUR_MAX = 24;
	public SpinnerHourAdapter(Context context) {
		super();
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return HOUR_MAX;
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

		View view = LayoutInflater.from(mContext).inflate(R.layout.item_spinner,null);

		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		// Not zero-padded: position 7 shows as "7".
		tvContent.setText(position + "");

		return view;
	}

}
