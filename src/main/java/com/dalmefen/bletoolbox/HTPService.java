/*
 * Keeps one Bluetooth LE GATT connection to a thermometer and turns its events into local
 * broadcasts that app components can listen for. A client binds, gets the instance through
 * LocalBinder, calls initialize() and connect(address), and then waits for GATT_CONNECTED and
 * GATT_SERVICES_DISCOVERED. After that it can turn on temperature indications or notifications, or
 * ask for single characteristic reads. Each result comes back later through mGattCallback and goes
 * out as an Intent whose action and extras keys are the constants declared here. The enable,
 * read_uuid_read_ and getTempType methods use mBluetoothGatt directly, so they must only be called
 * while a connection object exists.
 */
package com.dalmefen.bletoolbox;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HTPService extends Service {
	final static String TAG = "HTPService";

	/**
	 * Broadcast by both enable methods when the Health Thermometer service or the characteristic
	 * they need is absent on the device.
	 */
	public final static String DEVICE_DOES_NOT_SUPPORTED = "com.enzy.htpservice.DEVICE_DOES_NOT_SUPPORTED";

	/**
	 * Connection lifecycle actions. GATT_CONNECTED is sent before service discovery starts, so a
	 * client must wait for GATT_SERVICES_DISCOVERED before it looks up services.
	 */
	public final static String GATT_CONNECTED = "com.enzy.htpservice.GATT_CONNECTED";
	public final static String GATT_DISCONNECTED = "com.enzy.htpservice.GATT_DISCONNECTED";
	public final static String GATT_SERVICES_DISCOVERED = "com.enzy.htpservice.GATT_SERVICES_DISCOVERED";

	/**
	 * Sent from onDescriptorWrite. IND_RDY follows a CCC write on the temperature measurement
	 * characteristic, and SRV_RDY follows a CCC write on any other characteristic.
	 */
	public final static String IND_RDY = "com.enzy.htpservice.IND_RDY";
	public final static String SRV_RDY = "com.enzy.htpservice.SRV_RDY";

	/**
	 * Action for a parsed temperature packet. Its extras are the flag byte (EXF_VALUE), the float
	 * value (EX_VALUE), a six-int timestamp list that is empty when absent (EX_TIMESTAMPVALUE),
	 * and a type byte (EX_TEMTYPEVALUE).
	 */
	public final static String DATA_AVAILABLE = "com.enzy.htpservice.DATA_AVAILABLE";
	public final static String EX_VALUE = "com.enzy.htpservice.htmval";
	public final static String EXF_VALUE = "com.enzy.htpservice.htmfval";
	public final static String EX_TIMESTAMPVALUE = "com.enzy.htpservice.timestampval";
	public final static String EX_TEMTYPEVALUE = "com.enzy.htpservice.temptypeval";

	/**
	 * One action per readable characteristic, chosen in onCharacteristicRead. The extras keys that
	 * carry the values are set in broadcastUpdate(action, charac) and do not match these action
	 * strings.
	 */
	public final static String GET_temptypeval = "com.enzy.htpservice.GET_temptypeval";
	public final static String GET_manfname = "com.enzy.hrpservice.GET_manfname";
	public final static String GET_modelno = "com.enzy.hrpservice.GET_modelno";
	public final static String GET_serialno = "com.enzy.hrpservice.GET_serialno";
	public final static String GET_hwrev = "com.enzy.hrpservice.GET_hwrev";
	public final static String GET_fwrev = "com.enzy.hrpservice.GET_fwrev";
	public final static String GET_swrev = "com.enzy.hrpservice.GET_swrev";
	public final static String GET_systemid = "com.enzy.hrpservice.GET_systemid";
	public final static String GET_icdl = "com.enzy.hrpservice.GET_icdl";
	public final static String GET_pnpid = "com.enzy.hrpservice.GET_pnpid";

	/**
	 * Standard 16-bit Bluetooth SIG UUIDs expanded onto the Bluetooth base UUID: 0x1809 is the
	 * Health Thermometer service and 0x180A is Device Information.
	 */
	public final static UUID HTP_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");

	/**
	 * Client Characteristic Configuration descriptor (0x2902). Writing it tells the peripheral to
	 * start sending indications or notifications.
	 */
	public final static UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public final static UUID HTM_CHARAC = UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");
	public final static UUID TEMPERTURE_TYPE = UUID.fromString("00002A1D-0000-1000-8000-00805f9b34fb");
	public final static UUID INTERMEDIATE_TEMPERTURE = UUID.fromString("00002A1E-0000-1000-8000-00805f9b34fb");
	public final static UUID MEASUREMENT_INTERVAL = UUID.fromString("00002A21-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * The only connection this service holds. close() sets it to null, and every GATT operation
	 * here goes through it.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Remembered so that connect() with the same address can reuse the existing GATT object
	 * instead of opening a new one.
	 */
	private String mBluetoothDeviceAddress;
	public boolean isNoti = false;

	private final IBinder binder = new LocalBinder();

	/**
	 * Used by in-process clients, who cast the IBinder from onBind and call getService() to get a
	 * direct reference to this service.
	 */
	public class LocalBinder extends Binder {
		HTPService getService() {
			return HTPService.this;
		}
	}

	/**
	 * Closes the GATT connection when clients unbind, so the radio link does not outlive them.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Gets the BluetoothManager lazily and then always refreshes mBtAdapter from it. onCreate has
	 * already filled mBtAdapter from the default adapter, and this call replaces it. Returns false
	 * if either the manager or the adapter is unavailable.
	 */
	public boolean initialize() {

		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBtAdapter = mBluetoothManager.getAdapter();

		if (mBtAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Returns true once a connection attempt has started, not once the link is up. The real
	 * outcome arrives as GATT_CONNECTED or GATT_DISCONNECTED.
	 */
	public boolean connect(final String address) {
		if (mBtAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			// The reuse path passes on the result of BluetoothGatt.connect() for the remembered
			// device as it is.
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// Releases any previous GATT object before creating a new one, so only one connection
		// handle is held at a time.
		close();
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		// Stored after connectGatt, so a later connect() with the same address takes the reuse
		// branch while mBluetoothGatt is still set.
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Drops the link but keeps the GATT object, so connect() can reuse it. The callback then
	 * broadcasts GATT_DISCONNECTED. Use close() to release the object.
	 */
	public void disconnect() {
		if (mBtAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		if (mBluetoothGatt != null) {
			Log.d(TAG, "disconnect mBluetoothGatt");
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Setting the field to null makes the reuse branch in connect() unreachable until a new
	 * connectGatt, even though the stored address stays the same.
	 */
	public void close() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate() called");

		if (mBtAdapter == null) {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBtAdapter == null) {

			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy() called");
		// The GATT handle is released when the service is destroyed.
		mBtAdapter = null;
		if (mBluetoothGatt != null)
			mBluetoothGatt.close();
		super.onDestroy();
	}

	// Various callback methods defined by the BLE API.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		// The status argument is not checked; only newState picks the broadcast. The connected
		// branch broadcasts first and then calls discoverServices(), whose result comes back in
		// onServicesDiscovered. Connecting and disconnecting states send nothing.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = GATT_CONNECTED;
				broadcastUpdate(intentAction);
				Log.i(TAG, "Connected to GATT server.");
				Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = GATT_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(intentAction);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only a successful discovery is broadcast. A failure is only logged, so a client
			// waiting for GATT_SERVICES_DISCOVERED receives nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "mBluetoothGatt = " + mBluetoothGatt);
				broadcastUpdate(GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		// The write status is only logged. The ready broadcast is chosen from the characteristic
		// that owns the CCC descriptor.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "onDescriptorWrite" + status);
			UUID mUuidCCC = descriptor.getUuid();
			if (mUuidCCC.equals(CCC)) {

				BluetoothGattCharacteristic mCharac = descriptor.getCharacteristic();
				UUID mUuidcharac = mCharac.getUuid();

				Log.i(TAG, "onDescriptorWrite CCC" + mUuidCCC);
				// For example, enableHT2A1CIndication writes the CCC of 0x2A1C and produces
				// IND_RDY, while enableHT2A1ENotification writes the CCC of 0x2A1E and produces
				// SRV_RDY.
				if (mUuidcharac.equals(HTM_CHARAC)) {

					broadcastUpdate(IND_RDY);
				} else {

					broadcastUpdate(SRV_RDY);
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic charac, int status) {
			UUID charUuid = charac.getUuid();
			Log.i(TAG, "onCharacteristicRead: " + charUuid);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "onCharacteristicRead fail: " + status);
			} else {

				if (charUuid.equals(TEMPERTURE_TYPE)) {
					broadcastUpdate(GET_temptypeval, charac);
				} else if (charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) {

					broadcastUpdate(GET_manfname, charac);
				} else if (charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING)) {

					broadcastUpdate(GET_modelno, charac);
				} else if (charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)) {

					broadcastUpdate(GET_serialno, charac);
				} else if (charUuid.equals(BleToolboxActivity.HW_REVISION_STRING)) {

					broadcastUpdate(GET_hwrev, charac);
				} else if (charUuid.equals(BleToolboxActivity.FW_REVISION_STRING)) {

					broadcastUpdate(GET_fwrev, charac);
				} else if (charUuid.equals(BleToolboxActivity.SW_REVISION_STRING)) {

					broadcastUpdate(GET_swrev, charac);
				} else if (charUuid.equals(BleToolboxActivity.SYSID)) {

					broadcastUpdate(GET_systemid, charac);
				} else if (charUuid.equals(BleToolboxActivity.ICDL)) {

					broadcastUpdate(GET_icdl, charac);
				} else if (charUuid.equals(BleToolboxActivity.PNPID)) {

					broadcastUpdate(GET_pnpid, charac);
				}
			}

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			UUID charUuid = characteristic.getUuid();
			Log.d(TAG, "onCharacteristicChanged " + charUuid);

			// Only temperature measurement and intermediate temperature updates are parsed.
			// Changes on other characteristics are logged and dropped.
			if (charUuid.equals(HTM_CHARAC) || charUuid.equals(INTERMEDIATE_TEMPERTURE)) {
				onCharChgBC(gatt, characteristic);
			}

		}

	};

	/**
	 * Parses one temperature packet and broadcasts it as DATA_AVAILABLE. The packet has a flags
	 * byte at offset 0 and a 4-byte IEEE-11073 FLOAT at offset 1. An optional 7-byte timestamp
	 * follows at offset 5, then an optional one-byte temperature type. The payload must hold at
	 * least those 5 leading bytes.
	 */
	public void onCharChgBC(BluetoothGatt gatt, BluetoothGattCharacteristic charac) {
		UUID charUuid = charac.getUuid();
		Log.d(TAG, "onCharChgBC " + charUuid);
		final Intent intent = new Intent(DATA_AVAILABLE);

		Bundle mBundle = new Bundle();
		ArrayList<Integer> timestampVal = new ArrayList<Integer>();

		byte temptype = 0;
		int length = charac.getValue().length;
		Log.i(TAG, "characteristic length " + length);

		// Bit 7 is free in the protocol flags, so it is used to tag intermediate readings. For
		// example, an intermediate packet with flags 0x06 gives htmfval 0x86, which is -122 as a
		// signed byte, while a final packet keeps 0x06. Bit 0 (the unit flag) passes through
		// unchanged for receivers.
		byte measuretype = charUuid.equals(HTM_CHARAC) ? (byte) 0x00 : (byte) 0x80;

		// htm flag
		byte htmfval = (byte) (measuretype | charac.getValue()[0]);
		Log.i(TAG, "get htmfval " + htmfval);

		// htm value float type
		float htmval = charac.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 1);
		Log.i(TAG, "get htmval " + htmval);

		// timestamp optional field 7 bytes
		int mOff = 5;
		// Flag bit 1 marks a timestamp: a little-endian UINT16 year, then one byte each for month,
		// day, hours, minutes and seconds. mOff then moves past those 7 bytes, so the type byte is
		// read from offset 12 when a timestamp is present and from offset 5 when it is not.
		if ((htmfval & 0x02) == 2) {

			int year = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, mOff);
			int month = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, mOff + 2);
			int day = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, mOff + 3);
			int hours = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, mOff + 4);
			int minutes = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, mOff + 5);
			int seconds = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, mOff + 6);

			timestampVal.add(year);
			timestampVal.add(month);
			timestampVal.add(day);
			timestampVal.add(hours);
			timestampVal.add(minutes);
			timestampVal.add(seconds);
			mOff += 7;
			Log.i(TAG, "get timestampVal " + timestampVal);
		}

		// temp type
		if ((htmfval & 0x04) == 4) {

			temptype = charac.getValue()[mOff];
			Log.i(TAG, "get temptype " + temptype);
		}

		mBundle.putByte(EXF_VALUE, htmfval);
		mBundle.putFloat(EX_VALUE, htmval);
		mBundle.putIntegerArrayList(EX_TIMESTAMPVALUE, timestampVal);
		mBundle.putByte(EX_TEMTYPEVALUE, temptype);

		intent.putExtras(mBundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	/**
	 * Sends a bare action with no extras, for state changes that carry no data.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Picks the extra's key and type from the characteristic UUID. Manufacturer name and ICDL go
	 * out as raw bytes, System ID and PnP ID as hex text, the rest as strings decoded from offset
	 * 0. An unmatched UUID is still
	 * broadcast with no extras.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic charac) {
		final Intent intent = new Intent(action);
		UUID charUuid = charac.getUuid();

		Bundle mBundle = new Bundle();
		Log.i(TAG, "broadcastUpdate with charc: " + charac.getUuid());
		Log.i(TAG, "broadcastUpdate with charc: " + action);

		// The whole characteristic value goes out as a byte array under EX_TEMTYPEVALUE.
		// DATA_AVAILABLE uses the same key for a single byte, so receivers must call getByteArray
		// here and getByte there.
		if (charUuid.equals(TEMPERTURE_TYPE)) {
			Log.d(TAG, String.format("TEMPERTURE_TYPE: %d", charac.getValue()[0]));

			mBundle.putByteArray(EX_TEMTYPEVALUE, charac.getValue());
			intent.putExtras(mBundle);
		} else if (charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) {

			mBundle.putByteArray("com.enzy.ble.manfname", charac.getValue());
			intent.putExtras(mBundle);
		} else if (charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING)) {

			// getStringValue(0) decodes the value from offset 0 to its end as a string.
			mBundle.putString("com.enzy.ble.modelstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		} else if (charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)) {

			mBundle.putString("com.enzy.ble.serialstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		} else if (charUuid.equals(BleToolboxActivity.HW_REVISION_STRING)) {

			mBundle.putString("com.enzy.ble.hwrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		} else if (charUuid.equals(BleToolboxActivity.FW_REVISION_STRING)) {

			mBundle.putString("com.enzy.ble.fwrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		} else if (charUuid.equals(BleToolboxActivity.SW_REVISION_STRING)) {

			mBundle.putString("com.enzy.ble.swrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		} else if (charUuid.equals(BleToolboxActivity.SYSID)) {

			mBundle.putString("com.enzy.ble.systemidstring", BleToolboxActivity.hexString(charac.getValue()));
			intent.putExtras(mBundle);
		} else if (charUuid.equals(BleToolboxActivity.ICDL)) {

			mBundle.putByteArray("com.enzy.ble.icdl", charac.getValue());
			intent.putExtras(mBundle);
		} else if (charUuid.equals(BleToolboxActivity.PNPID)) {

			mBundle.putString("com.enzy.ble.pnpidstring", BleToolboxActivity.hexString(charac.getValue()));
			intent.putExtras(mBundle);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Starts an asynchronous read, whose value arrives through onCharacteristicRead and a GET_
	 * broadcast. Android allows one pending GATT operation at a time, and the boolean from
	 * readCharacteristic is not passed back to the caller.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBtAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		showMessage("readCharacteristic " + characteristic.getUuid());
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Retrieves the GATT services of the connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes
	 * successfully.
	 * 
	 * @return the list of supported services, or {@code null} if there is no
	 *         GATT connection.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// Before discovery has finished, the returned list can be empty even while connected.
		if (mBluetoothGatt == null)
			return null;

		return mBluetoothGatt.getServices();
	}

	/*
	 * read a specified uuid charachteristic
	 */
	public boolean read_uuid_read_29(BluetoothDevice device) {
		boolean rtn = false;
		BluetoothGattCharacteristic mMNS = null;

		Log.i(TAG, "read 0x2A29 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {

			mMNS = mDI.getCharacteristic(BleToolboxActivity.MANUFATURE_NAME_STRING);

			if (mMNS == null) {
				Log.e(TAG, "Manufacture Name String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mMNS);
				rtn = true;
			}
		}

		return rtn;
	}

	/*
	 * read a specified uuid charachteristic
	 */
	public boolean read_uuid_read_24(BluetoothDevice device) {
		boolean rtn = false;
		BluetoothGattCharacteristic mMNS = null;
		Log.i(TAG, "read 0x2A24 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			mMNS = mDI.getCharacteristic(BleToolboxActivity.MODEL_NUMBER_STRING);
			if (mMNS == null) {
				Log.e(TAG, "Model Number String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mMNS);
				rtn = true;
			}
		}
		return rtn;
	}

	/*
	 * read a specified uuid charachteristic
	 */
	public boolean read_uuid_read_25(BluetoothDevice device) {
		boolean rtn = false;
		BluetoothGattCharacteristic mSNS = null;
		Log.i(TAG, "read 0x2A25 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if (mDI != null) {

			mSNS = mDI.getCharacteristic(BleToolboxActivity.SERIAL_NUMBER_STRING);

			if (mSNS != null) {

				mBluetoothGatt.readCharacteristic(mSNS);
				rtn = true;
			}
		}
		return rtn;
	}

	/*
	 * read a specified uuid charachteristic
	 */
	public boolean read_uuid_read_27(BluetoothDevice device) {
		boolean rtn = false;
		BluetoothGattCharacteristic mSNS = null;
		Log.i(TAG, "read 0x2A27 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {

			mSNS = mDI.getCharacteristic(BleToolboxActivity.HW_REVISION_STRING);

			if (mSNS == null) {
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mSNS);
				rtn = true;
			}
		}
		return rtn;
	}

	/*
	 * read a specified uuid charachteristic
	 */
	public boolean read_uuid_read_26(BluetoothDevice device) {
		boolean rtn = false;
		BluetoothGattCharacteristic mSNS = null;
		Log.i(TAG, "read 0x2A26 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {

			mSNS = mDI.getCharacteristic(BleToolboxActivity.FW_REVISION_STRING);

			if (mSNS == null) {
				Log.e(TAG, "FW revision String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mSNS);
				rtn = true;
			}
		}
		return rtn;
	}

	/*
	 * read a specified uuid charachteristic
	 */
	public boolean read_uuid_read_28(BluetoothDevice device) {
		boolean rtn = false;
		BluetoothGattCharacteristic mSNS = null;
		Log.i(TAG, "read 0x2A28 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {

			mSNS = mDI.getCharacteristic(BleToolboxActivity.SW_REVISION_STRING);

			if (mSNS == null) {
				Log.e(TAG, "SW revision String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mSNS);
				rtn = true;
			}
		}
		return rtn;
	}

	/*
	 * read a specified uuid charachteristic
	 */
	public boolean read_uuid_read_23(BluetoothDevice device) {
		boolean rtn = false;
		BluetoothGattCharacteristic mSNS = null;
		Log.i(TAG, "read 0x2A23 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {

			mSNS = mDI.getCharacteristic(BleToolboxActivity.SYSID);

			if (mSNS == null) {
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mSNS);
				rtn = true;
			}
		}
		return rtn;
	}

	/*
	 * read a specified uuid charachteristic
	 */
	public boolean read_uuid_read_2A(BluetoothDevice device) {
		boolean rtn = false;
		BluetoothGattCharacteristic mICDL = null;
		Log.i(TAG, "read 0x2A2A uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {

			mICDL = mDI.getCharacteristic(BleToolboxActivity.ICDL);

			if (mICDL == null) {
				Log.e(TAG, "IEEE Characteristic data string Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mICDL);
				rtn = true;
			}
		}
		return rtn;
	}

	/*
	 * read a specified uuid charachteristic
	 */
	public boolean read_uuid_read_50(BluetoothDevice device) {
		boolean rtn = false;
		BluetoothGattCharacteristic mSNS = null;
		Log.i(TAG, "read 0x2A50 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {

			mSNS = mDI.getCharacteristic(BleToolboxActivity.PNPID);

			if (mSNS == null) {
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mSNS);
				rtn = true;
			}
		}
		return rtn;
	}

	/**
	 * Enabling takes two steps. setCharacteristicNotification lets the local stack deliver the
	 * updates, and the CCC write asks the peripheral to send them. The write completes with
	 * IND_RDY. Since only one GATT operation may be pending, a client should wait for IND_RDY
	 * before starting another write or read.
	 */
	public void enableHT2A1CIndication() {

		showMessage("enableHT2A1CIndication");
		BluetoothGattService NotiService = mBluetoothGatt.getService(HTP_SERVICE);
		if (NotiService == null) {
			showMessage("HRM service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic NotiChar = NotiService.getCharacteristic(HTM_CHARAC);
		if (NotiChar == null) {
			showMessage("HRM charateristic not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(NotiChar, true);
		BluetoothGattDescriptor descriptor = NotiChar.getDescriptor(CCC);
		// The measurement characteristic is subscribed with indications, which the peripheral
		// sends with acknowledgement.
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Same two steps as enableHT2A1CIndication, but for intermediate temperature and with
	 * notifications. The write completes with SRV_RDY, and the parsed readings arrive as
	 * DATA_AVAILABLE with bit 7 set in the flags.
	 */
	public void enableHT2A1ENotification() {

		showMessage("enableHRMNotification");
		BluetoothGattService NotiService = mBluetoothGatt.getService(HTP_SERVICE);
		if (NotiService == null) {
			showMessage("HRM service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic NotiChar = NotiService.getCharacteristic(INTERMEDIATE_TEMPERTURE);
		if (NotiChar == null) {
			showMessage("HRM charateristic not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}

		mBluetoothGatt.setCharacteristicNotification(NotiChar, true);
		BluetoothGattDescriptor descriptor = NotiChar.getDescriptor(CCC);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);

	}

	/**
	 * Starts a read of the temperature type characteristic and returns true if it was issued. The
	 * value arrives as GET_temptypeval, with the full byte array under EX_TEMTYPEVALUE.
	 */
	public boolean getTempType() {
		boolean rtn = false;
		BluetoothGattCharacteristic mTempTypecharac = null;
		Log.i(TAG, "getTempType");
		BluetoothGattService mHTP = mBluetoothGatt.getService(HTP_SERVICE);

		if (mHTP == null)
			Log.e(TAG, "getTempType: mHTP = null");
		else {

			mTempTypecharac = mHTP.getCharacteristic(TEMPERTURE_TYPE);

			if (mTempTypecharac == null)
				Log.e(TAG, "getTempType: mTempTypecharac = null");
			else {

				mBluetoothGatt.readCharacteristic(mTempTypecharac);
				rtn = true;
			}
		}
		return rtn;
	}

	/**
	 * Every message is logged at error level, including routine progress messages.
	 */
	private void showMessage(String msg) {
		Log.e(TAG, msg);
	}
}
