/*
 * A bound Android service that holds one BluetoothGatt connection to a cycling speed and cadence
 * sensor and passes every result to the app through LocalBroadcastManager intents. A client binds,
 * calls initialize, then connect(address). The GATT callback broadcasts GATT_CONNECTED and starts
 * service discovery. After GATT_SERVICES_DISCOVERED the client calls the enable, reset and read
 * methods. Measurement notifications are decoded into DATA_AVAILABLE extras, and characteristic
 * reads are turned into GET_* actions. The shared state is mBluetoothGatt, mBtAdapter and
 * mBluetoothDeviceAddress. Most GATT methods use mBluetoothGatt without a null check, so they must
 * not be called before connect has created the client and discovery has run.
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

public class CSCService extends Service {
	/**
	 * Extra keys under which onCharChgCSC stores the flags byte and the four decoded counters of
	 * each DATA_AVAILABLE broadcast; receivers must read with exactly these strings.
	 */
	public final static String EXF_VALUE = "com.enzy.cscservice.cscfval";
	public final static String EX_WHEEL_VALUE = "com.enzy.cscservice.cscwheelval";	
	public final static String EX_WHEEL_TIME_VALUE = "com.enzy.cscservice.cscwheeltimeval";
	public final static String EX_CRANK_VALUE = "com.enzy.cscservice.csccrankval";
	public final static String EX_CRANK_TIME_VALUE = "com.enzy.cscservice.csccranktimeval";	
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * The single live GATT client: null before connect and after close, and replaced whenever
	 * connect targets a new address.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	public boolean isNoti = false;
	public static final int RESET_CUMULATIVE_VALUE = 2;
	static final String TAG = "CSCService";
	/**
	 * Bluetooth assigned numbers in the full 128-bit base-UUID form; services are looked up with
	 * getService, and the characteristic and descriptor UUIDs are compared against values passed
	 * to the callbacks.
	 */
	public static final UUID CSC_SERVICE = UUID
			.fromString("00001816-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_INFORMATION = UUID
			.fromString("0000180A-0000-1000-8000-00805f9b34fb");
	
	/**
	 * The Client Characteristic Configuration descriptor, written to switch notifications or
	 * indications on at the sensor; onDescriptorWrite tells the two ready events apart by the
	 * descriptor's characteristic.
	 */
	public static final UUID CCC = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID CSC_MEA_CHARAC =UUID
			.fromString("00002A5B-0000-1000-8000-00805f9b34fb");
	public static final UUID CSC_FEATURE =UUID
			.fromString("00002A5C-0000-1000-8000-00805f9b34fb");
	public static final UUID CSC_SENSOR_LOCATION =UUID
			.fromString("00002A5D-0000-1000-8000-00805f9b34fb");
	public static final UUID CSC_ControlPoint =UUID
			.fromString("00002A55-0000-1000-8000-00805f9b34fb");	

	/**
	 * SRV_RDY and CP_RDY report that the CCC write for the measurement or the control point has
	 * finished; RST_CP is sent both by ResetControlPoint and by every control-point indication.
	 */
	public static final String SRV_RDY = "com.enzy.cscservice.SRV_RDY";
	public static final String CP_RDY = "com.enzy.cscservice.CP_RDY";
	public static final String RST_CP = "com.enzy.cscservice.RST_CP";
	
	
	/**
	 * One action per Device Information characteristic; onCharacteristicRead picks the action and
	 * the two-argument broadcastUpdate attaches the value under its own key.
	 */
	public static final String GET_manfname =
            "com.enzy.cscservice.GET_manfname";   
	public static final String GET_modelno =
            "com.enzy.cscservice.GET_modelno";
	public static final String GET_serialno =
            "com.enzy.cscservice.GET_serialno";
	public static final String GET_hwrev =
            "com.enzy.cscservice.GET_hwrev";
	public static final String GET_fwrev =
            "com.enzy.cscservice.GET_fwrev";
	public static final String GET_swrev =
            "com.enzy.cscservice.GET_swrev";
	public static final String GET_systemid =
            "com.enzy.cscservice.GET_systemid";	
	/**
	 * Address from the last connect that built a new client; together with a non-null
	 * mBluetoothGatt it decides whether connect can reuse the existing client.
	 */
	private String mBluetoothDeviceAddress;
	public static final String GET_icdl =
            "com.enzy.cscservice.GET_icdl";	
	public static final String GET_pnpid =
            "com.enzy.cscservice.GET_pnpid";
	public static final String EX_SLVALUE = "com.enzy.cscservice.cscslval";
	public static final String EX_FEATUREVALUE = "com.enzy.cscservice.cscfeatureval";
	public final static String GATT_CONNECTED = "com.enzy.cscservice.GATT_CONNECTED";
    public final static String GATT_DISCONNECTED = "com.enzy.cscservice.GATT_DISCONNECTED";
    public final static String GATT_SERVICES_DISCOVERED = "com.enzy.cscservice.GATT_SERVICES_DISCOVERED";    
    public final static String DATA_AVAILABLE = 		"com.enzy.cscservice.DATA_AVAILABLE";
    public final static String DEVICE_DOES_NOT_SUPPORTED = "com.enzy.cscservice.DEVICE_DOES_NOT_SUPPORTED";
    public final static String GET_slval = "com.enzy.cscservice.GET_slval";  
    public final static String GET_featureval = "com.enzy.cscservice.GET_featureval";  

	/**
	 * Every client receives this same binder.
	 */
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called
		// such that resources are cleaned up properly. In this particular example,
		// close() is
		// invoked when the UI is disconnected from the Service.
		close();
		// The base implementation returns false, so onRebind is not called when a client binds
		// again.
		return super.onUnbind(intent);
	}

	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the service instance after
		 * casting the binder to LocalBinder.
		 */
		CSCService getService() {
			return CSCService.this;
		}
	}

	// Implements callback methods for GATT events that the app cares about. For
	// example, connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Only the connected and disconnected states are handled; the status argument is not
            // examined, and other states such as connecting produce no broadcast.
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = GATT_CONNECTED;
                broadcastUpdate(intentAction);

                Log.i(TAG, "Connected to GATT server.");
                // Discovery is started on the field, not the gatt argument, and runs
                // asynchronously. GATT_CONNECTED goes out before any services are known, so
                // receivers must wait for GATT_SERVICES_DISCOVERED before calling the lookup
                // methods.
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
			// A failed discovery is only logged, so clients receive no further broadcast about
			// this connection.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "mBluetoothGatt = " + mBluetoothGatt);
				broadcastUpdate(GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
		     BluetoothGattDescriptor descriptor,
		     int status){
			        String intentAction;
					// The write status is only logged, so SRV_RDY or CP_RDY follows any completed
					// CCC write whatever its status, including a disable written by
					// enableCSCCPIndication(false).
					Log.i(TAG, "onDescriptorWrite" + status);
					UUID mUuidCCC=descriptor.getUuid();
					BluetoothGattCharacteristic mCharac;
					UUID mUuidcharac;
					// Writes to other descriptors, and CCC writes on other characteristics, send
					// nothing.
					if(mUuidCCC.equals(CCC)){
						       mCharac = descriptor.getCharacteristic();
						       mUuidcharac=mCharac.getUuid();
							   Log.i(TAG,"onDescriptorWrite CCC");
							   if(mUuidcharac.equals(CSC_MEA_CHARAC)){
								   intentAction=SRV_RDY;
								   broadcastUpdate(intentAction);							   	  	
							   }
							   else if(mUuidcharac.equals(CSC_ControlPoint)){
								   intentAction=CP_RDY;
								   broadcastUpdate(intentAction);							   	  	
							   }

					}
				
	}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic charac, int status) {
			UUID charUuid = charac.getUuid();
			Log.i(TAG, "onCharacteristicRead: " + charUuid);

			// A failed read is only logged and sends nothing. The CSC characteristics are tested
			// first, then the Device Information ones; a successful read of any other UUID is
			// dropped.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "onCharacteristicRead fail: " + status);
			} else if (charUuid.equals(CSCService.CSC_SENSOR_LOCATION)) {
				broadcastUpdate(GET_slval, charac);
			} else if (charUuid.equals(CSCService.CSC_FEATURE)) {
				broadcastUpdate(GET_featureval, charac);
			}

			else {
				if (charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) {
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
				}
				else if (charUuid.equals(BleToolboxActivity.ICDL)) {
					broadcastUpdate(GET_icdl, charac);
				}else if (charUuid.equals(BleToolboxActivity.PNPID)) {
					broadcastUpdate(GET_pnpid, charac);
				}
			}

		}

		@Override //Characteristic notification 
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			UUID charUuid = characteristic.getUuid();
			Log.d(TAG, "onCharacteristicChanged " + charUuid);
			// Notifications are routed by UUID: measurement values are decoded, control-point
			// indications only produce RST_CP, and anything else is ignored.
			if (charUuid.equals(CSCService.CSC_MEA_CHARAC)) {
			onCharChgCSC(gatt, characteristic);	
			}
			else if (charUuid.equals(CSCService.CSC_ControlPoint)) {
				onCharChgCSCCP(gatt, characteristic);	
			}

		}

		

	};

	/**
	 * Returns false if either the manager or the adapter lookup fails. On success mBtAdapter is
	 * replaced by the manager's adapter even if onCreate already set one. connect, disconnect and
	 * readCharacteristic all need mBtAdapter to be non-null.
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
	 * Returns true once an attempt has started, not when the link is up; the outcome arrives later
	 * as GATT_CONNECTED or GATT_DISCONNECTED. Returns false for a null address, a missing adapter
	 * or a rejected reconnect.
	 */
	public boolean connect(final String address) {
		if (mBtAdapter == null || address == null) {
			Log.w(TAG,	"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Previously connected device. Try to reconnect.
		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			Log.d(TAG,	"Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}
		// getRemoteDevice throws IllegalArgumentException for a string that is not a valid
		// Bluetooth address, so that case never reaches the null check below.
		final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}

		// Any earlier client, even one for another device, is closed first so that at most one
		// GATT client is held at a time.
		close();
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		// The address is recorded only after a new client exists, since the reuse test above
		// compares against it.
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (mBtAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		if (mBluetoothGatt != null) {
			Log.d(TAG, "disconnect mBluetoothGatt");
			// The client stays in mBluetoothGatt, so a later connect with the same address can
			// reuse it; only close releases it.
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Releases the client and clears the field. Afterwards readCharacteristic, disconnect and
	 * getSupportedGattServices return early, and the next connect builds a new client. A second
	 * call only sets null again.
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
		// Takes the default adapter so connect can work even if initialize is never called; if
		// this is null, mBtAdapter stays null and connect returns false.
		if (mBtAdapter == null) {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBtAdapter == null) {
			}
		}

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy() called");
		// With the adapter cleared, connect, disconnect and readCharacteristic return early if
		// they are called after destruction.
		mBtAdapter = null;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		super.onDestroy();
	}

	/**
	 * Decodes one measurement notification into the five DATA_AVAILABLE extras. The value must not
	 * be empty, because byte 0 is read before any length check.
	 */
	public void onCharChgCSC(BluetoothGatt gatt, BluetoothGattCharacteristic charac) {
		UUID charUuid = charac.getUuid();
		Log.d(TAG, "onCharChgCSC " + charUuid);
		final Intent intent = new Intent(CSCService.DATA_AVAILABLE);
		final Bundle mBundle = new Bundle();
		int cscfval = 0;
		int cscwheelval=0;
		int cscwheeltimeval=0;
		int csccrankval=0;
		int csccranktimeval=0;
		int length = charac.getValue().length;
		Log.i(TAG, "characteristic length " + length);
		// The flags byte is a signed Java byte, so a value with bit 7 set becomes negative. Like
		// any value other than 1, 2 or 3, it then takes the default branch, which sends all four
		// counters as 0.
		cscfval = charac.getValue()[0];
		Log.i(TAG, "characteristic cscfval " + cscfval);
		// The flags byte selects which wheel and crank fields are present
	      switch(cscfval) {
	         case 1:
	        	 // Wheel data only: a 4-byte count at offsets 1 to 4 and a 2-byte event time at 5
	        	 // to 6, read little-endian, so at least 7 bytes are needed. Example: 01 0A 00 00
	        	 // 00 00 04 gives count 10 and time 0x0400 = 1024. Counts of 2^31 or more read as
	        	 // negative in the int.
	        	 cscwheelval=charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
	        	 cscwheeltimeval=charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
	        	 csccrankval=0;
	        	 csccranktimeval=0;
	            break;
	         case 2:
	        	 cscwheelval=0;
	        	 cscwheeltimeval=0;	 
	        	 // Crank data only: the crank fields start right after the flags, with the count
	        	 // at 1 to 2 and the time at 3 to 4, so 5 bytes are needed.
	        	 csccrankval=charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
	        	 csccranktimeval=charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
	        	 
	            break;
	         case 3:
	        	 // Both present: the wheel fields come first, moving the crank count to 7 to 8 and
	        	 // its time to 9 to 10, so 11 bytes are needed.
	        	 cscwheelval=charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
	        	 cscwheeltimeval=charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
	        	 csccrankval=charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7);
	        	 csccranktimeval=charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 9);
	            break;

	         default:
		        	 cscwheelval=0;
		        	 cscwheeltimeval=0;	 
		        	 csccrankval=0;
		        	 csccranktimeval=0;
	      }
	      Log.i(TAG, "get cscfval " + cscfval);	
	      Log.i(TAG, "get cscwheelval " + cscwheelval);	
	      Log.i(TAG, "get cscwheeltimeval " + cscwheeltimeval);	
	      Log.i(TAG, "get csccrankval " + csccrankval);	
	      Log.i(TAG, "get csccranktimeval " + csccranktimeval);	
	      
	      // EXF_VALUE carries the raw flags byte, so receivers can tell a zero counter from a
	      // field the sensor did not send.
	      mBundle.putInt(CSCService.EXF_VALUE, charac.getValue()[0]);  
	      mBundle.putInt(EX_WHEEL_VALUE, cscwheelval);  
	      mBundle.putInt(EX_WHEEL_TIME_VALUE, cscwheeltimeval); 
	      mBundle.putInt(EX_CRANK_VALUE, csccrankval);  
	      mBundle.putInt(EX_CRANK_TIME_VALUE, csccranktimeval); 
	      intent.putExtras(mBundle);
		  LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
	}

	/**
	 * Turns any control-point indication into RST_CP with an empty bundle; the response bytes are
	 * only measured for the log and are not passed on.
	 */
	public void onCharChgCSCCP(BluetoothGatt gatt, BluetoothGattCharacteristic charac) {
		Log.d(TAG, "onCharChgCSCCP " + charac.getUuid());
		final Intent intent = new Intent(CSCService.RST_CP);
		final Bundle mBundle = new Bundle();
		int length = charac.getValue().length;
		Log.i(TAG, "characteristic length " + length);
		intent.putExtras(mBundle);
		  LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
	}
	
	/**
	 * Sends a bare action with no extras; used for connection state, discovery, ready and
	 * unsupported-device events.
	 */
	private void broadcastUpdate(final String action) {
	    final Intent intent = new Intent(action);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Sensor location, feature, manufacturer name and ICDL travel as raw bytes. The other known
	 * characteristics are decoded as strings from offset 0, except System ID and PnP ID, which go
	 * as hex text. An unknown UUID still broadcasts the
	 * action, with no extras. The string keys must match those the receivers read.
	 */
	private void broadcastUpdate(final String action,
            final BluetoothGattCharacteristic charac) {
        final Intent intent = new Intent(action);
        UUID charUuid = charac.getUuid();
        final Bundle mBundle = new Bundle();

        Log.i(TAG, "broadcastUpdate with charc: " + charac.getUuid());
        Log.i(TAG, "broadcastUpdate with charc: " + action);

        if (charUuid.equals(CSC_SENSOR_LOCATION)) {
        	Log.d(TAG, String.format("CSC_SENSOR_LOCATION: %d", charac.getValue()[0]));
        	 mBundle.putByteArray(EX_SLVALUE, charac.getValue());  
    	     intent.putExtras(mBundle);
        }else if (charUuid.equals(CSC_FEATURE)) {
        	Log.d(TAG, String.format("CSC_FEATURE: %d", charac.getValue()[0]));
        	mBundle.putByteArray(EX_FEATUREVALUE, charac.getValue());  
	     	intent.putExtras(mBundle);
        }
        else if (charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) {
		    mBundle.putByteArray("com.enzy.ble.manfname", charac.getValue());
		     intent.putExtras(mBundle);
		} else if (charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING)) {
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
		}else if (charUuid.equals(BleToolboxActivity.ICDL)) {
    		mBundle.putByteArray("com.enzy.ble.icdl", charac.getValue());
    		intent.putExtras(mBundle);
    	} else if (charUuid.equals(BleToolboxActivity.PNPID)) {
    		mBundle.putString("com.enzy.ble.pnpidstring", BleToolboxActivity.hexString(charac.getValue())); 
			intent.putExtras(mBundle);
    	}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
	
	/**
	 * Queues a read of a characteristic the caller already holds; the value arrives later through
	 * onCharacteristicRead and a matching GET_* broadcast. Nothing is read without both an adapter
	 * and a client.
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
	 * Returns null when there is no client; otherwise the services found so far, which are
	 * complete only after GATT_SERVICES_DISCOVERED.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }
	
	/**
	 * Looks up the Device Information service and queues a read of the manufacturer name, whose
	 * value comes back as GET_manfname. True means the characteristic was found and the read was
	 * issued; the boolean returned by readCharacteristic is not checked. mBluetoothGatt must be
	 * non-null.
	 */
	public boolean read_uuid_read_29(BluetoothDevice device) {
		boolean mFound=false;
		Log.i(TAG,"read 0x2A29 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt
				.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			BluetoothGattCharacteristic mMNS = mDI
					.getCharacteristic(BleToolboxActivity.MANUFATURE_NAME_STRING);
			if (mMNS == null) {
				Log.e(TAG, "Manufacture Name String Characteristic Not Found!!!");
			} else {
				mFound=true;
				mBluetoothGatt.readCharacteristic(mMNS);

			}
		}
		return mFound;
	}
	/**
	 * Same lookup-and-read steps for the model number; the value comes back as GET_modelno.
	 */
	public boolean read_uuid_read_24(BluetoothDevice device) {
		boolean mFound=false;
		Log.i(TAG,"read 0x2A24 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt
				.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			BluetoothGattCharacteristic mMNS = mDI
					.getCharacteristic(BleToolboxActivity.MODEL_NUMBER_STRING);
			if (mMNS == null) {
				Log.e(TAG, "Model Number String Characteristic Not Found!!!");
			} else {
				mFound= true;
				mBluetoothGatt.readCharacteristic(mMNS);

			}
		}
		return mFound;
	}
	/**
	 * Serial number read, answered as GET_serialno. Unlike the other read methods it logs nothing
	 * when the service or characteristic is missing and just returns false.
	 */
	public boolean read_uuid_read_25(BluetoothDevice device) {
		boolean mFound=false;
		Log.i(TAG,"read 0x2A25 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt
				.getService(DEVICE_INFORMATION);
		if(mDI != null) {
		
			BluetoothGattCharacteristic mSNS = mDI
					.getCharacteristic(BleToolboxActivity.SERIAL_NUMBER_STRING);
			if(mSNS != null) {
				mFound=true;
				mBluetoothGatt.readCharacteristic(mSNS);

			}
		}
		return mFound;
	}
	/**
	 * Hardware revision read, answered as GET_hwrev.
	 */
	public boolean read_uuid_read_27(BluetoothDevice device) {
		boolean mFound=false;
		Log.i(TAG,"read 0x2A27 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt
				.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			BluetoothGattCharacteristic mSNS = mDI
					.getCharacteristic(BleToolboxActivity.HW_REVISION_STRING);
			if (mSNS == null) {
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
			} else {
				mFound=true;
				mBluetoothGatt.readCharacteristic(mSNS);

			}
		}
		return mFound;
	}
	/**
	 * Firmware revision read, answered as GET_fwrev.
	 */
	public boolean read_uuid_read_26(BluetoothDevice device) {
		boolean mFound=false;
		Log.i(TAG,"read 0x2A26 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt
				.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			BluetoothGattCharacteristic mSNS = mDI
					.getCharacteristic(BleToolboxActivity.FW_REVISION_STRING);
			if (mSNS == null) {
				Log.e(TAG, "FW revision String Characteristic Not Found!!!");
			} else {
				mFound=true;
				mBluetoothGatt.readCharacteristic(mSNS);

			}
		}
		return mFound;
	}
	/**
	 * Software revision read, answered as GET_swrev.
	 */
	public boolean read_uuid_read_28(BluetoothDevice device) {
		boolean mFound=false;
		Log.i(TAG,"read 0x2A28 uuid charachteristic");
		BluetoothGattService mDI = mBluetoothGatt
				.getService(DEVICE_INFORMATION);
		if (mDI == null) {
			Log.e(TAG, "Device Information Service Not Found!!!");
		} else {
			BluetoothGattCharacteristic mSNS = mDI
					.getCharacteristic(BleToolboxActivity.SW_REVISION_STRING);
			if (mSNS == null) {
				Log.e(TAG, "SW revision String Characteristic Not Found!!!");
			} else {
				mFound=true;
				mBluetoothGatt.readCharacteristic(mSNS);

			}
		}
		return mFound;
	}
	   /**
	    * System ID read, answered as GET_systemid. Its not-found message is the same text the
	    * hardware revision method logs, so the log line alone does not show which one failed.
	    */
	   public boolean read_uuid_read_23(BluetoothDevice device){
			boolean mFound=false;
			Log.i(TAG,"read 0x2A23 uuid charachteristic");
			BluetoothGattService mDI = mBluetoothGatt
					.getService(DEVICE_INFORMATION);
			if (mDI == null) {
				Log.e(TAG, "Device Information Service Not Found!!!");
			} else {
				BluetoothGattCharacteristic mSNS = mDI
						.getCharacteristic(BleToolboxActivity.SYSID);
				if (mSNS == null) {
					Log.e(TAG, "HW revision String Characteristic Not Found!!!");
				} else {
					mFound=true;
					mBluetoothGatt.readCharacteristic(mSNS);

				}
			}
			return mFound;
		 
	 }
	   /**
	    * IEEE certification data read, answered as GET_icdl with the raw bytes.
	    */
	   public boolean read_uuid_read_2A(BluetoothDevice device){
		   boolean mFound=false;
		   Log.i(TAG,"read 0x2A2A uuid charachteristic");
		   BluetoothGattService mDI=mBluetoothGatt.getService(DEVICE_INFORMATION);
		   if (mDI == null) {
			   Log.e(TAG, "Device Information Service Not Found!!!");
		   } else {
			   BluetoothGattCharacteristic mICDL = mDI
						.getCharacteristic(BleToolboxActivity.ICDL);
			   if (mICDL == null) {
					Log.e(TAG, "IEEE Characteristic data string Not Found!!!");
				} else {
					mFound=true;
					mBluetoothGatt.readCharacteristic(mICDL);

				}
					   
		   }
		   return mFound;
	   }
	   /**
	    * PnP ID read, answered as GET_pnpid; it also reuses the hardware revision not-found text.
	    */
	   public boolean read_uuid_read_50(BluetoothDevice device){
		   boolean mFound=false;
		   Log.i(TAG,"read 0x2A50 uuid charachteristic");
		   BluetoothGattService mDI=mBluetoothGatt.getService(DEVICE_INFORMATION);
		   if (mDI == null) {
			   Log.e(TAG, "Device Information Service Not Found!!!");
		   } else {
			   BluetoothGattCharacteristic mSNS = mDI
						.getCharacteristic(BleToolboxActivity.PNPID);
			   if (mSNS == null) {
					Log.e(TAG, "HW revision String Characteristic Not Found!!!");
				} else {
					mFound=true;
					mBluetoothGatt.readCharacteristic(mSNS);

				}
					   
		   }
		   return mFound;
	   }
	  
	/**
	 * Both steps are needed: setCharacteristicNotification lets the local stack deliver
	 * onCharacteristicChanged, and the CCC write tells the sensor to start sending. Completion
	 * arrives as SRV_RDY through onDescriptorWrite. A missing service or measurement
	 * characteristic sends DEVICE_DOES_NOT_SUPPORTED instead.
	 */
	public void enableCSCNotification() {

		showMessage("enableCSCNotification");
		BluetoothGattService NotiService = mBluetoothGatt.getService(CSC_SERVICE);
		if (NotiService == null) {
			showMessage("CSC service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
		} else {
			BluetoothGattCharacteristic NotiChar = NotiService
					.getCharacteristic(CSC_MEA_CHARAC);
			if (NotiChar == null) {
				showMessage("CSC charateristic not found!");
				broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			} else {
				mBluetoothGatt.setCharacteristicNotification(NotiChar, true);
				BluetoothGattDescriptor descriptor = NotiChar
						.getDescriptor(CCC);
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);

			}
		}
	}
	
	/**
	 * Enables indications, not notifications, on the control point, so each response is
	 * acknowledged by the stack. Passing false writes the disable value instead, and CP_RDY is
	 * still reported either way. A missing service or characteristic sends
	 * DEVICE_DOES_NOT_SUPPORTED.
	 */
	public void enableCSCCPIndication(boolean mEn) {
		
		showMessage("enableCSCCPIndication " + mEn);
		BluetoothGattService NotiService =mBluetoothGatt.getService(CSC_SERVICE);
		if (NotiService == null) {
			showMessage("CSC service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
		} else {
			BluetoothGattCharacteristic NotiChar = NotiService
					.getCharacteristic(CSC_ControlPoint);
			if (NotiChar == null) {
				showMessage("CSC Control point charateristic not found!");
				broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			} else {
				mBluetoothGatt.setCharacteristicNotification(NotiChar, mEn);
				BluetoothGattDescriptor descriptor = NotiChar
						.getDescriptor(CCC);
				descriptor
						.setValue(mEn ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);

			}
		}
	}

	/**
	 * Writes the set-cumulative-value command to the control point. The sensor's response can
	 * arrive as an indication once enableCSCCPIndication(true) has completed. RST_CP is broadcast
	 * here right after the write is queued, and again by onCharChgCSCCP, so receivers may see it
	 * twice for one reset.
	 */
	public boolean ResetControlPoint() {
		boolean mFound=false;
		Log.i(TAG,"ResetControlPoint ");
		BluetoothGattService mCSC = mBluetoothGatt
				.getService(CSC_SERVICE);
		if (mCSC == null) {
			Log.e(TAG, "CSC service not found!");
		} else {
			BluetoothGattCharacteristic mCSCCPcharac = mCSC
					.getCharacteristic(CSC_ControlPoint);
			if (mCSCCPcharac == null) {
				Log.e(TAG, "CSC Copntrol Point charateristic not found!");
			} else {
				mFound=true;
				// Op code 0x01 (SET_CUMULATIVE_VALUE) followed by a 32-bit little-endian value
				// sets the cumulative wheel revolution count; four zero bytes set it to 0.
				byte[] value = new byte[5];
    			value[0] = (byte) 0x01;
    			value[1] = 0x0;
    			value[2] = 0x0;
    			value[3] = 0x0;
    			value[4] = 0x0;
    			mCSCCPcharac.setValue(value);
				mBluetoothGatt.writeCharacteristic(mCSCCPcharac);
				broadcastUpdate(RST_CP);
			}
		}
		return mFound;
	}

	/**
	 * Queues a read of the sensor location; the value comes back as GET_slval, with the bytes
	 * under EX_SLVALUE. Returns false, sending nothing, if the CSC service or the characteristic
	 * is missing.
	 */
	public boolean getCSCSensorLoc() {
		boolean mFound=false;
		Log.i(TAG,"getCSCSensorLoc");
		BluetoothGattService mCSC = mBluetoothGatt
				.getService(CSC_SERVICE);
		if (mCSC == null) {
			Log.e(TAG, "getBodySensorLoc: mCSC = null");
		} else {
			BluetoothGattCharacteristic mCSCSLcharac = mCSC
					.getCharacteristic(CSC_SENSOR_LOCATION);
			if (mCSCSLcharac == null) {
				Log.e(TAG, "getCSCSensorLoc: mCSCSLcharac = null");
			} else {
				mFound=true;
				mBluetoothGatt.readCharacteristic(mCSCSLcharac);
			}
		}
		return mFound;
	}
	
	/**
	 * Queues a read of the CSC feature; the value comes back as GET_featureval, with the bytes
	 * under EX_FEATUREVALUE. Returns false, sending nothing, if the service or characteristic is
	 * absent.
	 */
	public boolean getCSCFeature() {
		boolean mFound=false;
		Log.i(TAG,"getCSCFeature");
		BluetoothGattService mCSC = mBluetoothGatt
				.getService(CSC_SERVICE);
		if (mCSC == null) {
			Log.e(TAG, "getCSCFeature: mCSC = null");
		} else {
			BluetoothGattCharacteristic mCSCFeaturecharac = mCSC
					.getCharacteristic(CSC_FEATURE);
			if (mCSCFeaturecharac == null) {
				Log.e(TAG, "getCSCFeature: mCSCFeaturecharac = null");
			} else {
				mFound=true;
				mBluetoothGatt.readCharacteristic(mCSCFeaturecharac);
			}
		}
		return mFound;
	}
	
	/**
	 * Logs at error level for every message, so routine progress from readCharacteristic and the
	 * enable methods also shows up as errors in logcat.
	 */
	private void showMessage(String msg) {
		Log.e(TAG, msg);
	}

	 
}
