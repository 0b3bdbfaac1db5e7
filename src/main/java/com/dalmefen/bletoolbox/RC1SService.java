/*
 * Runs a bound Android service that owns one GATT client connection to a Bluetooth LE lamp and
 * relays results to the app through in-process local broadcasts. A client binds, calls initialize,
 * then connect with an address; the callback reports the connection, starts service discovery and
 * announces GATT_SERVICES_DISCOVERED, after which the read, write and notification methods can
 * find their services. Each request method only issues an asynchronous GATT operation, and
 * mGattCallback turns outcomes into action strings that broadcastUpdate sends. mBluetoothGatt is
 * the shared state: connect creates it, close and onUnbind release it.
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

public class RC1SService extends Service {

	/**
	 * Action names for local broadcasts sent by this service; receivers must register these exact
	 * strings.
	 */
	public final static String GATT_CONNECTED = "com.enzy.rcsservice.GATT_CONNECTED";
	public final static String GATT_DISCONNECTED = "com.enzy.rcsservice.GATT_DISCONNECTED";
	public final static String GATT_SERVICES_DISCOVERED = "com.enzy.rcsservice.GATT_SERVICES_DISCOVERED";
	public final static String DATA_AVAILABLE = "com.enzy.rcsservice.DATA_AVAILABLE";
	public final static String DEVICE_DOES_NOT_SUPPORTED = "com.enzy.rcsservice.DEVICE_DOES_NOT_SUPPORTED";
	public final static String RCS_CHK_PIN = "com.enzy.rcsservice.RCS_CHK_PIN";
	public final static String RCS_INION = "com.enzy.rcsservice.RCS_INION";
	public final static String SRV_RDY = "com.enzy.rcsservice.SRV_RDY";
	public final static String EX_DATA = "com.enzy.rcsservice.EX_DATA";
	public final static String EX_RSSI = "com.enzy.rcsservice.RSSI";
	public final static String EX_SOURCE = "com.enzy.rcsservice.SOURCE";
	/**
	 * Each GET_ action is paired in onCharacteristicRead with one Device Information
	 * characteristic, and the payload key it carries is chosen in broadcastUpdate.
	 */
	public final static String GET_manfname = "com.enzy.rcsservice.GET_manfname";
	public final static String GET_modelno = "com.enzy.rcsservice.GET_modelno";
	public final static String GET_serialno = "com.enzy.rcsservice.GET_serialno";
	public final static String GET_hwrev = "com.enzy.rcsservice.GET_hwrev";
	public final static String GET_fwrev = "com.enzy.rcsservice.GET_fwrev";
	public final static String GET_swrev = "com.enzy.rcsservice.GET_swrev";
	public final static String GET_systemid = "com.enzy.rcsservice.GET_systemid";
	public final static String GET_icdl = "com.enzy.rcsservice.GET_icdl";
	public final static String GET_pnpid = "com.enzy.rcsservice.GET_pnpid";
	public final static String RCS_DEVICE_FOUND = "com.enzy.rcsservice.RCS_DEVICE_FOUND";
	public final static String RCS_VALUE = "com.enzy.rcsservice.RCS_VALUE";

	static final String TAG = "RC1SService";
	/**
	 * Each UUID is a 16-bit Bluetooth value placed in the standard base UUID. UUID.fromString
	 * reads hex without regard to case, so the uppercase digits here still equal the lowercase
	 * UUIDs reported by the device.
	 */
	public static final UUID RCS_SERVICE 			= 	UUID.fromString("00001920-0000-1000-8000-00805f9b34fb");			
	/**
	 * 0x180A is the standard Device Information Service, which every read_uuid_read_ method looks
	 * up first.
	 */
	public static final UUID DEVICE_INFORMATION 	= 	UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");	

	public static final UUID RCS_CHARAC   			=   UUID.fromString("00002B80-0000-1000-8000-00805f9b34fb");			
	/**
	 * 0x1800 is the standard Generic Access service; SetLampPin writes DALMEFEN_CHARAC under it,
	 * while writeRXCharacteristic looks up the same characteristic UUID under RCS_SERVICE.
	 */
	public static final UUID GAP_SERVICE 			= 	UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");	
	public static final UUID DALMEFEN_CHARAC 		= 	UUID.fromString("00002A99-0000-1000-8000-00805f9b34fb");	
	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor, written by
	 * enableRCSNotification to switch on notifications.
	 */
	public static final UUID CCC 					= 	UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");	
	

	

	/**
	 * Obtained lazily in initialize and kept for the service's lifetime.
	 */
	private BluetoothManager mBluetoothManager = null;
	/**
	 * Set first by onCreate from the default adapter and replaced by initialize; connect,
	 * disconnect and readCharacteristic refuse to work while it is null.
	 */
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * The single GATT client; null until connect succeeds and again after close. Most command
	 * methods call it without a null check, so they need a live connection.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Address used for the last new connection; kept after close so a later connect to the same
	 * address can be matched.
	 */
	private String mBluetoothDeviceAddress; 
	public boolean isNoti = false;


	/**
	 * Handed to every client in onBind, so all bound clients share this one service instance and
	 * its connection.
	 */
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		/**
		 * Gives bound clients the service object itself so they call its methods directly rather
		 * than through messages.
		 */
		RC1SService getService() {
			return RC1SService.this;
		}

	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Releasing the GATT client here means unbinding also drops the link; a client that
		// rebinds has to call connect again, which then opens a fresh client.
		close();
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}



	/**
	 * Needs to run before connect. Returns false if the system Bluetooth service or its adapter is
	 * unavailable; on success mBtAdapter holds the manager's adapter, replacing the one set in
	 * onCreate.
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
	 * Returns true once a connection attempt has started, not when it completes; completion
	 * arrives as GATT_CONNECTED or GATT_DISCONNECTED from mGattCallback.
	 */
	public boolean connect(final String address) {
		if (mBtAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}


		// Reconnecting to the same address reuses the existing client instead of opening a second
		// one. Any other address closes the old client and opens a new one.
		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			Log.d(TAG,
					"Trying to use an existing mBluetoothGatt for connection.");
			// Asks the existing client to reconnect; the boolean only tells whether the request
			// was accepted.
			if (mBluetoothGatt.connect()) {			

				return true;
			} else {
				return false;
			}
		}

		// getRemoteDevice builds a device object from the address string and does not contact the
		// device.
		final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}

		// Releases any previous client before replacing it, so at most one client is held at a
		// time.
		close();
		// autoConnect is false, so the system makes a single direct connection attempt instead of
		// waiting in the background for the device to appear.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		// Stored only after connectGatt is called, so a later connect with this address takes the
		// reuse path above.
		mBluetoothDeviceAddress = address;


		return true;
	}

	/**
	 * Drops the link but keeps the client object, so a connect with the same address can reconnect
	 * through it; the result arrives later as GATT_DISCONNECTED.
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
	 * After this, mBluetoothGatt is null and the next connect always opens a new client, even for
	 * the same address.
	 */
	public void close() {

		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();

		}	
		mBluetoothGatt = null;

	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate() called");

		// Gives connect a non-null adapter even when initialize is never called; if no adapter
		// exists the field stays null.
		if (mBtAdapter == null) {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBtAdapter == null) {

			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy() called");
		// Nulling the adapter makes connect, disconnect and readCharacteristic return early if any
		// call arrives after destruction.
		mBtAdapter = null;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();

		}	
		super.onDestroy();
	}

	/**
	 * Sends an action with no extras; LocalBroadcastManager delivers it only to receivers inside
	 * this app's process.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * The payload key depends on the characteristic. RCS data goes under EX_DATA. Manufacturer
	 * name and ICDL go as raw bytes, System ID and PnP ID as hex text, and the other device
	 * information values are decoded from offset 0 with getStringValue. Extra keys use the "com.enzy.ble." prefix, not the action
	 * prefix. A UUID not listed here still broadcasts, with no extras.
	 */
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);    
		UUID charUuid = characteristic.getUuid();	 
		Bundle mBundle = new Bundle() ;

		// RCS data is the only case stored directly on the intent; all the others go through
		// mBundle, which has the same effect on the extras.
		if(charUuid.equals(RC1SService.RCS_CHARAC))
		{		
			intent.putExtra(EX_DATA,characteristic.getValue());	
		} 
		else if(charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING))
		{					
			mBundle.putByteArray("com.enzy.ble.manfname",characteristic.getValue());
			intent.putExtras(mBundle);

		} 
		else if(charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING))
		{					
			mBundle.putString("com.enzy.ble.modelstring",characteristic.getStringValue(0));
			intent.putExtras(mBundle);
		} 
		else if(charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING))
		{					
			mBundle.putString("com.enzy.ble.serialstring",characteristic.getStringValue(0));
			intent.putExtras(mBundle);

		} 
		else if(charUuid.equals(BleToolboxActivity.HW_REVISION_STRING))
		{					
			mBundle.putString("com.enzy.ble.hwrevstring",characteristic.getStringValue(0));
			intent.putExtras(mBundle);

		} 
		else if(charUuid.equals(BleToolboxActivity.FW_REVISION_STRING))
		{					
			mBundle.putString("com.enzy.ble.fwrevstring",characteristic.getStringValue(0));
			intent.putExtras(mBundle);

		} 
		else if(charUuid.equals(BleToolboxActivity.SW_REVISION_STRING))
		{					
			mBundle.putString("com.enzy.ble.swrevstring",characteristic.getStringValue(0));
			intent.putExtras(mBundle);

		} 
		else if(charUuid.equals(BleToolboxActivity.SYSID))
		{					
			// System ID is converted to hex text by hexString so receivers get a readable string
			// rather than raw bytes.
			mBundle.putString("com.enzy.ble.systemidstring",BleToolboxActivity.hexString(characteristic.getValue()));
			intent.putExtras(mBundle);

		} 
		else if(charUuid.equals(BleToolboxActivity.ICDL))
		{					
			mBundle.putByteArray("com.enzy.ble.icdl",characteristic.getValue());
			intent.putExtras(mBundle);

		} 
		else if(charUuid.equals(BleToolboxActivity.PNPID))
		{					
			mBundle.putString("com.enzy.ble.pnpidstring",BleToolboxActivity.hexString(characteristic.getValue()));
			intent.putExtras(mBundle);

		} 

		// Sent in every case, so a characteristic matching no branch still reaches receivers, just
		// without extras.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Issues the read and returns; the value reaches receivers only through onCharacteristicRead
	 * and the action it chooses for that UUID.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBtAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Writes raw bytes to DALMEFEN_CHARAC inside RCS_SERVICE. If the service or characteristic is
	 * absent, DEVICE_DOES_NOT_SUPPORTED is broadcast and nothing is written; the write result is
	 * only logged.
	 */
	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattService RxService = mBluetoothGatt.getService(RCS_SERVICE);
		showMessage("mBluetoothGatt null" + mBluetoothGatt);
		if (RxService == null) {
			showMessage("Rx service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(DALMEFEN_CHARAC);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		RxChar.setValue(value);
		boolean status = mBluetoothGatt.writeCharacteristic(RxChar);

		Log.d(TAG, "write TXchar - status=" + status);

	}
	
	/**
	 * Returns null when there is no client; otherwise the services found by the last discovery,
	 * which is only filled in after GATT_SERVICES_DISCOVERED.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

	/**
	 * The read_uuid_read_ methods share one pattern: look up the Device Information Service, then
	 * one of its characteristics, and issue a read. true means the characteristic was found and
	 * the read was issued; the value arrives later as the matching GET_ broadcast from
	 * onCharacteristicRead.
	 */
	public boolean read_uuid_read_29(BluetoothDevice device)
	{
		boolean return_success = false;
		Log.i(TAG,"read 0x2A29 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG,"Device Information Service Not Found!!!");

		}    	    
		else{
			BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(BleToolboxActivity.MANUFATURE_NAME_STRING);

			if (mMNS == null) {
				Log.e(TAG,"Manufacture Name String Characteristic Not Found!!!");
			} 
			else 
			{
				mBluetoothGatt.readCharacteristic(mMNS); 
				return_success = true;
			}
		}	
		return return_success;
	}

	public boolean read_uuid_read_24(BluetoothDevice device)
	{
		boolean return_success = false;
		Log.i(TAG,"read 0x2A24 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG,"Device Information Service Not Found!!!");

		}    	    
		else{
			BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(BleToolboxActivity.MODEL_NUMBER_STRING);

			if (mMNS == null) {
				Log.e(TAG,"Model Number String Characteristic Not Found!!!");
			} 
			else 
			{
				mBluetoothGatt.readCharacteristic(mMNS); 			
				return_success = true;
			}
		}	
		return return_success;
	}



	/**
	 * Unlike its siblings, this one logs nothing when the service or characteristic is missing; it
	 * just returns false.
	 */
	public boolean read_uuid_read_25(BluetoothDevice device)
	{
		boolean return_success = false;
		Log.i(TAG,"read 0x2A25 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if (mDI != null) {

			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SERIAL_NUMBER_STRING);
			if (mSNS != null) 
			{				    	  
				mBluetoothGatt.readCharacteristic(mSNS); 		
				return_success = true;
			}
		}	
		return return_success;
	}

	public boolean read_uuid_read_27(BluetoothDevice device)
	{
		boolean return_success = false;
		Log.i(TAG,"read 0x2A27 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG,"Device Information Service Not Found!!!");

		}    	    
		else{
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.HW_REVISION_STRING);
			if (mSNS == null) {
				Log.e(TAG,"HW revision String Characteristic Not Found!!!");
			} 
			else 
			{    	    
				mBluetoothGatt.readCharacteristic(mSNS); 				
				return_success = true;
			}
		}	
		return return_success;
	}


	public boolean read_uuid_read_26(BluetoothDevice device)
	{
		boolean return_success = false;
		Log.i(TAG,"read 0x2A26 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG,"Device Information Service Not Found!!!");

		}    	    
		else{
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.FW_REVISION_STRING);
			if (mSNS == null) {
				Log.e(TAG,"FW revision String Characteristic Not Found!!!");
			} 
			else 
			{    	    
				mBluetoothGatt.readCharacteristic(mSNS); 	
				return_success = true;
			}
		}	
		return return_success;
	}

	public boolean read_uuid_read_28(BluetoothDevice device)
	{
		boolean return_success = false;
		Log.i(TAG,"read 0x2A28 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG,"Device Information Service Not Found!!!");

		}    	    
		else{
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SW_REVISION_STRING);
			if (mSNS == null) {
				Log.e(TAG,"SW revision String Characteristic Not Found!!!");
			} 
			else 
			{    	    
				mBluetoothGatt.readCharacteristic(mSNS); 				
				return_success = true;
			}
		}	
		return return_success;
	}
	public boolean read_uuid_read_23(BluetoothDevice device)
	{
		boolean return_success = false;
		Log.i(TAG,"read 0x2A23 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG,"Device Information Service Not Found!!!");

		}    	    
		else{
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SYSID);
			if (mSNS == null) {
				Log.e(TAG,"HW revision String Characteristic Not Found!!!");
			} 
			else 
			{
				mBluetoothGatt.readCharacteristic(mSNS); 				
				return_success = true;
			}
		}	
		return return_success;
	}

	public boolean read_uuid_read_2A(BluetoothDevice device)
	{
		boolean return_success = false;
		Log.i(TAG,"read 0x2A2A uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG,"Device Information Service Not Found!!!");

		}    	    
		else{
			BluetoothGattCharacteristic mICDL = mDI.getCharacteristic(BleToolboxActivity.ICDL);
			if (mICDL == null) {
				Log.e(TAG,"IEEE Characteristic data string Not Found!!!");
			} 
			else 
			{
				mBluetoothGatt.readCharacteristic(mICDL); 				
				return_success = true;
			}
		}	
		return return_success;
	}

	public boolean read_uuid_read_50(BluetoothDevice device)
	{
		boolean return_success = false;
		Log.i(TAG,"read 0x2A50 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG,"Device Information Service Not Found!!!");

		}    	    
		else{
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.PNPID);
			if (mSNS == null) {
				Log.e(TAG,"HW revision String Characteristic Not Found!!!");
			} 
			else 
			{    	    
				mBluetoothGatt.readCharacteristic(mSNS); 				
				return_success = true;
			}
		}	
		return return_success;
	}




	/**
	 * Notification setup is two steps: setCharacteristicNotification makes the local stack forward
	 * notifications, and writing ENABLE_NOTIFICATION_VALUE to the CCC descriptor asks the device
	 * to send them. The descriptor write completes in onDescriptorWrite, which broadcasts SRV_RDY,
	 * and incoming values then arrive through onCharacteristicChanged.
	 */
	public void enableRCSNotification() {
		showMessage("enableRCSNotification");
		BluetoothGattService NotiService = mBluetoothGatt.getService(RCS_SERVICE);
		if (NotiService == null) {
			showMessage("SPS service not found!");
			// A missing service or characteristic is reported to the app, not only logged, so the
			// UI can react to an unsupported device.
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic NotiChar = NotiService
				.getCharacteristic(RCS_CHARAC);
		if (NotiChar == null) {
			showMessage("SPS charateristic not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}

		mBluetoothGatt.setCharacteristicNotification(NotiChar,true);
		BluetoothGattDescriptor descriptor = NotiChar.getDescriptor(CCC);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);

	}



	/**
	 * Writes to DALMEFEN_CHARAC inside GAP_SERVICE, not RCS_SERVICE. Completion is reported as
	 * RCS_CHK_PIN from onCharacteristicWrite.
	 */
	public boolean SetLampPin(BluetoothDevice device) {

		boolean return_success = false;

		BluetoothGattService mSPS = mBluetoothGatt.getService(GAP_SERVICE);

		if (mSPS == null) {
			Log.i(TAG,"SetLampPin DALMEFEN service not found! " + device.getName());

		}
		else{
			BluetoothGattCharacteristic mSPScharac = mSPS.getCharacteristic(DALMEFEN_CHARAC);
			if(mSPScharac == null)
			{
				Log.i(TAG,"SetLampPin DALMEFEN PIN charateristic not found!");
			}
			else
			{
				Log.i(TAG,"SetLampPin 0x44 0x30 0x30 0x30 0x30");
				// This seven-byte value is written as it stands; the string in the log line above
				// is not built from it, so the two must be edited separately.
				mSPScharac.setValue(new byte[] { 0x44, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31 });
				mBluetoothGatt.writeCharacteristic(mSPScharac);
				return_success =true;
			}
		}
		return return_success;
	}

	/**
	 * Returns true once the write is issued; its completion is not reported by
	 * onCharacteristicWrite, which only matches the GAP_SERVICE write.
	 */
	public boolean SetLampOn(BluetoothDevice device ,Boolean ini_on) {

		boolean return_success = false;

		BluetoothGattService mSPS = mBluetoothGatt.getService(RCS_SERVICE);

		if (mSPS == null) {
			Log.i(TAG,"SetLampOn RCS service not found! " + device.getName());

		}
		else{
			BluetoothGattCharacteristic mSPScharac = mSPS.getCharacteristic(RCS_CHARAC);
			if(mSPScharac == null)
			{
				Log.i(TAG,"SetLampOn RCS charateristic not found!");
			}
			else
			{
				Log.i(TAG,"SetLampOn 0x85 0x03 0x01 0x00 0x00 0x00 0x0D 0x0A");
				mSPScharac.setValue(new byte[] { (byte) 0x85, 0x03, 0x01, 0x00, 0x00 , 0x00 ,0x0D,0x0A });
				mBluetoothGatt.writeCharacteristic(mSPScharac);
				// When ini_on is true, RCS_INION is broadcast right after the write is issued,
				// without waiting for the write to complete.
				if(ini_on)
				{
					broadcastUpdate(RCS_INION); 
				}	

				return_success =true;
			}


		}
		return return_success;
	}

	/**
	 * Same eight-byte frame as SetLampOn except the third byte, 0x02 here against 0x01 there.
	 */
	public boolean SetLampOff(BluetoothDevice device) {

		boolean return_success = false;

		BluetoothGattService mSPS = mBluetoothGatt.getService(RCS_SERVICE);

		if (mSPS == null) {
			Log.i(TAG,"SetLampOff RCS service not found! " + device.getName());

		}
		else{
			BluetoothGattCharacteristic mSPScharac = mSPS.getCharacteristic(RCS_CHARAC);
			if(mSPScharac == null)
			{
				Log.i(TAG,"SetLampOff RCS charateristic not found!");
			}
			else
			{
				Log.i(TAG,"SetLampOff 0x85 0x03 0x02 0x00 0x00 0x00 0x0D 0x0A");
				mSPScharac.setValue(new byte[] { (byte) 0x85, 0x03, 0x02, 0x00, 0x00 , 0x00 ,0x0D,0x0A });
				mBluetoothGatt.writeCharacteristic(mSPScharac);

				return_success =true;
			}

		}
		return return_success;
	}

	public boolean SetLampWhite(BluetoothDevice device,byte lamp_white) {

		boolean return_success = false;

		BluetoothGattService mSPS = mBluetoothGatt.getService(RCS_SERVICE);

		if (mSPS == null) {
			Log.i(TAG,"SetLampWhite RCS service not found! " + device.getName());

		}
		else{
			BluetoothGattCharacteristic mSPScharac = mSPS.getCharacteristic(RCS_CHARAC);
			if(mSPScharac == null)
			{
				Log.i(TAG,"SetLampWhite RCS charateristic not found!");
			}
			else
			{
				// lamp_white is a signed byte, so the log prints it in decimal; for example 0xC8
				// appears as -56, while the byte itself is sent unchanged.
				Log.i(TAG,"SetLampWhite 0x84 , 0x01 , " +lamp_white + " , 0x00  , 0x00 , 0x00, 0x0D , 0x0A");
				mSPScharac.setValue(new byte[] { (byte) 0x84, 0x01, lamp_white, 0x00, 0x00 , 0x00 ,0x0D,0x0A });
				mBluetoothGatt.writeCharacteristic(mSPScharac);

				return_success =true;
			}

		}
		return return_success;
	}

	public boolean SetLampRGB(BluetoothDevice device,int Red , int Green , int Blue) {

		boolean return_success = false;

		BluetoothGattService mSPS = mBluetoothGatt.getService(RCS_SERVICE);

		if (mSPS == null) {
			Log.i(TAG,"SetLampRGB RCS service not found! " + device.getName());

		}
		else{
			BluetoothGattCharacteristic mSPScharac = mSPS.getCharacteristic(RCS_CHARAC);
			if(mSPScharac == null)
			{
				Log.i(TAG,"SetLampRGB RCS charateristic not found!");
			}
			else
			{
				Log.i(TAG,"SetLampRGB 0x83 , 0x03 , " +Red + ", " + Green + ", " + Blue + " , 0x00 , 0x0D , 0x0A");
				// Casting an int to byte keeps its low eight bits, so 255 is sent as 0xFF and 300
				// as 0x2C (300 - 256 = 44); values above 255 wrap rather than clamp.
				mSPScharac.setValue(new byte[] { (byte) 0x83, 0x03, (byte) Red, (byte) Green, (byte) Blue , 0x00 ,0x0D,0x0A });
				mBluetoothGatt.writeCharacteristic(mSPScharac);

				return_success =true;
			}

		}
		return return_success;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;
			// Only the connected and disconnected states are handled; other states and the status
			// argument produce no broadcast.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = GATT_CONNECTED;
				// GATT_CONNECTED goes out before discovery starts, so receivers can't use services
				// yet; they have to wait for GATT_SERVICES_DISCOVERED.
				broadcastUpdate(intentAction);
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				Log.i(TAG, "Attempting to start service discovery:"
						+ mBluetoothGatt.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = GATT_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(intentAction);
			} 

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {


			// Only a successful discovery is announced; on failure receivers hear nothing, and the
			// methods that call getService keep finding nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "mBluetoothGatt = " + mBluetoothGatt );


				broadcastUpdate(GATT_SERVICES_DISCOVERED);

			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "onDescriptorWrite" + status);
			BluetoothGattCharacteristic mFMcharac = descriptor.getCharacteristic();
			BluetoothGattService mFMS = mFMcharac.getService();
			UUID mUuidcharac = mFMcharac.getUuid();
			UUID mUuidserivce = mFMS.getUuid();
			UUID mUuidCCC = descriptor.getUuid();
			// SRV_RDY is sent only for the CCC descriptor of RCS_CHARAC in RCS_SERVICE, that is,
			// the write issued by enableRCSNotification; status is only logged.
			if (mUuidserivce.equals(RCS_SERVICE) && mUuidcharac.equals(RCS_CHARAC) && mUuidCCC.equals(CCC) )
			{
				Log.i(TAG, "onDescriptorWrite SRV" + mUuidserivce +" CHR "+ mUuidcharac +" CCC "+ mUuidCCC );
				broadcastUpdate(SRV_RDY); 			
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic charac, int status) {
			Log.i(TAG, "onCharacteristicWrite " + status);
			BluetoothGattService mFMS = charac.getService();
			UUID mUuidserivce = mFMS.getUuid();
			UUID mUuidcharac = charac.getUuid();
			Log.i(TAG, "onCharacteristicWrite " + mUuidcharac);
			// This matches only the SetLampPin write (DALMEFEN_CHARAC under GAP_SERVICE).
			// writeRXCharacteristic writes the same characteristic UUID under RCS_SERVICE, so its
			// completion never sends RCS_CHK_PIN.
			if (mUuidserivce.equals(GAP_SERVICE) && mUuidcharac.equals(DALMEFEN_CHARAC))
			{
				Log.i(TAG, "onDescriptorWrite SRV" + mUuidserivce +" CHR "+ mUuidcharac );
				broadcastUpdate(RCS_CHK_PIN); 
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic charac, int status) {

			// Device information reads are told apart by characteristic UUID alone, since that
			// service's characteristic UUIDs are unique.
			UUID charUuid = charac.getUuid();

			Log.i(TAG, "onCharacteristicRead: " + charUuid);

			// Only the RCS data read checks the status; device information reads are forwarded as is.
			if(status == BluetoothGatt.GATT_SUCCESS && charUuid.equals(RCS_CHARAC))
			{
				// A failed RCS read is not broadcast: it matches none of the later branches and
				// falls through.
				broadcastUpdate(DATA_AVAILABLE, charac);
			}
			else if(charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING))
			{
				broadcastUpdate(GET_manfname, charac);
			}else if(charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING))
			{
				broadcastUpdate(GET_modelno, charac);
			}else if(charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING))
			{
				broadcastUpdate(GET_serialno, charac);

			}
			else if(charUuid.equals(BleToolboxActivity.HW_REVISION_STRING))
			{
				broadcastUpdate(GET_hwrev, charac);

			}
			else if(charUuid.equals(BleToolboxActivity.FW_REVISION_STRING))
			{
				broadcastUpdate(GET_fwrev, charac);

			}
			else if(charUuid.equals(BleToolboxActivity.SW_REVISION_STRING))
			{
				broadcastUpdate(GET_swrev, charac);

			}
			else if(charUuid.equals(BleToolboxActivity.SYSID))
			{
				broadcastUpdate(GET_systemid, charac);

			}
			else if(charUuid.equals(BleToolboxActivity.ICDL))
			{
				broadcastUpdate(GET_icdl, charac);

			}
			else if(charUuid.equals(BleToolboxActivity.PNPID))
			{
				broadcastUpdate(GET_pnpid, charac);

			}
		}

		// Sent for every notification; broadcastUpdate adds EX_DATA only when the characteristic
		// is RCS_CHARAC, so other notifications arrive without data.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {

			Log.d(TAG, "onCharacteristicChanged " + characteristic.getUuid());
			broadcastUpdate(DATA_AVAILABLE, characteristic);
		}

	};

	/**
	 * Logs at error level for every message, including plain progress messages such as the one in
	 * enableRCSNotification.
	 */
	private void showMessage(String msg) {
		Log.e(TAG, msg);
	}



}
