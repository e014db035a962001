/*
 * Lists the current account's devices and lets the user delete several at once. On creation it
 * builds a Controller, attaches a DevicesAdapter to a multi-choice list and starts the devices
 * load; results reach the adapter through a change handler registered on Devices. Selection lives
 * both in the ListView's checked state and in the adapter's selection map. The delete action reads
 * the adapter map, starts one DeviceDeleteTask per device and removes each device from the shared
 * list at once.
 */
package com.raltarex.mobileaccessforandroid.devices;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.raltarex.mobileaccessforandroid.BaseActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.controller.Controller;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.ChangeHandler;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.Device;
import com.raltarex.mobileaccessforandroid.model.Devices;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DevicesActivity extends BaseActivity {

    /**
     * Static and replaced on each onCreate, so it refers to the most recently created activity.
     */
    public static Controller controller;

    private static final String TAG = "DevicesActivity";
    DevicesAdapter devicesAdapter;
    private ListView listView;
    private final ChangeHandler devicesChangeHandler = new DevicesChangeHandler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        // Assigned before super.onCreate, so the field is already set while the base class's
        // onCreate runs.
        controller = new Controller(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);

        devicesAdapter = new DevicesAdapter(this);
        // Registered on every creation and removed in onDestroy.
        Devices.addChangeHandler(devicesChangeHandler);

        listView = (ListView) findViewById(R.id.container);
        listView.setAdapter(devicesAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.action_mode_accounts, menu);
                //color the menu item.
                Drawable drawable = menu.findItem(R.id.actionmode_delete).getIcon();
                if (drawable != null) {
                    // mutate gives this drawable its own state, so tinting it white leaves the
                    // same icon unchanged elsewhere.
                    drawable.mutate();
                    drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int itemID = item.getItemId();
                if (itemID == R.id.actionmode_delete) {
                    removeSelectedDevices();
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                devicesAdapter.clearSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int pos, long id, boolean checked) {
                // Read before any unchecking below, so it still counts the item that was just
                // checked.
                int checkedCount = listView.getCheckedItemCount();
                DevicesActivity devicesActivity = DevicesActivity.this;
                Device device = devicesAdapter.getItem(pos);
                if (checked && Utils.getDeviceID(devicesActivity).equals(device.getId())) {
                    // the current device cannot be selected for deletion
                    listView.setItemChecked(pos, false);
                    // If the current device was the only checked item, nothing remains selected,
                    // so the action mode closes.
                    if (checkedCount == 1) {
                        mode.finish();
                    }
                } else {
                    if (checked) {
                        devicesAdapter.setNewSelection(pos, checked);

                    } else {
                        devicesAdapter.removeSelection(pos);
                    }
                    // The title shows the ListView's checked count, not the size of the adapter's
                    // selection map.
                    mode.setTitle(checkedCount + " selected");
                }

            }
        });
        // Starts the load; its result returns through DevicesLoaderCallbacks, which notifies
        // devicesChangeHandler.
        controller.getDevices();

    }

    /**
     * Collects all devices first and removes them afterward, because each removal shifts later
     * positions onto other devices. Entries whose value is false are skipped.
     */
    private void removeSelectedDevices() {

        Map<Integer, Boolean> map = devicesAdapter.getSelections();

        List<Device> deleteList = new ArrayList<Device>();
        for (Map.Entry<Integer, Boolean> e : map.entrySet()) {
            if (e.getValue()) {
                int position = e.getKey();
                Device device = (Device) listView.getItemAtPosition(position);
                deleteList.add(device);
            }
        }
        for (Device device : deleteList) {
            removeDevice(device);
        }
        devicesAdapter.notifyDataSetChanged();
    }

    /**
     * A null device, such as one from an out-of-range position, is ignored. The device is removed
     * from the shared list right after its task starts, so the row disappears before the server
     * answers.
     */
    private void removeDevice(Device device) {
        if (device == null)
            return;
        Account account =   Data.getData().getCurrentAccount();
        String revocationUrl = account.getDeleteRevocationUrl(device.getId());
        new DeviceDeleteTask(this, account).execute(revocationUrl);
        Data.getData().getDevices().getDevices().remove(device);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the adapter's cached count from the shared list, which may have changed while
        // the screen was paused.
        devicesAdapter.notifyDataSetChanged();
        setActionBarBranding();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the handler so the shared Devices notifier stops calling into this destroyed
        // activity's adapter.
        Devices.removeChangeHandler(devicesChangeHandler);
        super.onDestroy();
    }

    private class DevicesChangeHandler implements ChangeHandler {

        @Override
        public void onChange() {
            // Invalidates first so the list drops its current view of the data, then recomputes
            // the adapter count from the shared list.
            devicesAdapter.notifyDataSetInvalidated();
            devicesAdapter.notifyDataSetChanged();
        }

    }

}
