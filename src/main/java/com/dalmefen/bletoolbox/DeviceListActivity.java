/*
 * Lets the user pick a nearby BLE device that advertises one of the services the caller asked for.
 * onCreate reads the wanted UUID strings from the intent, sets up the list and the cancel button,
 * and starts a legacy LE scan at once. Each scan result is parsed by isScanUuid on the scan
 * callback thread, and only matches are posted to the UI thread, where addDevice keeps one row per
 * address and refreshes the adapter. Picking a row or backing out stops the scan before finishing,
 * and onDestroy stops it again in case neither path ran.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Popup window that scans for BLE devices. Only devices advertising one of the service UUIDs the
 * caller passes under "com.ble.spservice.SRV_UUID" are listed. A tap on a row returns the
 * device's address String under BluetoothDevice.EXTRA_DEVICE with RESULT_OK; cancel and back
 * return RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    public static final String TAG = "DeviceList";
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of this screen
     * is alive.
     */
    public static DeviceListActivity currentActobj;

    private BluetoothAdapter mBtAdapter = null;
    /**
     * Filled from the caller's intent in onCreate; isScanUuid loops over it for every
     * advertisement without a null check, so callers are expected to pass the extra.
     */
    private String[] mScanUuid = null;
    /**
     * Holds startLeScan's result, so it is true only while a scan actually started;
     * scanLeDevice(false) checks it so stopLeScan runs at most once per started scan.
     */
    private boolean mScanning = false;

    /**
     * One row per address. A device seen again only updates its RSSI.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
    /**
     * Latest RSSI per address, read by getView; a repeat sighting of the same device overwrites
     * the previous value.
     */
    private Map<String, Integer> devRssiValues = new HashMap<String, Integer>();
    private DeviceAdapter deviceAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        currentActobj = this;

        mScanUuid = getIntent().getStringArrayExtra("com.ble.spservice.SRV_UUID");
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();

        // The adapter wraps deviceList itself rather than a copy, so addDevice only has to notify
        // it after changing the list.
        deviceAdapter = new DeviceAdapter(this, deviceList);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        // The empty view stays visible until the first matching device is added.
        newDevicesListView.setEmptyView(findViewById(R.id.empty));
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reuses the back handling, so both paths stop the scan and return
                // RESULT_CANCELED.
                onBackPressed();
            }
        });

        // There is no timeout: the scan runs until a row is picked, back or cancel is pressed, or
        // the activity is destroyed.
        scanLeDevice(true);
    }

    /**
     * Starting stores startLeScan's result, so a refused start leaves mScanning false and a later
     * stop does nothing. Stopping is skipped when no scan is running, which makes the repeated
     * stops from onItemClick, onBackPressed and onDestroy harmless.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mScanning = mBtAdapter.startLeScan(mLeScanCallback);
            Log.d(TAG, "startLeScan " + mScanning);
        } else if (mScanning) {
            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Filtering runs on the scan callback thread before any UI work, so devices without a
            // requested service never reach the list.
            if (!isScanUuid(scanRecord)) {
                return;
            }
            // deviceList and the adapter are only touched on the UI thread, which is why the add
            // is posted there instead of run here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device, rssi);
                }
            });
        }
    };

    /**
     * Linear search by address. For a device already listed only the RSSI map changes, and
     * notifyDataSetChanged redraws its row with the new value; a new address is appended at the
     * end.
     */
    private void addDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;
        for (BluetoothDevice listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        devRssiValues.put(device.getAddress(), rssi);
        if (!deviceFound) {
            deviceList.add(device);
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * True when the advertising data lists one of the requested services, in a 16-bit (types 0x02,
     * 0x03) or a 128-bit (types 0x06, 0x07) service UUID list. Both are little-endian.
     */
    private boolean isScanUuid(byte[] scanRecord) {
        List<UUID> advertised = new ArrayList<UUID>();
        int pos = 0;
        // Walks the advertising structures. Each starts with a length byte that counts the type
        // byte plus the data. The loop stops at a zero length, which marks padding, at the end of
        // the array, or when no type byte follows the length.
        while (scanRecord != null && pos + 1 < scanRecord.length && scanRecord[pos] != 0) {
            int len = scanRecord[pos] & 0xFF;
            int type = scanRecord[pos + 1] & 0xFF;
            // Clamps the structure's end to the array, so a length that overruns the record only
            // reads the bytes that are present.
            int end = Math.min(pos + 1 + len, scanRecord.length);
            if (type == 0x02 || type == 0x03) {
                for (int i = pos + 2; i + 1 < end; i += 2) {
                    // Example: bytes 0x34, 0x12 give 0x1234, which the format below turns into
                    // 00001234-0000-1000-8000-00805f9b34fb, the Bluetooth base UUID with the short
                    // value inserted.
                    int uuid16 = (scanRecord[i] & 0xFF) | ((scanRecord[i + 1] & 0xFF) << 8);
                    advertised.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                }
            } else if (type == 0x06 || type == 0x07) {
                // Each 128-bit UUID takes 16 bytes; a trailing partial entry fails the i + 15 <
                // end test and is skipped.
                for (int i = pos + 2; i + 15 < end; i += 16) {
                    ByteBuffer buf = ByteBuffer.wrap(scanRecord, i, 16).order(ByteOrder.LITTLE_ENDIAN);
                    // The bytes come least significant first, so the first little-endian long is
                    // the low half and the second the high half, matching UUID(msb, lsb).
                    long lsb = buf.getLong();
                    long msb = buf.getLong();
                    advertised.add(new UUID(msb, lsb));
                }
            }
            // Skips the length byte plus the len bytes it counts, landing on the next structure's
            // length byte.
            pos += len + 1;
        }
        // Matching uses UUID equality, so letter case in the caller's strings does not matter; a
        // malformed string makes UUID.fromString throw.
        for (String uuid : mScanUuid) {
            if (advertised.contains(UUID.fromString(uuid))) {
                return true;
            }
        }
        return false;
    }

    private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The address string is returned rather than the device object; the caller rebuilds
            // the device from it.
            BluetoothDevice device = deviceList.get(position);
            // The scan is stopped before finishing so no callback posts into a closing activity.
            scanLeDevice(false);
            Intent result = new Intent();
            result.putExtra(BluetoothDevice.EXTRA_DEVICE, device.getAddress());
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        scanLeDevice(false);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDestroy() {
        scanLeDevice(false);
        currentActobj = null;
        super.onDestroy();
    }

    /**
     * Shares the activity's deviceList, so rows appear as soon as addDevice notifies; getItemId is
     * simply the position.
     */
    class DeviceAdapter extends BaseAdapter {
        Context context;
        List<BluetoothDevice> devices;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView when given. Every field is set on each call, including hiding
            // the paired label, so a reused row never keeps another device's name, RSSI or bond
            // label.
            ViewGroup vg = (convertView != null) ? (ViewGroup) convertView
                    : (ViewGroup) inflater.inflate(R.layout.device_element, parent, false);
            BluetoothDevice device = devices.get(position);
            ((TextView) vg.findViewById(R.id.name)).setText(device.getName());
            ((TextView) vg.findViewById(R.id.address)).setText(device.getAddress());
            ((TextView) vg.findViewById(R.id.rssi)).setText("RSSI: " + devRssiValues.get(device.getAddress()));
            TextView paired = (TextView) vg.findViewById(R.id.paired);
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                paired.setText(R.string.paired);
                paired.setVisibility(View.VISIBLE);
            } else {
                paired.setVisibility(View.GONE);
            }
            return vg;
        }
    }
}
