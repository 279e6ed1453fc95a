/*
 * Supplies spinner rows from a fixed array of label strings, one row per array entry, so the count
 * always equals the array length. Each call to getView inflates a new row and sets its text to the
 * entry at that position. getItem and getItemId return null and 0 for every position.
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
 * Spinner —— day
 */

public class SpinnerDayAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The array has ten entries, so valid positions run from 0 to 9 and the position indexes the
	 * array directly.
	 */
	private String[] dayContents = {
			"\u00ff\u04bb\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\u04bb",
			"\ufffd\ufffd\ufffd\u06b6\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
			"\ufffd\ufffd\u0129"
	};
	public SpinnerDayAdapter(Context context) {
		super();
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return dayContents.length;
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
		// A position at or beyond the array length would throw here, since it is used as the index
		// without a check.
		tvContent.setText(dayContents[position]);

		return view;
	}

}
