/*
 * Renders the shared device list from Data as a list adapter, one row per device, showing its
 * display name and creation time. The row count is cached and refreshed only in
 * notifyDataSetChanged, so callers must call that after changing the shared list. getItem reads
 * the list directly and bounds-checks the position. A position-keyed selection map drives the
 * highlighted background and is read by the activity when deleting.
 */
package com.raltarex.mobileaccessforandroid.devices;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.Device;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DevicesAdapter extends BaseAdapter {
    public static final String TAG = "DevicesAdapter";
    private LayoutInflater inflator;
    private Context context;
    /**
     * Cached size of the shared list; stays 0 until notifyDataSetChanged first runs.
     */
    private int count;
    private DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
    //map to keep track of selected rows
    private Map<Integer, Boolean> selections;

    public DevicesAdapter(Context context) {
        inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;

        if (selections == null) {
            selections = new HashMap<Integer, Boolean>();
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        count = 0;
        count = Data.getData().getDevices().getDevices().size();
        Log.d(TAG, "total devices: " + count);
        super.notifyDataSetChanged();
    }

    @Override
    public Device getItem(int position) {
        int count = Data.getData().getDevices().getDevices().size();
        // Returns null outside 0 to size minus 1, so callers such as getItemId and removeDevice
        // handle null.
        if (position < 0 || position >= count) {
            return null;
        }
        return Data.getData().getDevices().getDevices().get(position);
    }

    @Override
    public long getItemId(int position) {
        Device detail = getItem(position);
        if (detail == null) {
            return 0;
        }
        // The hash of the id string serves as the row id, so two ids with equal hashes share a row
        // id.
        return detail.getId().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Device device = getItem(position);
        View view = convertView;
        if (view == null) {
            view = inflator.inflate(R.layout.device_row, null);
        }

        // Recycled views keep the previous row's background, so it is reset first, and only
        // positions present in the selection map get the highlight.
        view.setBackgroundResource(R.color.transparent);
        if (selections.get(position) != null) {
            view.setBackgroundResource(R.drawable.appmark_selection_bg);
        }


        ImageView imageView = (ImageView) view.findViewById(R.id.imageView2);

        // Hidden by default for the same recycling reason; it is shown and tinted only on the row
        // whose id matches the value from Utils.getDeviceID.
        imageView.setVisibility(View.INVISIBLE);
        if (Utils.getDeviceID(context).equals(device.getId())) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setColorFilter(null);
            imageView.setColorFilter(Color.parseColor("#FF0088CE"), PorterDuff.Mode.SRC_ATOP);

        }

        TextView line_a = (TextView) view.findViewById(R.id.line_a);
        line_a.setText(device.getDisplayName());
        TextView line_b = (TextView) view.findViewById(R.id.line_b);
        // Creation time is parsed as milliseconds since the epoch; a non-numeric string makes
        // parseLong throw NumberFormatException.
        line_b.setText(dateFormat.format(new Date(Long.parseLong(device.getCreationTime()))));

        view.setPadding(10, 10, 10, 10);

        return view;
    }

    public Map<Integer, Boolean> getSelections() {
        return selections;
    }

    public void clearSelection() {
        if (selections == null) {
            return;
        }
        selections.clear();
    }

    /**
     * Also calls notifyDataSetChanged, so the highlight redraws and the cached count is refreshed.
     */
    public void setNewSelection(int pos, boolean isChecked) {
        if (selections == null) {
            selections = new HashMap<Integer, Boolean>();
        }
        selections.put(pos, isChecked);
        notifyDataSetChanged();
    }

    public void removeSelection(int pos) {
        if (selections == null) {
            selections = new HashMap<Integer, Boolean>();
        }
        // Removes the key instead of storing false, because getView highlights any position that
        // has a key at all.
        selections.remove(pos);
        notifyDataSetChanged();
    }
}
