/*
 * Runs a bound Android service that holds one Bluetooth LE GATT connection to a glucose meter. It
 * reads the meter's glucose feature and Device Information characteristics, subscribes to glucose
 * measurement updates, and reports every result to the app as a local broadcast. The expected
 * order is initialize(), then connect() with an address, then waiting for GATT_CONNECTED and
 * GATT_SERVICES_DISCOVERED before calling the enable and read methods, because most of those use
 * the GATT handle without a null check. All answers come back asynchronously through
 * mGattCallback, which maps each characteristic UUID to an action string and a Bundle of extras.
 * The shared state is the single BluetoothGatt and its device address, and close() releases that
 * handle.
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

/**
 * Clients in the same process bind to it through LocalBinder and call its public methods directly.
 * Results never come back as return values, only as intents sent through LocalBroadcastManager.
 */
public class GLPService extends Service {
	static final String TAG = "GLPService";
	
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Single GATT client for the current device. It is null before the first connect() and after
	 * close(), and the read, enable and feature methods dereference it directly.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	
	public boolean	isNoti = false;
	
	/**
	 * Address used by the last connect() that created a GATT. connect() compares against it to
	 * reuse the existing handle, and close() leaves it set.
	 */
	private String mBluetoothDeviceAddress;
	
	public final static int DEVICE_SOURCE_SCAN = 0;
	public final static int DEVICE_SOURCE_BONDED = 1;
	public static final int DEVICE_SOURCE_CONNECTED =2;
	 
	/**
	 * These UUIDs are the Bluetooth base UUID with a 16-bit assigned number in the first group, so
	 * 0x1808 becomes 00001808-0000-1000-8000-00805f9b34fb.
	 */
	public final static UUID GLP_SERVICE = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");

	/**
	 * Client Characteristic Configuration descriptor. Writing it switches updates on for the
	 * characteristic that owns it.
	 */
	public final static UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public final static UUID GLM_CHARAC = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb");
	public final static UUID GLM_CONT = UUID.fromString("00002A34-0000-1000-8000-00805f9b34fb");
    public final static UUID GLP_FEATURE_CHARAC =
    		UUID.fromString("00002A51-0000-1000-8000-00805f9b34fb");
    public final static UUID GLP_ControlPoint =
    		UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb");
    
    public final static int RESET_ENERGY_EXPANDED = 0x01;
    /**
     * Action strings for LocalBroadcastManager intents. Receivers registered for them drive the
     * next step of the session, for example requesting reads once GATT_SERVICES_DISCOVERED
     * arrives.
     */
    public final static String GATT_CONNECTED  = "com.enzy.glpservice.GATT_CONNECTED";
    public final static String GATT_DISCONNECTED  = "com.enzy.glpservice.GATT_DISCONNECTED";
    public final static String GATT_SERVICES_DISCOVERED  = "com.enzy.glpservice.GATT_SERVICES_DISCOVERED";
    public final static String SRV_RDY = "com.enzy.glpservice.SRV_RDY";
    public final static String DEVICE_DOES_NOT_SUPPORTED  = "com.enzy.glpservice.DEVICE_DOES_NOT_SUPPORTED";
    
    /**
     * Each GET_ action answers one successful characteristic read, chosen by UUID in
     * onCharacteristicRead and filled with extras by broadcastUpdate.
     */
    public final static String GET_featureval = "com.enzy.glpservice.GET_featureval";
    public final static String GET_manfname = "com.enzy.glpservice.GET_manfname";
    public final static String GET_modelno = "com.enzy.glpservice.GET_modelno";
    public final static String GET_serialno = "com.enzy.glpservice.GET_serialno";
    public final static String GET_hwrev = "com.enzy.glpservice.GET_hwrev";
    public final static String GET_fwrev = "com.enzy.glpservice.GET_fwrev";
    public final static String GET_swrev = "com.enzy.glpservice.GET_swrev";
    public final static String GET_systemid = "com.enzy.glpservice.GET_systemid";
    public final static String GET_icdl = "com.enzy.glpservice.GET_icdl";
    public final static String GET_pnpid = "com.enzy.glpservice.GET_pnpid";
    
    /**
     * Sent once the CCC write for the glucose measurement characteristic completes. SRV_RDY is
     * sent for a CCC write on any other characteristic.
     */
    public final static String IND_RDY = "com.enzy.glpservice.IND_RDY";
    
    /**
     * Extra keys for a DATA_AVAILABLE intent, all filled by onCharChgBC: EX_VALUE is the
     * concentration as a float and EXF_VALUE is the flags byte.
     */
    public final static String DATA_AVAILABLE  = "com.enzy.glpservice.DATA_AVAILABLE";
    public final static String EX_VALUE = "com.enzy.glpservice.glmval";
    public final static String EXF_VALUE = "com.enzy.glpservice.glmfval";
    
    public final static String EX_FEATUREVALUE = "com.enzy.glpservice.featureval";
    
    public final static String EX_SEQNOVALUE = "com.enzy.glpservice.seqnoval";
    public final static String EX_TIMESTAMPVALUE = "com.enzy.glpservice.timestampval";
    public final static String EX_TIMEOFFSETVALUE = "com.enzy.glpservice.timeoffsetval";
    public final static String EX_TYPEVALUE = "com.enzy.glpservice.typeval";
    public final static String EX_STATUSVALUE = "com.enzy.glpservice.statusval";
    public final static String EX_LOCVALUE = "com.enzy.glpservice.locval";
    
    /**
     * One binder instance is returned to every client that binds.
     */
    private final IBinder binder = new LocalBinder();
    
    /**
     * Hands a client in the same process the service instance itself. getService is
     * package-private, so only classes in this package can call it.
     */
    public class LocalBinder extends Binder {
    	GLPService getService() {
    		return GLPService.this;
    	}
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	// After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is 
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Gets the adapter through BluetoothManager, replacing any default adapter onCreate set, and
	 * returns false when either one is missing. connect() refuses to run while mBtAdapter is null.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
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
	 * Returns true when a connection attempt has started, not when the link is up. The outcome
	 * arrives later as a GATT_CONNECTED or GATT_DISCONNECTED broadcast.
	 */
	public boolean connect(final String address) {
		if (mBtAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
				
		// Previously connected device.  Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			// Reconnects the existing handle instead of opening a second client to the same
			// device, and passes on whether that request was accepted.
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
		// Releases any GATT held for a previous address before a new one is created, so the
		// service never holds two clients.
		close();
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		// Recorded only after connectGatt, so a later connect() with the same address takes the
		// reuse branch above.
		mBluetoothDeviceAddress = address;
		return true;
	}
	
	/**
	 * This only drops the link. The BluetoothGatt stays open until close() runs from onUnbind,
	 * onDestroy or a connect() to another address.
	 */
	public void disconnect() {
		if (mBtAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		if (mBluetoothGatt != null){
			Log.d(TAG, "disconnect mBluetoothGatt");
			mBluetoothGatt.disconnect();
		}
	}
	
	/**
	 * Nulls the field after closing, so the next connect() always builds a new connection. Until
	 * connect() runs again, the read and enable methods must not be called.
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
		
        if (mBtAdapter == null) {
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBtAdapter == null) {
                return;
            }
        }
    }
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy() called");
		
		mBtAdapter = null;
	    if ( mBluetoothGatt != null) {
	        mBluetoothGatt.close();
	    }
	    super.onDestroy();
	}

	/**
	 * Receives every GATT event for the handle created in connect(). These methods run on a
	 * Bluetooth binder thread and hand results to the rest of the app only through local
	 * broadcasts.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;
			// Service discovery starts only once the link is up. Its result arrives in
			// onServicesDiscovered, and only after that do the service and characteristic lookups
			// below find anything.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = GATT_CONNECTED;
				broadcastUpdate(intentAction);
				Log.i(TAG, "Connected to GATT server.");
				Log.i(TAG, "Attempting to start service discovery:" +
						mBluetoothGatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = GATT_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(intentAction);
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only a successful discovery is broadcast. On any other status the failure is logged
			// and receivers get no further event.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG,"mBluetoothGatt = "+ mBluetoothGatt);
				broadcastUpdate(GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}
		
		@Override// Result of a characteristic read operation
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {
			// Reads started by getGLPFeature, readCharacteristic and the read_uuid_read_ methods
			// all end here. A failed read sends nothing, and a successful read of a UUID missing
			// from this chain is dropped.
			UUID mCharUuid = characteristic.getUuid();
			Log.i(TAG, "onCharacteristicRead: "+mCharUuid);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG,"onCharacteristicRead fail: "+status);
			} else {
				if (mCharUuid.equals(GLP_FEATURE_CHARAC)) {
					broadcastUpdate(GET_featureval,characteristic);
				} else if (mCharUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) {
					broadcastUpdate(GET_manfname,characteristic);
				} else if (mCharUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING)) {
					broadcastUpdate(GET_modelno,characteristic);
				} else if (mCharUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)) {
					broadcastUpdate(GET_serialno,characteristic);
				} else if (mCharUuid.equals(BleToolboxActivity.HW_REVISION_STRING)) {
					broadcastUpdate(GET_hwrev,characteristic);
				} else if (mCharUuid.equals(BleToolboxActivity.FW_REVISION_STRING)) {
					broadcastUpdate(GET_fwrev,characteristic);
				} else if (mCharUuid.equals(BleToolboxActivity.SW_REVISION_STRING)) {
					broadcastUpdate(GET_swrev,characteristic);
				} else if (mCharUuid.equals(BleToolboxActivity.SYSID)) {
					broadcastUpdate(GET_systemid,characteristic);
				} else if (mCharUuid.equals(BleToolboxActivity.ICDL)) {
					broadcastUpdate(GET_icdl,characteristic);
				} else if (mCharUuid.equals(BleToolboxActivity.PNPID)) {
					broadcastUpdate(GET_pnpid,characteristic);
				}
			}
		}
		
		 // Result of descriptor write operation
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG,"onDescriptorWrite" + status);
			// Only CCC writes, which come from enableGL2A18Indication and
			// enableGL2A34Notification, produce a broadcast. The status is only logged.
			UUID mUuidCCC = descriptor.getUuid();
			if (mUuidCCC.equals(CCC)) {
				BluetoothGattCharacteristic mCharac = descriptor.getCharacteristic();
				UUID mUuidcharac = mCharac.getUuid();
				Log.i(TAG,"onDescriptorWrite CCC" + mUuidCCC);
	            // Tells receivers which subscription is in place: IND_RDY for the measurement
	            // characteristic, SRV_RDY for any other, which in this class can only be the
	            // context characteristic.
	            if (mUuidcharac.equals(GLM_CHARAC)) {
					broadcastUpdate(IND_RDY);
				} else {
					broadcastUpdate(SRV_RDY);
	           }
		    }
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			UUID mCharUuid = characteristic.getUuid();
			Log.d(TAG, "onCharacteristicChanged " + mCharUuid);
			// Only measurement and context updates are passed on; changes on any other
			// characteristic are logged and dropped.
			if (mCharUuid.equals(GLM_CHARAC)||
					mCharUuid.equals(GLM_CONT)) {
				onCharChgBC(gatt, characteristic);
			}
		}
	};

	/**
	 * Parses one glucose measurement record and broadcasts it as DATA_AVAILABLE. The record holds
	 * flags at byte 0, the sequence number at 1-2 and the base time at 3-9, then an optional
	 * signed time offset and a 16-bit SFLOAT concentration. After those come an optional
	 * type/sample-location byte and an optional 16-bit status, each present only when its flag bit
	 * is set. Context records and records too short for their flags return without a broadcast.
	 */
	public void onCharChgBC(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
		UUID mCharUuid = characteristic.getUuid();
		Log.d(TAG, "onCharChgBC " + mCharUuid);
		final Intent intent = new Intent(DATA_AVAILABLE);
		Bundle mBundle = new Bundle();
		

		// Fields absent from the record keep these zero defaults and still go into the extras, so
		// a receiver must check the flag bits to tell a real zero from a missing field.
		double glmseqno; int glmtimeoffset; byte glmtype; double glmstatus;
		// Holds year, month, day, hour, minute and second, in that order.
		ArrayList<Integer> timestampVal = new ArrayList<Integer>();
		// get the glm Flag value characteristic
		glmtimeoffset = 0; glmtype = 0; glmstatus = 0;
		
		final byte[] value = characteristic.getValue();
		// Guards the read of the flags byte at index 0 below.
		if (value == null || value.length == 0) {
			Log.w(TAG, "onCharChgBC: empty characteristic value");
			return;
		}
		final int length = value.length;
		Log.i(TAG, "characteristic length " + length);
		byte glmfval;
		// measurement context values are marked with the high bit of the flags
        if (mCharUuid.equals(GLM_CHARAC)) {
        	glmfval = (byte) (characteristic.getValue()[0] | 0);
        } else {
        	// Setting 0x80 marks the record as a measurement context.
        	glmfval = (byte) (characteristic.getValue()[0] | 0x80);
        }
		Log.i(TAG, "get glmfval " + glmfval);
		// A context record shares only the flags and sequence number with a measurement. Its
		// carbohydrate, meal, exercise, medication and HbA1c fields have no place on the
		// measurement display, so it is not broadcast as a measurement.
		if ((glmfval & 0x80) == 0x80) {
			return;
		}
		
		// flags, sequence number, time stamp and concentration are always present
		int requiredLength = 12;
		// Worked example: flags 0x0B (time offset, type and status) need 12 + 2 + 1 + 2 = 17
		// bytes, while flags 0x00 need only the 12 fixed bytes. Bit 0x04 adds no field and is not
		// read here; it reaches receivers only inside the flags extra.
		if ((glmfval & 0x01) == 0x01) {
			requiredLength += 2;
		}
		if ((glmfval & 0x02) == 0x02) {
			requiredLength += 1;
		}
		if ((glmfval & 0x08) == 0x08) {
			requiredLength += 2;
		}
		// Checking the length first keeps every getIntValue and getFloatValue call below in range.
		// Those calls return null for an offset past the end, and unboxing that null would throw.
		if (length < requiredLength) {
			Log.w(TAG, "onCharChgBC: characteristic length " + length + " shorter than " + requiredLength);
			return;
		}
		
		// get the GL measurement value characteristic
		// get the GL sequence number
		glmseqno = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
		// The sequence number, like every multi-byte field read through getIntValue, is
		// little-endian, so bytes 0x34 0x12 read as 0x1234.
		Log.i(TAG, "get glmseqno " + glmseqno+" "+1);
		
		// get the GL measurement time stamp
		// get year
		timestampVal.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3));
		// get month
		timestampVal.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5));
		// get day
		timestampVal.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6));
		// hour
		timestampVal.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7));
		// minute
		timestampVal.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8));
		// second
		timestampVal.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9));
		// The year is the only 16-bit part of the base time; the other five parts are single
		// unsigned bytes.
		Log.i(TAG, "get timestampVal "+timestampVal);
		
		// offset points at the next unread byte. It starts at 10, right after the base time, and
		// each optional field that is present moves it forward.
		int offset;
		// If time offset is present, get the time offset value
		if ((glmfval & 0x01) == 0x01) {
			glmtimeoffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 10);
			Log.i(TAG, "get timeoffset " + glmtimeoffset);
			// With a time offset present, the concentration moves from byte 10 to byte 12, so with
			// flags 0x0B the type byte lands at 14 and the status at 15-16.
			offset = 12;
			Log.i(TAG, "offset " + offset);
		} else {
			offset = 10;
			Log.i(TAG, "offset " + offset);
		}
		// get the GL concentration value
		float glmval = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
		// SFLOAT packs a signed 4-bit exponent over a signed 12-bit mantissa, so the raw value
		// 0xB05A, sent as bytes 5A B0, reads as 90 x 10^-5 = 0.0009.
		Log.i(TAG, "get glmval " + glmval);
		// Skips the two SFLOAT bytes so that the optional fields are read from the right place.
		offset += 2;
		Log.i(TAG, "offset " + offset);
		// if type/sample location is present , get type/sample location
		if ((glmfval & 0x02) == 0x02) {
			// The whole byte is passed on unsplit; as a signed Java byte, raw values of 0x80 and
			// above arrive negative.
			glmtype = characteristic.getValue()[offset];
			offset++;
			Log.i(TAG, "get glmtype " + glmtype);
			Log.i(TAG, "offset " + offset);
		}
		// if sensor status annunciation is present, get the status value
		if ((glmfval & 0x08) == 0x08) {
			// Read as a signed 16-bit value and widened to a double for the extras.
			glmstatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
			offset += 2;
			Log.i(TAG, "get glmstatus " + glmstatus);
			Log.i(TAG, "offset " + offset);
		}

		// The flags go out with the data so receivers can tell which optional extras carry real
		// values.
		mBundle.putByte(EXF_VALUE, glmfval);
		
		mBundle.putDouble(EX_SEQNOVALUE, glmseqno);
		
		mBundle.putIntegerArrayList(EX_TIMESTAMPVALUE, timestampVal);
		
		mBundle.putInt(EX_TIMEOFFSETVALUE, glmtimeoffset);
		
		mBundle.putFloat(EX_VALUE, glmval);
		mBundle.putByte(EX_TYPEVALUE, glmtype);
		mBundle.putDouble(EX_STATUSVALUE, glmstatus);
		intent.putExtras(mBundle);
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Sends a bare action with no extras, used for connection, discovery, readiness and
	 * not-supported events.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	/**
	 * Packs the value of a successful read into extras, under the action onCharacteristicRead
	 * picked for the same UUID.
	 */
	private void broadcastUpdate(final String action,
        final BluetoothGattCharacteristic characteristic) {
    	final Intent intent = new Intent(action);
    	final UUID mUuid = characteristic.getUuid();
    	Bundle mBundle = new Bundle();
    	Log.i(TAG, "broadcastUpdate with charc: "+characteristic.getUuid());
    	Log.i(TAG, "broadcastUpdate with charc: "+action);
    	 // The manufacturer name and ICDL values are sent as raw byte arrays. The other identity
    	 // values are decoded as strings starting at byte 0 (System ID and PnP ID as hex text),
    	 // under their own extra keys. An
    	 // unmatched UUID still sends the intent, just with no extras.
    	 if (mUuid.equals(GLP_FEATURE_CHARAC)) {
    		 final byte[] featureValue = characteristic.getValue();
    		 // The first feature byte is logged only when it exists, but the whole array goes into
    		 // the extras as is.
    		 if (featureValue != null && featureValue.length > 0) {
    			 Log.d(TAG, String.format("GLP_FEATURE_CHARAC: %d",
    					featureValue[0]));
    		 }
    		 mBundle.putByteArray(EX_FEATUREVALUE, characteristic.getValue());   		 
    		 intent.putExtras(mBundle);
    	 } else if (mUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) {
    		 mBundle.putByteArray("com.enzy.ble.manfname",characteristic.getValue());
    		 intent.putExtras(mBundle);
    	 } else  if (mUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING)) {
    		 mBundle.putString("com.enzy.ble.modelstring",characteristic.getStringValue(0));
    		 intent.putExtras(mBundle);
    	 } else if (mUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)) {
    		 mBundle.putString("com.enzy.ble.serialstring",characteristic.getStringValue(0));
    		 intent.putExtras(mBundle);
    	 } else if (mUuid.equals(BleToolboxActivity.HW_REVISION_STRING)) {
    		 mBundle.putString("com.enzy.ble.hwrevstring",characteristic.getStringValue(0));
    		 intent.putExtras(mBundle);
    	 } else if  (mUuid.equals(BleToolboxActivity.FW_REVISION_STRING)) {
    		 mBundle.putString("com.enzy.ble.fwrevstring",characteristic.getStringValue(0));
    		 intent.putExtras(mBundle);
    	 } else if  (mUuid.equals(BleToolboxActivity.SW_REVISION_STRING)) {
    		 mBundle.putString("com.enzy.ble.swrevstring",characteristic.getStringValue(0));
    		 intent.putExtras(mBundle);
    	 } else if (mUuid.equals(BleToolboxActivity.SYSID)) {
    		 mBundle.putString("com.enzy.ble.systemidstring",BleToolboxActivity.hexString(characteristic.getValue()));
    		 intent.putExtras(mBundle);
    	 } else if  (mUuid.equals(BleToolboxActivity.ICDL)) {
    		 mBundle.putByteArray("com.enzy.ble.icdl",characteristic.getValue());
    		 intent.putExtras(mBundle);
    	 } else if (mUuid.equals(BleToolboxActivity.PNPID)) {
    		 mBundle.putString("com.enzy.ble.pnpidstring",BleToolboxActivity.hexString(characteristic.getValue()));
    		 intent.putExtras(mBundle);
    	 }
    	 // Sent on every call, with or without extras.
    	 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
	// Function to read the value of a Bluetooth characteristic.
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Generic read for a characteristic the caller already holds, for example one found
        // through getSupportedGattServices. Unlike the read_uuid_read_ methods, it checks for a
        // missing adapter or GATT first. Its result also arrives in onCharacteristicRead.
        if (mBtAdapter == null || mBluetoothGatt == null) {
            Log.w("GLPService", "BluetoothAdapter not initialized");
            return;
        }
        showMessage("readCharacteristic "+characteristic.getUuid());
        mBluetoothGatt.readCharacteristic(characteristic);
    }
	/**
	 * Returns null before connect() or after close(). The list is filled only after
	 * onServicesDiscovered has reported success.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) return null;

		return mBluetoothGatt.getServices();
	}
	
	/**
	 * Each read_uuid_read_ method looks up one Device Information characteristic and requests a
	 * read. True means the request was issued, not that a value arrived; the value comes later as
	 * a GET_ broadcast. Android runs one GATT request at a time, so callers should wait for each
	 * broadcast before starting the next read. mBluetoothGatt must be non-null.
	 */
	public boolean read_uuid_read_29(BluetoothDevice mDevice) {  // read manfacture name
        Log.i(TAG, "read 0x2A29 uuid charachteristic");
        boolean uuid_is_read = false;
        BluetoothGattService DI_Service = mBluetoothGatt.getService(DEVICE_INFORMATION);
        if (DI_Service == null) {
        	Log.e(TAG,"Device Information Service Not Found!!!");
        } else {
        	BluetoothGattCharacteristic mProtChar =
        			DI_Service.getCharacteristic(BleToolboxActivity.MANUFATURE_NAME_STRING);
        	if (mProtChar == null) {
        		Log.e(TAG,"Manufacture Name String Characteristic Not Found!!!");
        	} else {
        		mBluetoothGatt.readCharacteristic(mProtChar);
        		uuid_is_read = true;
        	}
        }
        return uuid_is_read;
	}
   /**
    * Same lookup and read for the model number. Its GET_modelno broadcast carries the value
    * decoded as a string.
    */
   public boolean read_uuid_read_24(BluetoothDevice mDevice) {  // read model number
        Log.i(TAG, "read 0x2A24 uuid charachteristic");
        boolean uuid_is_read = false;
        BluetoothGattService DI_Service = mBluetoothGatt.getService(DEVICE_INFORMATION);
        if (DI_Service == null) {
        	Log.e(TAG,"Device Information Service Not Found!!!");
        } else {
        	BluetoothGattCharacteristic mProtChar =
        			DI_Service.getCharacteristic(BleToolboxActivity.MODEL_NUMBER_STRING);
        	if (mProtChar == null) {
        		Log.e(TAG,"Model Number String Characteristic Not Found!!!");
        	} else {
        		mBluetoothGatt.readCharacteristic(mProtChar);
        		uuid_is_read = true;
        	}
        }
        return uuid_is_read;
	}
   /**
    * Same lookup and read for the serial number, except that a missing service or characteristic
    * returns false without logging.
    */
   public boolean read_uuid_read_25(BluetoothDevice mDevice) {  // read serial number
       Log.i(TAG, "read 0x2A25 uuid charachteristic");
       boolean uuid_is_read = false;
       BluetoothGattService DI_Service = mBluetoothGatt.getService(DEVICE_INFORMATION);
       if (DI_Service != null) {
       	BluetoothGattCharacteristic mProtChar =
       	DI_Service.getCharacteristic(BleToolboxActivity.SERIAL_NUMBER_STRING);
       	if (mProtChar != null) {
       	mBluetoothGatt.readCharacteristic(mProtChar);
       	uuid_is_read = true;
       	}
       }
       return uuid_is_read;
   }
	
   /**
    * Same lookup and read for the hardware revision, answered by GET_hwrev.
    */
   public boolean read_uuid_read_27(BluetoothDevice mDevice) {  // read hardware revision
       Log.i(TAG, "read 0x2A27 uuid charachteristic");
       boolean uuid_is_read = false;
       BluetoothGattService DI_Service = mBluetoothGatt.getService(DEVICE_INFORMATION);
       if (DI_Service == null) {
          Log.e(TAG,"Device Information Service Not Found!!!");
       } else {
          BluetoothGattCharacteristic mProtChar =
        		  DI_Service.getCharacteristic(BleToolboxActivity.HW_REVISION_STRING);
          if (mProtChar == null) {
             Log.e(TAG,"HW revision String Characteristic Not Found!!!");
          } else {
             mBluetoothGatt.readCharacteristic(mProtChar);
             uuid_is_read = true;
          }
       }
       return uuid_is_read;
    }
   /**
    * Same lookup and read for the firmware revision, answered by GET_fwrev.
    */
   public boolean read_uuid_read_26(BluetoothDevice mDevice) {  // read firmware revision
       Log.i(TAG, "read 0x2A26 uuid charachteristic");
       boolean uuid_is_read = false;
       BluetoothGattService DI_Service = mBluetoothGatt.getService(DEVICE_INFORMATION);
       if (DI_Service == null) {
          Log.e(TAG,"Device Information Service Not Found!!!");
       } else {
          BluetoothGattCharacteristic mProtChar =
        		  DI_Service.getCharacteristic(BleToolboxActivity.FW_REVISION_STRING);
          if (mProtChar == null) {
             Log.e(TAG,"FW revision String Characteristic Not Found!!!");
          } else {
             mBluetoothGatt.readCharacteristic(mProtChar);
             uuid_is_read = true;
          }
       }
       return uuid_is_read;
    }
   /**
    * Same lookup and read for the software revision, answered by GET_swrev.
    */
   public boolean read_uuid_read_28(BluetoothDevice mDevice) {  // read software revision
       Log.i(TAG, "read 0x2A28 uuid charachteristic");
       boolean uuid_is_read = false;
       BluetoothGattService DI_Service = mBluetoothGatt.getService(DEVICE_INFORMATION);
       if (DI_Service == null) {
          Log.e(TAG,"Device Information Service Not Found!!!");
       } else {
          BluetoothGattCharacteristic mProtChar =
        		  DI_Service.getCharacteristic(BleToolboxActivity.SW_REVISION_STRING);
          if (mProtChar == null) {
             Log.e(TAG,"SW revision String Characteristic Not Found!!!");
          } else {
             mBluetoothGatt.readCharacteristic(mProtChar);
             uuid_is_read = true;
          }
       }
       return uuid_is_read;
    }
   /**
    * Same lookup and read for the System ID, whose bytes are broadcast as hex text under
    * GET_systemid.
    */
   public boolean read_uuid_read_23(BluetoothDevice mDevice) {  // read system id
       Log.i(TAG, "read 0x2A23 uuid charachteristic");
       boolean uuid_is_read = false;
       BluetoothGattService DI_Service = mBluetoothGatt.getService(DEVICE_INFORMATION);
       if (DI_Service == null) {
          Log.e(TAG,"Device Information Service Not Found!!!");
       } else {
          BluetoothGattCharacteristic mProtChar =
        		  DI_Service.getCharacteristic(BleToolboxActivity.SYSID);
          if (mProtChar == null) {
             Log.e(TAG,"HW revision String Characteristic Not Found!!!");
          } else {
             mBluetoothGatt.readCharacteristic(mProtChar);
             uuid_is_read = true;
          }
       }
       return uuid_is_read;
    }
   /**
    * Same lookup and read for the ICDL characteristic, whose raw bytes are broadcast under
    * GET_icdl.
    */
   public boolean read_uuid_read_2A(BluetoothDevice mDevice) {  // read IEEE
       Log.i(TAG, "read 0x2A2A uuid charachteristic");
       boolean uuid_is_read = false;
       BluetoothGattService DI_Service = mBluetoothGatt.getService(DEVICE_INFORMATION);
       if (DI_Service == null) {
          Log.e(TAG,"Device Information Service Not Found!!!");
       } else {
          BluetoothGattCharacteristic mProtChar =
        		  DI_Service.getCharacteristic(BleToolboxActivity.ICDL);
          if (mProtChar == null) {
             Log.e(TAG,"IEEE Characteristic data string Not Found!!!");
          } else {
             mBluetoothGatt.readCharacteristic(mProtChar);
             uuid_is_read = true;
          }
       }
       return uuid_is_read;
    }
   /**
    * Same lookup and read for the PnP ID, whose bytes are broadcast as hex text under GET_pnpid.
    */
   public boolean read_uuid_read_50(BluetoothDevice mDevice) {  // read pnp id
       Log.i(TAG, "read 0x2A50 uuid charachteristic");
       boolean uuid_is_read = false;
       BluetoothGattService DI_Service = mBluetoothGatt.getService(DEVICE_INFORMATION);
       if (DI_Service == null) {
          Log.e(TAG,"Device Information Service Not Found!!!");
       } else {
          BluetoothGattCharacteristic mProtChar =
        		  DI_Service.getCharacteristic(BleToolboxActivity.PNPID);
          if (mProtChar == null) {
             Log.e(TAG,"HW revision String Characteristic Not Found!!!");
          } else {
             mBluetoothGatt.readCharacteristic(mProtChar);
             uuid_is_read = true;
          }
       }
       return uuid_is_read;
    }
    
	/**
	 * Subscribes to the glucose measurement characteristic, and completion arrives in
	 * onDescriptorWrite as IND_RDY. A missing service or characteristic is reported as
	 * DEVICE_DOES_NOT_SUPPORTED instead. mBluetoothGatt must be non-null.
	 */
	public void enableGL2A18Indication() {
		showMessage("enableGL2A18Indication");
		BluetoothGattService  NotiService = mBluetoothGatt.getService(GLP_SERVICE);
		if (NotiService == null) {
			showMessage("GLM service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		} else {
	 		BluetoothGattCharacteristic NotiChar =
    				NotiService.getCharacteristic(GLM_CHARAC);
    		if (NotiChar == null) {
    			showMessage("GLM charateristic not found!");
    			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
    	        return;
    		} else {
    			// Both steps are needed: setCharacteristicNotification only routes updates locally
    			// to onCharacteristicChanged, while the CCC descriptor write asks the meter to
    			// send them.
    			mBluetoothGatt.setCharacteristicNotification(NotiChar,true);
    			BluetoothGattDescriptor descriptor = NotiChar.getDescriptor(CCC);
    			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    			mBluetoothGatt.writeDescriptor(descriptor);
    		}
		}
	}
	
	/**
	 * Same two steps for the context characteristic, and its CCC write completes as SRV_RDY. Its
	 * updates reach onCharChgBC, which returns on context records without broadcasting. Calling
	 * this after IND_RDY keeps the two descriptor writes from overlapping.
	 */
	public void enableGL2A34Notification() {
		showMessage("enableGL2A34Notification");
		BluetoothGattService  NotiService = mBluetoothGatt.getService(GLP_SERVICE);
		if (NotiService == null) {
			showMessage("GLM service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		} else {
	 		BluetoothGattCharacteristic NotiChar =
    				NotiService.getCharacteristic(GLM_CONT);
    		if (NotiChar == null) {
    			showMessage("GLM charateristic not found!");
    			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
    	        return;
    		} else {
    			mBluetoothGatt.setCharacteristicNotification(NotiChar,true);
    			BluetoothGattDescriptor descriptor = NotiChar.getDescriptor(CCC);
    			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    			mBluetoothGatt.writeDescriptor(descriptor);
    		}
		}
	}
	
	/**
	 * Requests a read of the glucose feature characteristic. The bytes arrive as GET_featureval
	 * under EX_FEATUREVALUE. A missing service or characteristic returns false without any
	 * broadcast.
	 */
	public boolean getGLPFeature() {
		Log.i(TAG, "getGLPFeature");
		boolean featureHasRead = false;
        BluetoothGattService mGLP = mBluetoothGatt.getService(GLP_SERVICE);
        if (mGLP == null) {
        	Log.e(TAG, "getGLPFeature: mGLP = null");
		} else {
			BluetoothGattCharacteristic mFeaturecharac =
					mGLP.getCharacteristic(GLP_FEATURE_CHARAC);
			if (mFeaturecharac == null) {
				Log.e(TAG, "getGLPFeature: mFeaturecharac = null");
			} else {
				mBluetoothGatt.readCharacteristic(mFeaturecharac);
				featureHasRead = true;
			}
		}
		return featureHasRead;
	}
	
	/**
	 * Logs at error level under TAG; nothing is shown to the user.
	 */
	private void showMessage(String msg) {
		Log.e(TAG, msg);
	}
}
