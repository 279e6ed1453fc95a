/*
 * Feeds a list view with one row per device, taken from the device list held by the
 * HomeServerSocket singleton. The constructor takes that list and registers itself as the
 * singleton's update callback. After that, onUpdate posts a refresh to the given Handler, which
 * fetches the list again and calls notifyDataSetChanged; updateDevices does the same at once on
 * the caller's thread. getView fills a recycled row from the device at that position, reading the
 * temperature through a separate lookup by MAC. The delete icon's tag holds the row position, so
 * its click listener can pass that device's MAC to the DeleteCallback.
 */
package com.calretec.smarthome.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.wifi.no.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter implements HomeServerSocket.iDeviceUpdateCb{

    private Context mContext;
    private ArrayList<DeviceInfo> mDeviceDatas;
    /**
     * Receives delete requests from rows; while it is null, taps on the delete icon do nothing.
     */
    DeleteCallback mCb = null;
    String strTemperature_unit = "";
    String strOpenstate = "";
    String strClosestate = "";
    String strDefence_open = "";
    String strDefence_close = "";
    /**
     * Handler that onUpdate posts its refresh to; when it is null, update notifications are
     * dropped.
     */
    Handler mHandler = null;

    public interface DeleteCallback {
        public void onDelete(String mac);
    }
    public void setDeleteCallback(DeleteCallback cb) {
        mCb = cb;
    }

    public DeviceListAdapter(Context context, Handler handler) {
        super();
        this.mContext = context;
        // These strings are resolved once here and reused by getView and getFormatStateString for
        // every row.
        strTemperature_unit = this.mContext.getString(R.string.temperature_unit);
        strOpenstate = this.mContext.getString(R.string.open_state);
        strClosestate = this.mContext.getString(R.string.close_state);
        strDefence_open = " ";
        strDefence_close = " ";
        // The adapter keeps the list object the singleton returns, and replaces it whenever
        // updateDevices or onUpdate runs.
        mDeviceDatas = HomeServerSocket.getInstance().getDevices();
        HomeServerSocket.getInstance().setDeviceUpdateCallback(this);
        mHandler = handler;
    }

    /**
     * Calls notifyDataSetChanged directly, so it must run on the UI thread.
     */
    public void updateDevices() {
        mDeviceDatas = HomeServerSocket.getInstance().getDevices();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDeviceDatas.size();
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position, not the device, when
        // the list changes.
        return position;
    }

    @Override
    public Object getItem(int position) {
        // A position outside the list gives null instead of throwing.
        return position >= 0 && position < mDeviceDatas.size() ? mDeviceDatas.get(position) : null;
    }

    /**
     * Builds a one-line summary: the temperature with its fraction cut off, followed by the power
     * state and then spacing for the alarm part.
     */
    String getFormatStateString(String tmp, boolean isOn, int alarmMode){

        StringBuilder sb = new StringBuilder();
        // Any reading that contains "127" or "NA" counts as no reading, so "127.0" and "N/A" both
        // become "N/A  " with no unit.
        if(tmp != null && (tmp.contains("127") || tmp.contains("NA"))){
            sb.append("N/A  ");
        }else{
            // Truncates instead of rounding: "23.9" gives "23" followed by the unit.
            if (tmp.contains(".")) {
                sb.append(tmp.substring(0, tmp.indexOf('.')));
            }else {
                sb.append(tmp);
            }
            sb.append(strTemperature_unit);
        }

        //add open state
        sb.append("      ");
        // The on-state text gets one extra leading space that the off-state text lacks.
        if (isOn) {
            sb.append(" ");
            sb.append(strOpenstate);
        }else {
            sb.append(strClosestate);
        }

        //add alarm string
        sb.append("      ");
        if (alarmMode == 1) {
            sb.append(" ");
        }else if (alarmMode == 2) {
            sb.append(" ");
        }else {
            sb.append(" ");
        }
        return sb.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A fresh row is inflated and its views looked up once, then the holder is stored in its
        // tag; a recycled row reuses the holder from the tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate( R.layout.item_list_device, null);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_iv_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.tvTemperature = (TextView) convertView.findViewById(R.id.item_tv_temperature);
            holder.tvPower_or_alarm = (TextView) convertView.findViewById(R.id.item_power_status_or_alarm_status);
            holder.tvOnline = (TextView) convertView.findViewById(R.id.online_state);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete);
            holder.tvUnread = (TextView) convertView.findViewById(R.id.unread_count);
            // The listener is attached only when a row is inflated, so it reads the position from
            // the icon's tag at click time, because a recycled row may now show a different
            // device.
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCb != null) {
                        mCb.onDelete(mDeviceDatas.get((Integer) v.getTag()).getMac());
                    }
                }
            });
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceInfo info;
        // Uses the device's own icon, or the default drawable when that is 0; type 3 devices
        // always get their own drawable, whatever the stored value.
        int resid = mDeviceDatas.get(position).getIcon();
        if(resid == 0){
            resid = R.drawable.default230;
        }
        if(mDeviceDatas.get(position).getType() == 3){
            resid = R.drawable.w240;
        }
        holder.ivIcon.setImageResource(resid);
        holder.tvName.setText(mDeviceDatas.get(position).getName());

        String strOnlineState;
        if(mDeviceDatas.get(position).isOnLine()) {
            strOnlineState = mContext.getString(R.string.device_on_line);
            // Opaque ARGB colours, one for the online label and another for the offline label.
            holder.tvOnline.setTextColor(0xff45afbf);
        } else {
            strOnlineState = mContext.getString(R.string.device_out_line);
            holder.tvOnline.setTextColor(0xffa8a8a8);
        }

        // The badge is hidden at 0, shows counts 1 to 9 as digits, and shows "..." above 9.
        if (mDeviceDatas.get(position).getUnreadCount() > 0) {
            holder.tvUnread.setVisibility(View.VISIBLE);
            if(mDeviceDatas.get(position).getUnreadCount() > 9)
                holder.tvUnread.setText("...");
            else
                holder.tvUnread.setText(mDeviceDatas.get(position).getUnreadCount() + "");
        }else {
            holder.tvUnread.setVisibility(View.GONE);
        }
        holder.tvOnline.setText(strOnlineState);
        // The temperature comes from the singleton's lookup by MAC, not from the row's object;
        // when that lookup returns null the row shows "N/A".
        info = HomeServerSocket.getInstance().getDeviceInfo(mDeviceDatas.get(position).getMac());
        String tmp;
        if(info != null){
            tmp = info.getTemperature();
        }else{
            tmp = "N/A";
        }

        // The fraction is cut off: "21.6" shows as "21" plus the unit. A value with no dot gets
        // the unit too, except the exact string "N/A", which is shown bare.
        if(tmp.contains("."))
        {
            tmp = tmp.substring(0, tmp.indexOf('.'));
            holder.tvTemperature.setText( tmp + strTemperature_unit);
        }
        else{
            if (!tmp.equals("N/A")) {
                holder.tvTemperature.setText( tmp + strTemperature_unit);
            }else {
                holder.tvTemperature.setText("N/A");
            }
        }
        if (mDeviceDatas.get(position).isOn()) {
            holder.tvPower_or_alarm.setText(strOpenstate);
        }else {
            holder.tvPower_or_alarm.setText(strClosestate);
        }

        // For type 3 this block runs last, so it overwrites the temperature with a power
        // percentage and the power-state text set above with the alarm mode.
        if(mDeviceDatas.get(position).getType() == 3){
            String strAlarmMode = "";
            // Modes 0 and 1 share one title; any value outside 0 to 3 leaves the alarm text empty.
            switch (mDeviceDatas.get(position).getTemperatureCfg().W240getAlarmMode()) {
                case 0:
                case 1:
                    strAlarmMode = mContext.getString(R.string.w240_alarm_title);
                    break;
                case 2:
                    strAlarmMode = mContext.getString(R.string.w240_disalarm_title);
                    break;
                case 3:
                    strAlarmMode = mContext.getString(R.string.w240_home_title);
                    break;
                default:
                    break;
            }
            // The power value is shown as a percentage, for example 80 becomes "80%".
            holder.tvTemperature.setText(mDeviceDatas.get(position).getTemperatureCfg().W240getPower() +
                            "%");
            holder.tvPower_or_alarm.setText(strAlarmMode);
        }

        // The tag is set again on every bind, so the shared click listener gets the current row's
        // position.
        holder.deleteIcon.setTag(position);

        // Only devices flagged as master show the delete icon.
        if (mDeviceDatas.get(position).isMaster()) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder
    {
        ImageView ivIcon;
        TextView tvName;
        TextView tvTemperature;
        TextView tvPower_or_alarm;
        TextView tvOnline;
        TextView tvUnread;
        ImageView deleteIcon;
    }
    @Override
    public void onUpdate() {
        if (mHandler != null) {
            // The list swap and notify run on the handler's thread, not on the thread that called
            // onUpdate.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mDeviceDatas = HomeServerSocket.getInstance().getDevices();
                        notifyDataSetChanged();
                    }catch (Exception e) {}
                }
            });
        }
    }
}
