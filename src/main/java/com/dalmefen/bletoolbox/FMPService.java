/*
 * Runs as a bound Android service that owns one GATT connection to a BLE peripheral and turns its
 * asynchronous callbacks into local broadcasts. A client binds through LocalBinder, then calls
 * initialize() and connect(address). Once the callback reports the link is up, it starts service
 * discovery, and GATT_SERVICES_DISCOVERED tells the client the helpers can now find their
 * services. The check, read and write helpers only issue requests on the shared mBluetoothGatt.
 * Results come back later in mGattCallback, which maps characteristic and service UUIDs to an
 * action string and passes the value to broadcastUpdate, which packs it into an Intent under a
 * per-action extra key.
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

import java.util.List;
import java.util.UUID;

public class FMPService extends Service {
	
	static final String TAG = "FMPService";

	// Bluetooth
	private BluetoothManager mBluetoothManager = null;
	/**
	 * Set by onCreate from the default adapter and again by initialize(); onDestroy clears it.
	 * While it is null, connect, disconnect and readCharacteristic return without acting.
	 */
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * The one live connection: connect replaces it, and close() (also reached through onUnbind)
	 * releases it and sets it to null. The check, read and write helpers call straight into it, so
	 * they need a connect that has already produced a connection.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Address from the last connect that opened a connection; a later connect with the same
	 * address reuses mBluetoothGatt instead of opening a new one.
	 */
	private String mBluetoothDeviceAddress;
	public boolean isNoti = false;
	/**
	 * Last value from onReadRemoteRssi, kept here so the one-argument broadcastUpdate can attach
	 * it under EX_RSSI.
	 */
	private int mReadRssi = 0;
	
	// Broadcaster Actions ==========
	public static final String DEVICE_DOES_NOT_SUPPORTED = 
			"com.enzy.fmpservice.DEVICE_DOES_NOT_SUPPORTED";

	/**
	 * Connection-state actions, sent through the one-argument broadcastUpdate with no extras.
	 */
	public static final String GATT_CONNECTED =
			"com.enzy.fmpservice.GATT_CONNECTED";
	public static final String GATT_DISCONNECTED =
            "com.enzy.fmpservice.GATT_DISCONNECTED";
	public static final String GATT_SERVICES_DISCOVERED =
            "com.enzy.fmpservice.GATT_SERVICES_DISCOVERED";
	public static final String DATA_AVAILABLE =
            "com.enzy.fmpservice.DATA_AVAILABLE";

	/**
	 * GATT_CHK* actions come from onDescriptorRead after a Check_* call and carry no value; GET_*
	 * actions come from onCharacteristicRead with the value attached by the two-argument
	 * broadcastUpdate.
	 */
	public static final String GATT_CHKIAS =
            "com.enzy.fmpservice.GATT_CHKIAS";
	public static final String GET_ialval =
            "com.enzy.fmpservice.GET_ialval";
	public static final String GATT_CHKLLS =
            "com.enzy.fmpservice.GATT_CHKLLS";
	public static final String GET_llsval =
            "com.enzy.fmpservice.GET_llsval";
	public static final String GATT_CHKTPS =
            "com.enzy.fmpservice.GATT_CHKTPS";
	public static final String GET_tpval =
            "com.enzy.fmpservice.GET_tpval";
	public static final String GET_manfname =
            "com.enzy.fmpservice.GET_manfname";
	public static final String GET_modelno =
            "com.enzy.fmpservice.GET_modelno";
	public static final String GET_serialno =
            "com.enzy.fmpservice.GET_serialno";
	public static final String GET_hwrev =
            "com.enzy.fmpservice.GET_hwrev";
	public static final String GET_fwrev =
            "com.enzy.fmpservice.GET_fwrev";
	public static final String GET_swrev =
            "com.enzy.fmpservice.GET_swrev";
	public static final String GET_systemid =
            "com.enzy.fmpservice.GET_systemid";
	public static final String GET_icdl =
            "com.enzy.fmpservice.GET_icdl";
	public static final String GET_pnpid =
            "com.enzy.fmpservice.GET_pnpid";
	

	/**
	 * Carries the signal strength as an int under EX_RSSI.
	 */
	public static final String GET_rssival =
            "com.enzy.fmpservice.GET_rssival";
	
	
	// Broadcaster Data ==========
	public static final String EX_IALVALUE = "com.enzy.ble.fmpservice.ialval";
	/**
	 * Extra keys for the alert level and Tx power values; each holds the characteristic's raw byte
	 * array, so a HIGH_ALERT reading arrives as the one-byte array {0x02}.
	 */
	public static final String EX_LLSVALUE = "com.enzy.ble.fmpservice.llsval";
	public static final String EX_TPVALUE = "com.enzy.ble.fmpservice.tpval";
	public static final String EX_RSSI = "com.enzy.ble.fmpservice.RSSI";
	
	
	// ========== BLE services ==========
	public final static UUID IAS_SERVICE =
			UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public final static UUID LLS_SERVICE = 
			UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
	public final static UUID TPS_SERVICE =
			UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_INFORMATION  =
			UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");


	// ========== servie Characteristic ==========
	public final static UUID CCC =
			UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * AL_CHARAC appears under both IAS_SERVICE and LLS_SERVICE, so the callbacks also compare the
	 * parent service UUID to tell the two apart; TP_CHARAC is matched on its own UUID. CCC is the
	 * descriptor the Check_* helpers read.
	 */
	public final static UUID AL_CHARAC =
			UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");
	public final static UUID TP_CHARAC  =
            UUID.fromString("00002A07-0000-1000-8000-00805f9b34fb");

	// Alert Levels
	public final static byte NO_ALERT = 0x00;
	/**
	 * One-byte values for Write_IAS_AL_CHARC and Write_LLS_AL_CHARC.
	 */
	public final static byte MILD_ALERT = 0x01;
	public final static byte HIGH_ALERT = 0x02;
	
	/**
	 * close() sets mBluetoothGatt to null, so after an unbind the next connect to the same address
	 * opens a new connection rather than taking the reuse path.
	 */
	@Override
	public boolean onUnbind(Intent intent){
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called such that resources are cleaned up
		// properly.  In this particular example, close() is invoked when the
		// UI is disconnected from the Service.
		close();
		return super.onUnbind(intent);
	}

	// Implements callback methods for GATT events that the app cares about.  For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Only CONNECTED and DISCONNECTED are handled, and status is not checked. On connect it
		// broadcasts first and then starts discovery on the mBluetoothGatt field; the
		// discoverServices call is part of the log message, so dropping that log line would also
		// stop discovery.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;
			
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = GATT_CONNECTED;
				broadcastUpdate(intentAction);
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				Log.i(TAG, 
						"Attempting to start service discovery:" +
							mBluetoothGatt.discoverServices());
				
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = GATT_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(intentAction);
			}
		}

		// Only a successful discovery is broadcast; on failure the client gets no broadcast, only
		// a log entry.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "mBluetoothGatt = " + mBluetoothGatt );
				broadcastUpdate(GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		// Stores then broadcasts without checking status, so a failed RSSI read still sends
		// GET_rssival with whatever rssi was passed in.
		@Override
		public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status) {
			mReadRssi = rssi;
			broadcastUpdate(GET_rssival);
		}
		
		@Override
		public void onDescriptorWrite (BluetoothGatt gatt, 
						BluetoothGattDescriptor descriptor, int status) {	
			
			Log.i(TAG, "onDescriptorWrite" + status);
		}
		
		// Completes Check_IAS, Check_LLS and Check_TPS. The descriptor's value is not forwarded:
		// the broadcast only says which check finished, and the status is only logged, so a failed
		// read still produces a GATT_CHK* action.
		@Override
		public void onDescriptorRead (BluetoothGatt gatt, 
						BluetoothGattDescriptor descriptor, int status) {
			
			Log.i(TAG, "onDescriptorRead" + status);
			
			BluetoothGattCharacteristic mFMcharac  = descriptor.getCharacteristic();
			BluetoothGattService mFMS = mFMcharac.getService();
			UUID mUuidcharac = mFMcharac.getUuid();
			UUID mUuidserivce = mFMS.getUuid();
			Log.i(TAG, "onDescriptorRead " + mUuidcharac);
			// AL_CHARAC under IAS gives GATT_CHKIAS and under LLS gives GATT_CHKLLS; TP_CHARAC
			// matches under any service; any other descriptor is dropped without a broadcast.
			if (mUuidcharac.equals(AL_CHARAC) &&
				mUuidserivce.equals(IAS_SERVICE)){ 
				// IAS characteristic Value
				broadcastUpdate(GATT_CHKIAS); 
			}
			else if ( mUuidcharac.equals(AL_CHARAC ) &&
										mUuidserivce.equals(LLS_SERVICE)) {
				// LLS characteristic Value
				broadcastUpdate(GATT_CHKLLS);
			}
			else if (mUuidcharac.equals(TP_CHARAC)) { // TPS characteristic Value
				broadcastUpdate(GATT_CHKTPS);
			}
		}

		// Routes a completed read to a GET_* action by characteristic UUID, and for AL_CHARAC also
		// by service. A failed read is only logged, so a client waiting for that value receives
		// nothing. A read of a characteristic not listed here is also dropped silently.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic charac,
				int status) {

			UUID charUuid = charac.getUuid();
			BluetoothGattService mFMS = charac.getService();
			UUID mUuidserivce = mFMS.getUuid();
			
			Log.i(TAG, "onCharacteristicRead: " + charUuid); 
			
			
			if (status != BluetoothGatt.GATT_SUCCESS){
				Log.i(TAG, "onCharacteristicRead fail: "+status); 
			}
			else {
				if (charUuid.equals(AL_CHARAC ) &&
										mUuidserivce.equals(IAS_SERVICE)){ 
					// IAS characteristic Value
					broadcastUpdate(GET_ialval, charac); 
				}
				else if ( charUuid.equals(AL_CHARAC ) &&
										mUuidserivce.equals(LLS_SERVICE)) {
					// LLS characteristic Value
					broadcastUpdate(GET_llsval, charac);
				}
				else if (charUuid.equals(TP_CHARAC)) { // TPS characteristic Value
					broadcastUpdate(GET_tpval, charac);
				}
				else if (charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) { 
					broadcastUpdate(GET_manfname, charac);
				}
				else if (charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING)) { 
					broadcastUpdate(GET_modelno, charac);
				}
				else if (charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)) { 
					broadcastUpdate(GET_serialno, charac);
				}
				else if (charUuid.equals(BleToolboxActivity.HW_REVISION_STRING)) { 
					broadcastUpdate(GET_hwrev, charac);
				}
				else if (charUuid.equals(BleToolboxActivity.FW_REVISION_STRING)) { 
					broadcastUpdate(GET_fwrev, charac);
				}
				else if (charUuid.equals(BleToolboxActivity.SW_REVISION_STRING)) { 
					broadcastUpdate(GET_swrev, charac);
				}
				else if (charUuid.equals(BleToolboxActivity.SYSID)) { 
					broadcastUpdate(GET_systemid, charac);
				}
				else if (charUuid.equals(BleToolboxActivity.ICDL)) { 
					broadcastUpdate(GET_icdl, charac);
				}
				else if (charUuid.equals(BleToolboxActivity.PNPID)) { 
					broadcastUpdate(GET_pnpid, charac);
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic ) {
			// Notifications are only logged and never broadcast, so clients see new values only
			// through explicit reads.
			UUID charUuid = characteristic.getUuid();

			Log.d(TAG, "onCharacteristicChanged " + charUuid); 
			
		}
	};// End of mGattCallback()

	// ========== Binder ==========
	// class used for the client binder
	public class LocalBinder extends Binder {
		/**
		 * Hands back the running instance so a client in the same process can call its methods
		 * directly.
		 */
		FMPService getService() {
			return FMPService.this;
		}
	}
	
	/**
	 * One binder object, returned by every onBind call.
	 */
	private final IBinder binder = new LocalBinder();
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	
	/**
	 * Looks up the BluetoothManager once and then refreshes mBtAdapter from it on every call.
	 * Returns false if either is unavailable; connect only needs mBtAdapter, which onCreate may
	 * already have set.
	 */
	public boolean initialize() {		
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) 
					getSystemService(Context.BLUETOOTH_SERVICE);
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
	 * Returns true when a connection attempt has started, not when the link is up; the outcome
	 * arrives later as GATT_CONNECTED or GATT_DISCONNECTED. A null address or adapter returns
	 * false without touching the current connection.
	 */
	public boolean connect(final String address) {
		if (mBtAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized "
					+ "or unspecified address.");
			return false;
		}

		// Previously connected device.  Try to reconnect.
		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			// Reuse needs mBluetoothGatt still open; after close() it is null, and control falls
			// through to a new connection even for the same address.
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}

		// An address string that is not a valid Bluetooth address makes getRemoteDevice throw
		// IllegalArgumentException instead of returning null.
		final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// Releases any connection to a different device before opening the new one, so the service
		// never holds two GATT objects.
		close();
		// We want to directly connect to the device, 
		// so we are setting the autoConnect parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		// Recorded after connectGatt, so the next connect with this address takes the reuse branch
		// above.
		mBluetoothDeviceAddress = address;
		return true;
	}
	
	/**
	 * Drops the link but keeps mBluetoothGatt, so connect with the same address can reconnect
	 * through it; GATT_DISCONNECTED follows from the callback.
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
	 * Releases the connection and sets the field to null; the helpers then need a new connect
	 * before they can be called.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = null;
	}
	
	//@_lifecycle_@ --- onCreate, onDestroy
	@Override
	public void onCreate() {
		// Picks up the default adapter early, so connect can work before initialize() is called;
		// on hardware without Bluetooth the field stays null.
		Log.d(TAG, "onCreate() called");
				
		if(mBtAdapter == null) {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if(mBtAdapter == null) {
			}	
		}
	}
	
	/**
	 * Closes any open connection and clears the adapter reference before the service goes away.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy() called");
		mBtAdapter = null;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}

		super.onDestroy();
	}
	
	// ========== Broadcast ==========
	private void broadcastUpdate(final String action) {
		// Used for events with no characteristic. Only GET_rssival gets an extra (the int from
		// mReadRssi under EX_RSSI); every other action goes out empty. LocalBroadcastManager
		// delivers only to receivers registered in this app's process.
		final Intent intent = new Intent(action);
		Bundle mBundle = new Bundle();
		
		if (action.equals(GET_rssival)) { 
			mBundle.putInt(EX_RSSI, mReadRssi);
			intent.putExtras(mBundle);
		}
			
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Chooses the extra by the characteristic's UUID: alert level, Tx power, manufacturer name and
	 * ICDL go out as raw bytes; model, serial and revision strings are decoded from offset 0;
	 * System ID and PnP ID pass through BleToolboxActivity.hexString. A characteristic that
	 * matches no branch is still broadcast, with no extras.
	 */
	private void broadcastUpdate(final String action, 
							final BluetoothGattCharacteristic charac) {
		final Intent intent = new Intent(action);
		UUID charUuid = charac.getUuid();
		Bundle mBundle = new Bundle();
		
		// AL_CHARAC also needs the action, because the same UUID comes from IAS and LLS and only
		// the caller's action records which service it was. Example: a value of {0x01} logs
		// "AL_CHARAC/IAS: 1". With an empty value, reading byte 0 for the log throws before
		// anything is sent.
		if (charUuid.equals(AL_CHARAC ) && 
					action.equals(GET_ialval)) { 
			// IAS characteristic Value
			Log.d(TAG, String.format("AL_CHARAC/IAS: %d", 
											charac.getValue()[0]));
			
			mBundle.putByteArray(EX_IALVALUE, charac.getValue());
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(AL_CHARAC )&& 
					action.equals(GET_llsval)) { 
			// LLS characteristic Value
			Log.d(TAG, String.format("LLS_CHARAC/LLS: %d", 
											charac.getValue()[0]));
			
			mBundle.putByteArray(EX_LLSVALUE, charac.getValue());
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(TP_CHARAC) && 
								action.equals(GET_tpval)) {
			// TPS characteristic Value
			mBundle.putByteArray(EX_TPVALUE, charac.getValue());
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) 
		{ 
			// The manufacturer name is sent as raw bytes, while most other Device Information
			// values are decoded to strings (System ID and PnP ID to hex text). Receivers must read
			// each key with the matching type
			// and the exact literal key.
			mBundle.putByteArray("com.enzy.ble.manfname", charac.getValue());
			intent.putExtras(mBundle);
			
		}
		else if (charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING)) 
		{ 
			// Decoded from offset 0, so the whole value becomes the string under this literal key.
			mBundle.putString("com.enzy.ble.modelstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)) 
		{ 
			mBundle.putString("com.enzy.ble.serialstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.HW_REVISION_STRING)) 
		{ 
			mBundle.putString("com.enzy.ble.hwrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.FW_REVISION_STRING)) 
		{ 
			mBundle.putString("com.enzy.ble.fwrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.SW_REVISION_STRING)) 
		{ 
			mBundle.putString("com.enzy.ble.swrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.SYSID)) 
		{ 
			// Sent as the text that BleToolboxActivity.hexString produces from the raw bytes, not
			// as a byte array.
			mBundle.putString("com.enzy.ble.systemidstring", BleToolboxActivity.hexString(charac.getValue()));
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.ICDL)) 
		{ 
			mBundle.putByteArray("com.enzy.ble.icdl", charac.getValue());
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.PNPID)) 
		{ 
			mBundle.putString("com.enzy.ble.pnpidstring", BleToolboxActivity.hexString(charac.getValue()));
			intent.putExtras(mBundle);
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	// ========== Utility ==========
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBtAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		showMessage("readCharacteristic " + characteristic.getUuid());
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null before a connect or after close(); otherwise it returns the list from the
		// last discovery.
		if (mBluetoothGatt == null)
			return null;

		return mBluetoothGatt.getServices();
	}
	
	// ========== utility ==========
	public boolean read_uuid_read_29(BluetoothDevice device){
		boolean res = false;
		
		Log.i(TAG, "read 0x2A29 uuid charachteristic");
		
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI==null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			
			BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(
					BleToolboxActivity.MANUFATURE_NAME_STRING);
			if(mMNS==null) {
				Log.e(TAG, "Manufacture Name String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mMNS);
				res = true;
			}
		}		
		return res;
	}
	
	
	/**
	 * Model number read; the value arrives as GET_modelno with a decoded string.
	 */
	public boolean read_uuid_read_24(BluetoothDevice device){
		
		boolean res = false;
		
			Log.i(TAG, "read 0x2A24 uuid charachteristic");
		
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if(mDI==null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			
			BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(
					BleToolboxActivity.MODEL_NUMBER_STRING);
			if(mMNS==null) {
				Log.e(TAG, "Model Number String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mMNS);
				res = true;
			}
		}		
		return res;
	}
	
	/**
	 * Unlike the other read_uuid_read_* helpers, a missing service or characteristic is not logged
	 * here; it just returns false.
	 */
	public boolean read_uuid_read_25(BluetoothDevice device){
		
		boolean res = false;
		
		Log.i(TAG, "read 0x2A25 uuid charachteristic");
		
		BluetoothGattService mDI =
						mBluetoothGatt.getService(DEVICE_INFORMATION);

		if(mDI!=null) {
			
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(
					BleToolboxActivity.SERIAL_NUMBER_STRING);
			if(mSNS!=null) {
				mBluetoothGatt.readCharacteristic(mSNS);
				res = true;
			}
		}		
		
		return res;
	}
	
	/**
	 * Hardware revision read; the result arrives as GET_hwrev.
	 */
	public boolean read_uuid_read_27(BluetoothDevice device){
		
		boolean res = false;
		
		Log.i(TAG, "read 0x2A27 uuid charachteristic");
		
		BluetoothGattService mDI =
					mBluetoothGatt.getService(DEVICE_INFORMATION);

		if(mDI==null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(
					BleToolboxActivity.HW_REVISION_STRING);
			if(mSNS==null) {
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mSNS);
				res = true;
			}
		}		
		
		return res;
	}
	
	/**
	 * Firmware revision read; the result arrives as GET_fwrev.
	 */
	public boolean read_uuid_read_26(BluetoothDevice device){
		
		boolean res = false;
		
		Log.i(TAG, "read 0x2A26 uuid charachteristic");
		
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if(mDI==null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(
				BleToolboxActivity.FW_REVISION_STRING);
			
			if(mSNS==null) {
				Log.e(TAG, "FW revision String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mSNS);
				res = true;
			}
		}
		
		return res;
	}
	
	/**
	 * Software revision read; the result arrives as GET_swrev.
	 */
	public boolean read_uuid_read_28(BluetoothDevice device){
		
		boolean res = false;
		
		Log.i(TAG, "read 0x2A28 uuid charachteristic");
		
		BluetoothGattService mDI =
						mBluetoothGatt.getService(DEVICE_INFORMATION);

		if(mDI==null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(
					BleToolboxActivity.SW_REVISION_STRING);
			if(mSNS==null) {
				Log.e(TAG, "SW revision String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mSNS);
				res = true;
			}
		}		
		
		return res;
	}
	
	/**
	 * System ID read; onCharacteristicRead sends it as GET_systemid, carried as hex text.
	 */
	public boolean read_uuid_read_23(BluetoothDevice device){
		
		boolean res = false;
		
		Log.i(TAG, "read 0x2A23 uuid charachteristic");
		
		BluetoothGattService mDI =
						mBluetoothGatt.getService(DEVICE_INFORMATION);

		if(mDI==null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(
					BleToolboxActivity.SYSID);
			if(mSNS==null) {
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mSNS);
				res = true;
			}
		}		
		
		return res;
	}
	
	/**
	 * ICDL read; it arrives as GET_icdl with the raw bytes, not text.
	 */
	public boolean read_uuid_read_2A(BluetoothDevice device){
		
		boolean res = false;
		
		Log.i(TAG, "read 0x2A2A uuid charachteristic");
		
		BluetoothGattService mDI =
						mBluetoothGatt.getService(DEVICE_INFORMATION);

		if(mDI==null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			
			BluetoothGattCharacteristic mICDL = mDI.getCharacteristic(
					BleToolboxActivity.ICDL);
			if(mICDL==null) {
				Log.e(TAG, "IEEE Characteristic data string Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mICDL);
				res = true;
			}
		}		
		
		return res;
	}
	
	  
	/**
	 * PnP ID read; it arrives as GET_pnpid as hex text.
	 */
	public boolean read_uuid_read_50(BluetoothDevice device){
		
		boolean res = false;
		
		Log.i(TAG, "read 0x2A50 uuid charachteristic");
		
		BluetoothGattService mDI =
						mBluetoothGatt.getService(DEVICE_INFORMATION);

		if(mDI==null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(
					BleToolboxActivity.PNPID);
			if(mSNS==null) {
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
			} else {
				mBluetoothGatt.readCharacteristic(mSNS);
				res = true;
			}
		}		
		
		return res;
	}
	
	/**
	 * Probes IAS by reading the CCC descriptor of its alert level characteristic; true means
	 * readDescriptor accepted the request, and GATT_CHKIAS follows from onDescriptorRead. A
	 * missing service, characteristic or descriptor, or a refused request, returns false with only
	 * a log entry and no DEVICE_DOES_NOT_SUPPORTED broadcast.
	 */
	public boolean Check_IAS( ){
		boolean res = false;
		
		Log.i(TAG, "Check_IAS ");
		
		BluetoothGattService mIAS = mBluetoothGatt.getService(IAS_SERVICE);
		
		if (mIAS == null) {
			Log.e(TAG, "IAS service not found!");
			return false;
		}
		
		BluetoothGattCharacteristic mALcharac = 
				mIAS.getCharacteristic(AL_CHARAC);
		if(mALcharac == null) {
			Log.e(TAG, "IAS Alert Level charateristic not found!");
		} else {
			
			BluetoothGattDescriptor mALccc = 
				mALcharac.getDescriptor(CCC);
			if (mALccc == null) {
				Log.e(TAG, "CCC for IAS Alert Level charateristic not found!");
			}else {
				if (!mBluetoothGatt.readDescriptor(mALccc)) {
					Log.e(TAG, "IAS readDescriptor() is failed");
				}
				else {
					res = true;
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Writes one byte, normally NO_ALERT, MILD_ALERT or HIGH_ALERT. It returns true once the write
	 * is issued, and no broadcast confirms it, because there is no write callback. A missing
	 * service or characteristic is reported as DEVICE_DOES_NOT_SUPPORTED.
	 */
	public boolean Write_IAS_AL_CHARC(byte alertlevel){
		boolean res = false;
		
		Log.i(TAG, "Write_IAS_AL_CHARC " + alertlevel);

		BluetoothGattService mIAS = mBluetoothGatt.getService(IAS_SERVICE);
		
		if (mIAS == null) {
			Log.e(TAG, "IAS service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
		} else {
			BluetoothGattCharacteristic mALcharac = 
						mIAS.getCharacteristic(AL_CHARAC);
					if(mALcharac == null) {
						Log.e(TAG, "IAS Alert Level charateristic not found!");	
						broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
					}
					else {
						// alertlevel is copied as given, so values outside NO_ALERT..HIGH_ALERT
						// are not rejected here.
						byte[]   value = new byte[1];
						value[0] = (byte) (alertlevel);
						mALcharac.setValue(value);
						mBluetoothGatt.writeCharacteristic(mALcharac);
						res = true;
					}
		}

		return res;
	}

	/**
	 * Same probe as Check_IAS on the LLS instance of AL_CHARAC; onDescriptorRead tells it apart by
	 * service and sends GATT_CHKLLS.
	 */
	public boolean Check_LLS( ){

		boolean res = false;
		
		Log.i(TAG, "Check_LLS ");
		
		BluetoothGattService mLLS = 
							mBluetoothGatt.getService(LLS_SERVICE);
		
		if (mLLS == null) {
			Log.e(TAG, "LLS service not found!");
		}
		else {
			BluetoothGattCharacteristic mALcharac1 = 
					mLLS.getCharacteristic(AL_CHARAC);
			if(mALcharac1 == null) {
				Log.e(TAG, "LLS Alter Level charateristic not found!");
			} else {
				
				BluetoothGattDescriptor mALccc1 = mALcharac1.getDescriptor(CCC);
				if (mALccc1 == null) {
					Log.e(TAG, "CCC for LLS Alter Level charateristic not found!");
				}else {
					if (!mBluetoothGatt.readDescriptor(mALccc1)) {
						Log.e(TAG, "LLS readDescriptor() is failed");
					}
					else {
						res = true;
					}
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Same steps as Write_IAS_AL_CHARC on the LLS service: a missing service or characteristic
	 * broadcasts DEVICE_DOES_NOT_SUPPORTED, and true only means the write was requested. Each call
	 * overwrites the characteristic's cached value before writing.
	 */
	public boolean Write_LLS_AL_CHARC(byte alertlevel){
		boolean res = false;
		
		Log.i(TAG, "Write_LLS_AL_CHARC " + alertlevel);
	
		BluetoothGattService mLLS = mBluetoothGatt.getService(LLS_SERVICE);
		
		if (mLLS == null) {
			Log.e(TAG, "LLS service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
		}
		else {
			BluetoothGattCharacteristic mALcharac = 
						mLLS.getCharacteristic(AL_CHARAC);
					if(mALcharac == null) {
						Log.e(TAG, "LLS Alert Level charateristic not found!");
						broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
					}
					else {
						byte[]   value = new byte[1];
						value[0] = (byte) (alertlevel);	
						mALcharac.setValue(value);	
						mBluetoothGatt.writeCharacteristic(mALcharac);	
						res = true;
					}
		}

		return res;
	}
	
	/**
	 * Probes TPS through the CCC of its Tx power characteristic; success leads to GATT_CHKTPS, and
	 * every failure path only logs.
	 */
	public boolean Check_TPS( ){
		
		boolean res = false;
		
		Log.i(TAG, "Check_TPS ");
		
		BluetoothGattService mTPS = mBluetoothGatt.getService(TPS_SERVICE);
		
		if (mTPS == null) {
			Log.e(TAG, "TPS service not found!");
		}
		else {
			BluetoothGattCharacteristic mTPcharac = 
				mTPS.getCharacteristic(TP_CHARAC);
			if(mTPcharac == null) {
				Log.e(TAG, "TPS Tx Power charateristic not found!");
			} else {
				BluetoothGattDescriptor mTPccc = 
					mTPcharac.getDescriptor(CCC);
				if (mTPccc == null) {
					Log.e(TAG, "CCC for TPS Tx Power charateristic not found!");
				}else {
					if (!mBluetoothGatt.readDescriptor(mTPccc)) {
						Log.e(TAG, "TPS readDescriptor() is failed");
					}
					else {

						res = true;
					}
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Reads the Tx power value itself; it arrives as GET_tpval with the raw bytes under
	 * EX_TPVALUE. The return value only says that the service and characteristic were found.
	 */
	public boolean Read_TxPower( ){
		boolean res = false;
		Log.i(TAG, "Read_TPS_TP_CHARC ");
		
		BluetoothGattService mTPS = mBluetoothGatt.getService(TPS_SERVICE);
		
		if (mTPS == null) {
			Log.e(TAG, "TPS service not found!");
		}
		else {
			BluetoothGattCharacteristic mTPcharac = 
								mTPS.getCharacteristic(TP_CHARAC);
			if(mTPcharac == null) {
				Log.e(TAG, "TPS Tx Power charateristic not found!");
			} else {
				mBluetoothGatt.readCharacteristic(mTPcharac);
				res = true;
			}
		}
		
		return res;
	}
	
	/**
	 * Always returns true, whatever readRemoteRssi returns; the value arrives through
	 * onReadRemoteRssi as GET_rssival.
	 */
	public boolean Read_Rssi (  ){
		mBluetoothGatt.readRemoteRssi();
		return true;
	}
	
	/**
	 * Logs at error level under TAG; in this file only readCharacteristic uses it.
	 */
	private void showMessage(String msg) {
		Log.e(TAG, msg);
	}	
}
