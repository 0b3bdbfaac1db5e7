/*
 * Runs a bound Android service that holds one GATT connection to a remote device and reports what
 * happens on it to the client as in-process broadcasts. A client binds, gets the service through
 * LocalBinder, and calls initialize and then connect(address). The GATT callback broadcasts
 * GATT_CONNECTED and starts service discovery. Once GATT_SERVICES_DISCOVERED arrives, the
 * read_uuid_read_*, SetLamp*, enableRCSNotification and writeRXCharacteristic methods can find
 * their services and queue requests. Replies come back through onCharacteristicRead,
 * onCharacteristicWrite, onDescriptorWrite and onCharacteristicChanged, which broadcastUpdate
 * turns into intents keyed by action. The adapter, the gatt object and the last address are shared
 * by all these paths, and unbinding closes the connection.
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

public class RC2SService extends Service {
	final static String TAG = "RC2SService";
	
    /**
     * Intent action names sent through LocalBroadcastManager; a receiver must register for these
     * exact strings to hear the matching event.
     */
    public final static String RCS_DEVICE_FOUND = "com.enzy.rcsservice.RCS_DEVICE_FOUND";
    public final static String SRV_RDY = "com.enzy.rcsservice.SRV_RDY";
    public final static String GATT_CONNECTED = "com.enzy.rcsservice.GATT_CONNECTED";
    public final static String GATT_DISCONNECTED = "com.enzy.rcsservice.GATT_DISCONNECTED";
    public final static String GATT_SERVICES_DISCOVERED = "com.enzy.rcsservice.GATT_SERVICES_DISCOVERED";
    public final static String DATA_AVAILABLE = "com.enzy.rcsservice.DATA_AVAILABLE";
    public final static String DEVICE_DOES_NOT_SUPPORTED = "com.enzy.rcsservice.DEVICE_DOES_NOT_SUPPORTED";	
	
	public final static String EX_RSSI = "com.enzy.rcsservice.RSSI";
	/**
	 * EX_DATA is the only extra key of this group that the service itself sets; it carries the raw
	 * bytes of RCS_CHARAC for DATA_AVAILABLE broadcasts.
	 */
	public final static String EX_DATA = "com.enzy.rcsservice.EX_DATA";
	public final static String EX_SOURCE = "com.enzy.rcsservice.SOURCE";	
	public final static String RCS_VALUE = "com.enzy.rcsservice.RCS_VALUE";
	
	/**
	 * One action per Device Information characteristic; onCharacteristicRead picks the action from
	 * the characteristic UUID, and the second broadcastUpdate attaches that characteristic's
	 * value.
	 */
	public final static String GET_manfname = "com.enzy.rcsservice.GET_manfname";
	public final static String GET_pnpid = "com.enzy.rcsservice.GET_pnpid";
	public final static String GET_modelno = "com.enzy.rcsservice.GET_modelno";
	public final static String GET_serialno = "com.enzy.rcsservice.GET_serialno";
	public final static String GET_hwrev = "com.enzy.rcsservice.GET_hwrev";
	public final static String GET_fwrev = "com.enzy.rcsservice.GET_fwrev";
	public final static String GET_swrev = "com.enzy.rcsservice.GET_swrev";
	public final static String GET_systemid = "com.enzy.rcsservice.GET_systemid";
	public final static String GET_icdl = "com.enzy.rcsservice.GET_icdl";
	
	/**
	 * RCS_CHK_PIN follows a completed write to DALMEFEN_CHARAC in the GAP service, and RCS_INION
	 * is sent by SetLampOn when asked to.
	 */
	public final static String RCS_CHK_PIN = "com.enzy.rcsservice.RCS_CHK_PIN";
	public final static String RCS_INION = "com.enzy.rcsservice.RCS_INION";
	
	/**
	 * Each UUID is a 16-bit value placed in the Bluetooth base UUID; 0x180A is the standard Device
	 * Information service and 0x1800 is the GAP service.
	 */
	public final static UUID RCS_SERVICE = UUID.fromString("00001920-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
	public final static UUID RCS_CHARAC = UUID.fromString("00002B80-0000-1000-8000-00805f9b34fb");
	public final static UUID GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
	public final static UUID DALMEFEN_CHARAC = UUID.fromString("00002A99-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Client Characteristic Configuration descriptor; enableRCSNotification writes
	 * ENABLE_NOTIFICATION_VALUE into it so the peripheral starts sending notifications.
	 */
	public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	 
	/**
	 * Created lazily by initialize and kept for the life of the service.
	 */
	private BluetoothManager mBluetoothManager = null;
	/**
	 * Set by onCreate and again by initialize, and cleared by onDestroy; connect, disconnect and
	 * readCharacteristic return early while it is null.
	 */
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * The current connection; it is null before the first connect and after close.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	public boolean isNoti = false;
	/**
	 * Last address passed to connect; close keeps it, but connect reuses a connection only while
	 * mBluetoothGatt is also non-null.
	 */
	private String mBluetoothDeviceAddress;
	
	
	/**
	 * Unbinding releases the GATT connection, so a client that rebinds must call connect again;
	 * returning super's value keeps the default rebind behaviour.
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
	 * In-process binder: the client casts the IBinder from onBind to LocalBinder and calls
	 * getService to invoke the public methods directly.
	 */
	public class LocalBinder extends Binder {
		RC2SService getService() {
			return RC2SService.this;
		}
	}
	
	/**
	 * One binder instance is handed to every client that binds.
	 */
	private final IBinder binder = new LocalBinder();
	
	//***************** Initialize the BLE Service Start Here *********************************************   
    public boolean initialize() {
        // Must be called after binding and before connect. It returns false when the system
        // Bluetooth service or its adapter is missing, and in that case connect can still pass
        // only if onCreate already found a default adapter.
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
    //***************** Initialize the BLE Service End Here *********************************************   

    // Connects to the GATT server of the given device, reusing the existing connection for the same address
    public boolean connect(final String address) {
        // Returns false at once if there is no adapter or no address; a true result means only
        // that a connection attempt has started, and the outcome arrives later through
        // onConnectionStateChange.
        if (mBtAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Same address with a live gatt object: ask that object to reconnect and pass on its
        // result, with no new object created. After close() mBluetoothGatt is null, so the same
        // address falls through and opens a fresh connection.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null, so the null check covers only the null case.
        final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Any earlier connection is released before a new one is opened, so this service never
        // holds two gatt objects at once.
        close();
        // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // The address is recorded only after connectGatt, so a later call with the same address
        // can take the reuse path above.
        mBluetoothDeviceAddress = address;
        return true;
    } 
    
	/**
	 * Drops the link but keeps the gatt object, so connect with the same address can reconnect it;
	 * GATT_DISCONNECTED is broadcast later by the callback, not here.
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
	 * Releases the gatt object and nulls the field; every method that dereferences mBluetoothGatt
	 * then needs a new connect first.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = null;
	}	

    //***************** GATT CALLBACK Start Here *********************************************   
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Only the new state is tested and status is ignored. States other than connected and
		// disconnected, such as connecting, send nothing.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = GATT_CONNECTED;
				broadcastUpdate(intentAction);
				Log.i(TAG, "Connected to GATT server.");
				// discoverServices runs inside the log expression, so discovery starts here and
				// only its boolean result is logged; it is called on the field, not on the gatt
				// argument.
				Log.i(TAG, "Attempting to start service discovery:"+ mBluetoothGatt.discoverServices());	

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = GATT_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(intentAction);
			}
		}

		// Only a successful discovery is broadcast; on failure the status is just logged and the
		// client receives no event.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			String intentAction;

			if (status == BluetoothGatt.GATT_SUCCESS) {
				intentAction = GATT_SERVICES_DISCOVERED;
				Log.w(TAG, "mBluetoothGatt = " + mBluetoothGatt);		

				broadcastUpdate(intentAction);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}
		
		// SRV_RDY is sent only when the written descriptor is the CCC of RCS_CHARAC inside
		// RCS_SERVICE, which is the write made by enableRCSNotification. The status value is only
		// logged, and the UUID match alone decides.
		@Override
		public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { 
			Log.i(TAG, "onDescriptorWrite" + status);
			BluetoothGattCharacteristic mFMcharac = descriptor.getCharacteristic();
	        BluetoothGattService mFMS = mFMcharac.getService();
	        UUID mUuidcharac = mFMcharac.getUuid();
	        UUID mUuidserivce = mFMS.getUuid();
	        UUID mUuidCCC = descriptor.getUuid();
	        
	        if( mUuidserivce.equals(RCS_SERVICE) && mUuidcharac.equals(RCS_CHARAC) && mUuidCCC.equals(CCC)){
				Log.i(TAG, "onDescriptorWrite SRV"+mUuidserivce+" CHR "+mUuidcharac+" CCC "+mUuidCCC);
				broadcastUpdate(SRV_RDY);
			}
	             
	    }
		
		// Only a write to DALMEFEN_CHARAC in the GAP service, as made by SetLampPin, produces
		// RCS_CHK_PIN. Writes to RCS_CHARAC by the SetLamp* methods and writeRXCharacteristic's
		// write to DALMEFEN_CHARAC in RCS_SERVICE complete with no broadcast.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic charac, int status) {
			Log.i(TAG, "onCharacteristicWrite "+status);
			BluetoothGattService mFMS = charac.getService();
	        UUID mUuidserivce = mFMS.getUuid();
	        UUID mUuidcharac = charac.getUuid();
	        Log.i(TAG, "onCharacteristicWrite "+mUuidcharac);
	        if( mUuidserivce.equals(GAP_SERVICE) && mUuidcharac.equals(DALMEFEN_CHARAC)){
				Log.i(TAG, "onDescriptorWrite SRV"+mUuidserivce+" CHR "+mUuidcharac);
				broadcastUpdate(RCS_CHK_PIN);
			}		
		}
		
		// Only the RCS_CHARAC branch requires GATT_SUCCESS, and a failed RCS read falls through to
		// the Device Information checks. The Device Information branches broadcast whatever the
		// status, and a UUID not listed is ignored.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic charac, int status) {
			UUID charUuid = charac.getUuid();
			Log.i(TAG, "onCharacteristicRead: "+charUuid);
			if (status == BluetoothGatt.GATT_SUCCESS && charUuid.equals(RCS_CHARAC)) {
				broadcastUpdate(DATA_AVAILABLE, charac);
			}else if (charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) {
				broadcastUpdate(GET_manfname,charac);
			}else if (charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING)) {
				broadcastUpdate(GET_modelno,charac);
			}else if (charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)) {
				broadcastUpdate(GET_serialno,charac);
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

		// Every notification is broadcast as DATA_AVAILABLE whatever its UUID. broadcastUpdate
		// attaches EX_DATA only for RCS_CHARAC, so notifications from other characteristics arrive
		// with no extras.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.d(TAG, "onCharacteristicChanged "+characteristic.getUuid());
			broadcastUpdate(DATA_AVAILABLE, characteristic);
		}
	};
	//***************** GATT CALLBACK End Here *********************************************   
	
	@Override
	public void onCreate() {
		// Gives mBtAdapter a value as soon as the service starts, so the null guards can pass even
		// if initialize is never called; if there is no adapter the field stays null.
		Log.d(TAG, "onCreate() called");
		if (mBtAdapter == null) {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBtAdapter == null) return;
		}
	}

	/**
	 * Clearing the adapter makes later guarded calls return early; the gatt object is closed but
	 * the field is not nulled here.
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
	
	/**
	 * LocalBroadcastManager delivers only to receivers registered in this app process.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Receivers must use these literal bundle keys, not the EX_ constants. Manufacturer name and
	 * ICDL travel as raw byte arrays, SYSID and PNPID as hex text. The rest are decoded by
	 * getStringValue(0) as UTF-8 from offset 0.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic charac) {
		final Intent intent = new Intent(action);
		UUID charUuid = charac.getUuid();
		Bundle mBundle = new Bundle();
		// The RCS value goes straight onto the intent under EX_DATA, while the other branches go
		// through the bundle. For a UUID matching no branch, the intent is sent with its action
		// only.
		if (charUuid.equals(RCS_CHARAC)) {			
			intent.putExtra(EX_DATA, charac.getValue());
		}else if (charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) {
			mBundle.putByteArray("com.enzy.ble.manfname",charac.getValue());
			intent.putExtras(mBundle);
		}else if (charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING)) {
			mBundle.putString("com.enzy.ble.modelstring",charac.getStringValue(0));
			intent.putExtras(mBundle);
		}else if (charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)) {
			mBundle.putString("com.enzy.ble.serialstring",charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.HW_REVISION_STRING)) {
			mBundle.putString("com.enzy.ble.hwrevstring",charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.FW_REVISION_STRING)) {
			mBundle.putString("com.enzy.ble.fwrevstring",charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.SW_REVISION_STRING)) {
			mBundle.putString("com.enzy.ble.swrevstring",charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.SYSID)) {
			mBundle.putString("com.enzy.ble.systemidstring",BleToolboxActivity.hexString(charac.getValue()));
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.ICDL)) {
			mBundle.putByteArray("com.enzy.ble.icdl",charac.getValue());
			intent.putExtras(mBundle);
		}
		else if (charUuid.equals(BleToolboxActivity.PNPID)) {
			mBundle.putString("com.enzy.ble.pnpidstring",BleToolboxActivity.hexString(charac.getValue()));
			intent.putExtras(mBundle);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * The value arrives later through onCharacteristicRead. The boolean from readCharacteristic is
	 * dropped, and Android accepts one outstanding GATT operation at a time, so the caller should
	 * wait for the reply before the next request.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBtAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * Writes value to DALMEFEN_CHARAC looked up inside RCS_SERVICE and needs a live connection,
	 * since mBluetoothGatt is dereferenced first. If either lookup fails,
	 * DEVICE_DOES_NOT_SUPPORTED is broadcast and nothing is written; the write status is only
	 * logged.
	 */
	public void writeRXCharacteristic(byte[] value) {
        BluetoothGattService RxService = mBluetoothGatt.getService(RC2SService.RCS_SERVICE);
        showMessage("mBluetoothGatt null"+ mBluetoothGatt);
        if (RxService == null) {
            showMessage("Rx service not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
            return;
        }
        BluetoothGattCharacteristic RxChar =
                RxService.getCharacteristic(RC2SService.DALMEFEN_CHARAC);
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
	 * Returns null with no connection. Before discovery completes, the list from getServices is
	 * empty, so callers should wait for GATT_SERVICES_DISCOVERED.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) return null;
		return mBluetoothGatt.getServices();
	}
	
	/**
	 * All read_uuid_read_* methods follow this pattern: find the Device Information service, then
	 * one characteristic, and queue a read. true means the request was issued, not that a value
	 * came back; this one's reply is broadcast as GET_manfname with the raw bytes. Each method
	 * dereferences mBluetoothGatt, so it needs a live connection.
	 */
	public boolean read_uuid_read_29(final BluetoothDevice device) {

		boolean ret = false;

		Log.i(TAG, "read 0x2A29 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(null == mDI){
			 Log.e(TAG, "Device Information Service Not Found!!!");
		}else{
			BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(BleToolboxActivity.MANUFATURE_NAME_STRING);
			if(null == mMNS){Log.e(TAG, "Manufacture Name String Characteristic Not Found!!!");}
			else{ mBluetoothGatt.readCharacteristic(mMNS);ret = true;}
		}

		return ret;
	}

	/**
	 * Reads the model number; onCharacteristicRead broadcasts it as GET_modelno, decoded by
	 * getStringValue(0).
	 */
	public boolean read_uuid_read_24(final BluetoothDevice device) {

		boolean ret = false;

		Log.i(TAG, "read 0x2A24 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(null == mDI){
			Log.e(TAG, "Device Information Service Not Found!!!");
		}else{
			BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(BleToolboxActivity.MODEL_NUMBER_STRING);
			if(null == mMNS){Log.e(TAG, "Model Number String Characteristic Not Found!!!");}
			else{ mBluetoothGatt.readCharacteristic(mMNS);ret = true;}
		}

		return ret;
	}

	/**
	 * Reads the serial number, answered as GET_serialno. Unlike its siblings, it returns false
	 * with no log line when the service or characteristic is missing.
	 */
	public boolean read_uuid_read_25(final BluetoothDevice device) {

		boolean ret = false;

		Log.i(TAG, "read 0x2A25 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(null == mDI){return ret;}
		else{
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SERIAL_NUMBER_STRING);
			if(null == mSNS){return ret;}
			else{ mBluetoothGatt.readCharacteristic(mSNS);ret = true;}
		}

		return ret;
	}
	
	/**
	 * Reads the hardware revision; the reply is broadcast as GET_hwrev with a string value.
	 */
	public boolean read_uuid_read_27(final BluetoothDevice device) {

		boolean ret = false;

		Log.i(TAG, "read 0x2A27 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(null == mDI){Log.e(TAG, "Device Information Service Not Found!!!");}
		else{
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.HW_REVISION_STRING);
			if(null == mSNS){Log.e(TAG, "HW revision String Characteristic Not Found!!!");}
			else{ mBluetoothGatt.readCharacteristic(mSNS);ret = true;}
		}
		
		return ret;
	}
	
	/**
	 * Reads the firmware revision; the reply is broadcast as GET_fwrev.
	 */
	public boolean read_uuid_read_26(final BluetoothDevice device) {

		boolean ret = false;

		Log.i(TAG, "read 0x2A26 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(null == mDI){Log.e(TAG, "Device Information Service Not Found!!!");}
		else{
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.FW_REVISION_STRING);
			if(null == mSNS){Log.e(TAG, "FW revision String Characteristic Not Found!!!");}
			else{ mBluetoothGatt.readCharacteristic(mSNS);ret = true;};
		}
		
		return ret;
	}
	
	/**
	 * Reads the software revision; the reply is broadcast as GET_swrev.
	 */
	public boolean read_uuid_read_28(final BluetoothDevice device) {

		boolean ret = false;

		Log.i(TAG, "read 0x2A28 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(null == mDI){Log.e(TAG, "Device Information Service Not Found!!!");}
		else{
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SW_REVISION_STRING);
			if(null == mSNS){Log.e(TAG, "SW revision String Characteristic Not Found!!!");}
			else{ mBluetoothGatt.readCharacteristic(mSNS);ret = true;}
		}
		
		return ret;
	}
	
	/**
	 * Reads SYSID; broadcastUpdate passes its bytes through BleToolboxActivity.hexString and sends
	 * the result as GET_systemid.
	 */
	public boolean read_uuid_read_23(final BluetoothDevice device) {

		boolean ret = false;

		Log.i(TAG, "read 0x2A23 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(null == mDI){Log.e(TAG, "Device Information Service Not Found!!!");}
		else{
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SYSID);
			if(null == mSNS){Log.e(TAG, "HW revision String Characteristic Not Found!!!");}
			else{ mBluetoothGatt.readCharacteristic(mSNS);ret = true;}
		}
		
		return ret;
	}
	
	/**
	 * Reads ICDL; the reply is broadcast as GET_icdl with the raw byte array, not a string.
	 */
	public boolean read_uuid_read_2A(final BluetoothDevice device) {

		boolean ret = false;

		Log.i(TAG, "read 0x2A2A uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(null == mDI){Log.e(TAG, "Device Information Service Not Found!!!");}
		else{
			BluetoothGattCharacteristic mICDL = mDI.getCharacteristic(BleToolboxActivity.ICDL);
			if(null == mICDL){Log.e(TAG, "IEEE Characteristic data string Not Found!!!");}
			else{ mBluetoothGatt.readCharacteristic(mICDL);ret = true;}
		}
		
		return ret;
	}
	
	/**
	 * Reads PNPID; like SYSID it goes through hexString and is broadcast as GET_pnpid.
	 */
	public boolean read_uuid_read_50(final BluetoothDevice device) {

		boolean ret = false;

		Log.i(TAG, "read 0x2A50 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(null == mDI){Log.e(TAG, "Device Information Service Not Found!!!");}
		else{
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.PNPID);
			if(null == mSNS){Log.e(TAG, "HW revision String Characteristic Not Found!!!");}
			else{ mBluetoothGatt.readCharacteristic(mSNS);ret = true;}
		}
		
		return ret;
	}

	
	/**
	 * Both steps are needed: setCharacteristicNotification routes incoming notifications to
	 * onCharacteristicChanged, and the CCC write asks the peripheral to send them. The descriptor
	 * write's completion is what triggers SRV_RDY, and a missing service or characteristic
	 * broadcasts DEVICE_DOES_NOT_SUPPORTED instead.
	 */
	public void enableRCSNotification() {
		showMessage("enableRCSNotification");
        BluetoothGattService NotiService = mBluetoothGatt.getService(RCS_SERVICE);
        if (NotiService == null) {
            showMessage("SPS service not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
            return;
        }
        BluetoothGattCharacteristic NotiChar = NotiService.getCharacteristic(RCS_CHARAC);
        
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
	 * Writes a fixed 7-byte value to DALMEFEN_CHARAC in the GAP service; completion is reported as
	 * RCS_CHK_PIN. device is used only for its name in the not-found log.
	 */
	public boolean SetLampPin(final BluetoothDevice device) {		

		boolean ret = false;  
		
		 BluetoothGattService mSPS = mBluetoothGatt.getService(GAP_SERVICE);	
		 if (mSPS == null) {
			Log.i(TAG, "SetLampPin DALMEFEN service not found! "+device.getName());
	        }else{
	        	BluetoothGattCharacteristic mSPScharac = mSPS.getCharacteristic(DALMEFEN_CHARAC);
	        	if(mSPScharac == null){
	        		Log.i(TAG, "SetLampPin DALMEFEN PIN charateristic not found!"); 
		        }else{
		        	 Log.i(TAG, "SetLampPin 0x44 0x30 0x30 0x30 0x30");
		        	 mSPScharac.setValue(new byte[] {(byte) 0x44,(byte) 0x31,(byte) 0x31,(byte) 0x31,(byte) 0x31,(byte) 0x31,(byte) 0x31});
		        	 mBluetoothGatt.writeCharacteristic(mSPScharac);
		 			 // true means the write was issued; the boolean from writeCharacteristic is
		 			 // not checked.
		 			 ret = true;
		         }
	        }
		 return ret;
	}
	
	/**
	 * Writes an 8-byte frame to RCS_CHARAC: 0x85 0x03 0x01, three zero bytes, then 0x0D 0x0A.
	 * SetLampOff differs only in byte 2. It returns false without writing when the service or
	 * characteristic is missing.
	 */
	public boolean SetLampOn(final BluetoothDevice device ,Boolean ini_on) {		

		boolean ret = false;  
				
		 BluetoothGattService mSPS = mBluetoothGatt.getService(RCS_SERVICE);	
		 if (mSPS == null) {
			Log.i(TAG, "SetLampOn RCS service not found! "+device.getName());
	        }else{
	        	BluetoothGattCharacteristic mSPScharac = mSPS.getCharacteristic(RCS_CHARAC);
	        	if(mSPScharac == null){
	        		Log.i(TAG, "SetLampOn RCS charateristic not found!"); 
		        }else{
		        	 Log.i(TAG, "SetLampOn 0x85 0x03 0x01 0x00 0x00 0x00 0x0D 0x0A");
		        	 byte[] mVel = new byte[8];
		        	 mVel[0] = (byte) 0x85;
		        	 mVel[1] = (byte) 0x03;
		        	 mVel[2] = (byte) 0x01;
		        	 mVel[3] = (byte) 0;
		        	 mVel[4] = (byte) 0;
		        	 mVel[5] = (byte) 0;
		        	 mVel[6] = (byte) 0x0D;
		        	 mVel[7] = (byte) 0x0A;
		        	 
		        	 mSPScharac.setValue(mVel);
		        	 mBluetoothGatt.writeCharacteristic(mSPScharac);
		        	 // RCS_INION is sent right after the write is queued, before
		        	 // onCharacteristicWrite, whose filter would not report this write anyway.
		        	 // ini_on is a boxed Boolean, so a null value throws NullPointerException when
		        	 // unboxed here.
		        	 if(ini_on){
		        		 broadcastUpdate(RCS_INION);
		        	 }
		 			 ret = true;
		         }
	        }
		 return ret;
	}
	
	/**
	 * Same frame as SetLampOn except byte 2 is 0x02; no broadcast follows.
	 */
	public boolean SetLampOff(final BluetoothDevice device) {		

		boolean ret = false;  
		
		 BluetoothGattService mSPS = mBluetoothGatt.getService(RCS_SERVICE);	
		 if (mSPS == null) {
			Log.i(TAG, "SetLampOff RCS service not found! "+device.getName());
	        }else{
	        	BluetoothGattCharacteristic mSPScharac = mSPS.getCharacteristic(RCS_CHARAC);
	        	if(mSPScharac == null){
	        		Log.i(TAG, "SetLampOff RCS charateristic not found!"); 
		        }else{
		        	 Log.i(TAG, "SetLampOff 0x85 0x03 0x02 0x00 0x00 0x00 0x0D 0x0A");
		        	 byte[] mVel = new byte[8];
		        	 mVel[0] = (byte) 0x85;
		        	 mVel[1] = (byte) 0x03;
		        	 mVel[2] = (byte) 0x02;
		        	 mVel[3] = (byte) 0;
		        	 mVel[4] = (byte) 0;
		        	 mVel[5] = (byte) 0;
		        	 mVel[6] = (byte) 0x0D;
		        	 mVel[7] = (byte) 0x0A;  
		        	 mSPScharac.setValue(mVel);
		        	 mBluetoothGatt.writeCharacteristic(mSPScharac);
		 			 ret = true;
		         }
	        }
		 return ret;
	}
	
	/**
	 * Frame is 0x84 0x01, the level byte, three zeros, then 0x0D 0x0A. The log prints the byte as
	 * signed, so a level of 200 sent as (byte)200 appears as -56 while 0xC8 is written.
	 */
	public boolean SetLampWhite(final BluetoothDevice device , byte lamp_white) {		

		boolean ret = false;  
		
		 BluetoothGattService mSPS = mBluetoothGatt.getService(RCS_SERVICE);	
		 if (mSPS == null) {
			Log.i(TAG, "SetLampWhite RCS service not found! "+device.getName());
	        }else{
	        	BluetoothGattCharacteristic mSPScharac = mSPS.getCharacteristic(RCS_CHARAC);
	        	if(mSPScharac == null){
	        		Log.i(TAG, "SetLampWhite RCS charateristic not found!"); 
		        }else{
		        	 Log.i(TAG, "SetLampWhite 0x84 , 0x01 , "+lamp_white+" , 0x00  , 0x00 , 0x00, 0x0D , 0x0A");
		        	 byte[] mVel = new byte[8];
		        	 mVel[0] = (byte) 0x84;
		        	 mVel[1] = (byte) 0x01;
		        	 mVel[2] = (byte) lamp_white;
		        	 mVel[3] = (byte) 0x00;
		        	 mVel[4] = (byte) 0x00;
		        	 mVel[5] = (byte) 0x00;
		        	 mVel[6] = (byte) 0x0D;
		        	 mVel[7] = (byte) 0x0A;
					
		        	 mSPScharac.setValue(mVel);
		        	 mBluetoothGatt.writeCharacteristic(mSPScharac);
		 			 ret = true;
		         }
	        }
		 return ret;
	}
	
	/**
	 * The three ints are cut to their low 8 bits by the byte casts. For example, Red = 300 is sent
	 * as 44 (0x2C) and Red = 255 as 0xFF, while the log shows the ints as passed.
	 */
	public boolean SetLampRGB(final BluetoothDevice device , int Red, int Green, int Blue) {		

		boolean ret = false;  
		
		 BluetoothGattService mSPS = mBluetoothGatt.getService(RCS_SERVICE);	
		 if (mSPS == null) {
			Log.i(TAG, "SetLampRGB RCS service not found! "+device.getName());
	        }else{
	        	BluetoothGattCharacteristic mSPScharac = mSPS.getCharacteristic(RCS_CHARAC);
	        	if(mSPScharac == null){
	        		Log.i(TAG, "SetLampRGB RCS charateristic not found!"); 
		        }else{
		        	 Log.i(TAG, "SetLampRGB 0x83 , 0x03 , "+Red+", "+Green+", "+Blue+" , 0x00 , 0x0D , 0x0A");
		        	 byte[] mVel = new byte[8];
		        	 mVel[0] = (byte) 0x83;
		        	 mVel[1] = (byte) 0x03;
		        	 mVel[2] = (byte) Red;
		        	 mVel[3] = (byte) Green;
		        	 mVel[4] = (byte) Blue;
		        	 mVel[5] = (byte) 0x00;
		        	 mVel[6] = (byte) 0x0D;
		        	 mVel[7] = (byte) 0x0A;
		        	 mSPScharac.setValue(mVel);
		        	 mBluetoothGatt.writeCharacteristic(mSPScharac);
		 			 ret = true;
		         }
	        }
		 return ret;
	}
	
	
	/**
	 * Writes msg to the log at error level only; nothing is shown to the user.
	 */
	private void showMessage(String msg) {
		Log.e(TAG, msg);
	}
}
