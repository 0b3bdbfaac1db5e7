/*
 * Runs a bound Android service that connects to one Bluetooth LE heart-rate device and passes what
 * it learns on as local broadcasts. A client binds through LocalBinder, then calls initialize and
 * connect. The GATT callback broadcasts GATT_CONNECTED, starts service discovery and then
 * broadcasts GATT_SERVICES_DISCOVERED. After that the client may call enableHRMNotification,
 * getBodySensorLoc, ResetEnergyExpended or the read_uuid_read_* methods, which only queue GATT
 * requests. Results come back on mGattCallback, which hands heart-rate notifications to
 * onCharChgBC and read results to broadcastUpdate; both pack values into Intent extras. The single
 * mBluetoothGatt handle is shared by the connection and request methods, and unbinding closes it.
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

public class HRPService extends Service {
    final static String TAG = "HRPService";

    
    /**
     * 128-bit forms of 16-bit Bluetooth SIG UUIDs built on the base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb: Heart Rate service, Device Information service, Heart
     * Rate Measurement characteristic and the Client Characteristic Configuration descriptor.
     */
    public final static UUID HRP_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public final static UUID HRM_CHARAC = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
    public final static UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    
    
    public final static UUID BODY_SENSOR_LOCATION = UUID.fromString("00002A38-0000-1000-8000-00805f9b34fb");
    public final static UUID HeartRate_ControlPoint = UUID.fromString("00002A39-0000-1000-8000-00805f9b34fb");
    
    /**
     * Same value as DEVICE_INFORMATION written in lowercase; UUID.fromString ignores hex case, so
     * the two compare equal.
     */
    public final static UUID DIS_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    


    /**
     * Intent actions sent through LocalBroadcastManager, so only receivers registered inside this
     * app's process see them. GATT_* report connection state, GET_* carry read results, SRV_RDY
     * follows the CCC write and RST_ENG follows the control-point write.
     */
    public static final String GATT_SERVICES_DISCOVERED = "com.enzy.hrpservice.GATT_SERVICES_DISCOVERED";
    public static final String DATA_AVAILABLE = "com.enzy.hrpservice.DATA_AVAILABLE";
    
    public static final String GET_bslval = "com.enzy.hrpservice.GET_bslval";
    
    public static final String GATT_CONNECTED = "com.enzy.hrpservice.GATT_CONNECTED";
    public static final String GATT_DISCONNECTED = "com.enzy.hrpservice.GATT_DISCONNECTED";
    
    public static final String GET_manfname = "com.enzy.hrpservice.GET_manfname";
    
    public static final String GET_modelno = "com.enzy.hrpservice.GET_modelno";
    public static final String GET_serialno = "com.enzy.hrpservice.GET_serialno";
    public static final String SRV_RDY = "com.enzy.hrpservice.SRV_RDY";
    
    public static final String GET_hwrev = "com.enzy.hrpservice.GET_hwrev";
    public static final String GET_fwrev = "com.enzy.hrpservice.GET_fwrev";
    public static final String GET_swrev = "com.enzy.hrpservice.GET_swrev";
    public static final String GET_systemid = "com.enzy.hrpservice.GET_systemid";

    public static final String GET_icdl = "com.enzy.hrpservice.GET_icdl";
    public static final String GET_pnpid = "com.enzy.hrpservice.GET_pnpid";
    
    public static final String DEVICE_DOES_NOT_SUPPORTED = "com.enzy.hrpservice.DEVICE_DOES_NOT_SUPPORTED";
    
    public static final String RST_ENG = "com.enzy.hrpservice.RST_ENG";
    
    /**
     * Bundle keys for onCharChgBC's extras (flags byte, heart rate, energy expended, RR interval
     * list) and for the body sensor location bytes.
     */
    public static final String EX_VALUE = "com.enzy.hrpservice.hrmval";
    public static final String EXF_VALUE = "com.enzy.hrpservice.hrmfval";
    public static final String EX_BSL_VALUE = "com.enzy.hrpservice.bslval";
    public static final String EX_EEVALUE = "com.enzy.hrpservice.eeval";
    public static final String EX_RRVALUE = "com.enzy.hrpservice.rrval";
    /**
     * Opcode that ResetEnergyExpended writes to the Heart Rate Control Point, sent as the single
     * byte 0x01.
     */
    public static final int RESET_ENERGY_EXPANDED = 1;
    
    
    /**
     * Address of the last device passed to connect. Together with a non-null mBluetoothGatt, it
     * lets connect reuse the existing handle instead of opening a new one.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothManager mBluetoothManager=null;
    private BluetoothAdapter  mBtAdapter =null;
	/**
	 * The one GATT client handle: set by connect and nulled by close. The request methods below
	 * dereference it directly, so connect must have run first.
	 */
	private BluetoothGatt mBluetoothGatt=null;
	
	public boolean isNoti=false;

    @Override
    public boolean onUnbind(Intent intent) {
    	
    	// Releasing the handle here means that after a rebind, connect opens a fresh connection,
    	// because mBluetoothGatt is null and the reuse branch is skipped.
    	close();
        
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {//Binder to interact directly with the service
		/**
		 * Package-private, so only code in this package can reach the service object through the
		 * binder.
		 */
		HRPService getService() {//return HRP service instance
			return HRPService.this;
		}
	}
	/**
	 * One binder is returned to every client, so all bound clients share this service instance and
	 * its single GATT connection.
	 */
	private final IBinder binder = new LocalBinder();

    
    @Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
    
    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // The manager is fetched once and cached. The adapter is read again on every call and
        // replaces whatever onCreate stored.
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
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address) {
        if (mBtAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && this.mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
           
            // connect() on the existing handle asks the stack to reconnect the same BluetoothGatt.
            // The boolean only says whether the request was accepted; the outcome still arrives in
            // onConnectionStateChange.
            if (this.mBluetoothGatt.connect()) {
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
        // Releases any previous handle before opening a new one, so at most one BluetoothGatt is
        // held at a time.
        close();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        this.mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // Recorded before the link is up, so a repeated connect with the same address takes the
        // reuse branch above.
        this.mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // With no handle there is nothing to disconnect. After disconnect the handle is kept, so a
        // later connect with the same address can reconnect it.
        if (mBtAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        
        if(this.mBluetoothGatt != null){
        	
        	Log.d(TAG, "disconnect mBluetoothGatt");
        	this.mBluetoothGatt.disconnect();
        }

        
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        if (this.mBluetoothGatt != null) {
        	this.mBluetoothGatt.close();
        }
        // A closed BluetoothGatt cannot be reused, so the field is cleared. The null check above
        // makes a second close harmless.
        this.mBluetoothGatt = null;
    }
    
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate() called");

		// Gets an adapter early so connect can work before initialize. If the device has no
		// Bluetooth, the field stays null and connect, disconnect and readCharacteristic return
		// early.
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
		   // A null adapter makes any late connect, disconnect or readCharacteristic call return
		   // early.
		   mBtAdapter=null;
		   // Service is being killed, so make sure we release our resources
           if (this.mBluetoothGatt != null) {
        	   this.mBluetoothGatt.close();
           }
           super.onDestroy();
            
           
	 }
    
    /**
     * Parses a Heart Rate Measurement notification and broadcasts DATA_AVAILABLE. Byte 0 holds
     * flags, and each later field is present only if its flag is set; rtIdx steps past each field
     * read. Example: bytes 18 48 10 00 20 03 1E 03 (hex) give flags 0x18. Heart rate is then uint8
     * 0x48 = 72 at index 1 and energy expended is uint16 0x0010 = 16 at index 2. The RR loop reads
     * index 4 (0x0320 = 800) and index 6 (0x031E = 798).
     */
    public void onCharChgBC(BluetoothGatt aGatt,BluetoothGattCharacteristic aChar) {
        Log.d(TAG, "onCharChgBC " + aChar.getUuid());
        
 		Intent intent = new Intent(DATA_AVAILABLE);
 		Bundle mBundle = new Bundle();
 		
 		// Kept as a signed byte, so a flags value with bit 7 set reaches the bundle as a negative
 		// int (0x80 becomes -128).
 		byte hrmfval=0;
 		
 		boolean isUint16 = false;
        int SensorContactF;
        boolean EnergyExpendedF = false; 
        boolean RRIntervalF=false;
        // -1 means the field was not present. eeval stays -1 when flag bit 3 is clear, and the RR
        // list stays empty when bit 4 is clear.
        int hrmval = -1;
        int eeval = -1;
        ArrayList<Integer> rrinterval = new ArrayList<Integer>();
        
        int len = aChar.getValue().length;
        
        hrmfval = aChar.getValue()[0];
        
        // Flag bits used: bit 0 (0x01) selects a uint16 heart rate, bit 3 (0x08) marks energy
        // expended, bit 4 (0x10) marks RR intervals.
        if((hrmfval&1) == 1) isUint16 = true;
        else isUint16 = false;
        
        // Masks bits 1 and 2 and divides by two, giving 0 to 3; for example, flags 0x06 gives 3.
        SensorContactF = (hrmfval&6)/2; 	//bit 2 , 1        
        
        if((hrmfval&8) == 8)  EnergyExpendedF = true;	//bit 3
        else EnergyExpendedF = false; 
        
        if((hrmfval&0x10) == 16) RRIntervalF=true;
        else RRIntervalF=false;
 		
        Log.d(TAG, "hrmfval " + hrmfval  + ", " + isUint16 + ", " + SensorContactF + ", " + EnergyExpendedF + ", " + RRIntervalF);
        
        
        int rtIdx = 1;
        
        if(isUint16){//Bit0, format in uint16
        	Log.d(TAG, "HeartRateInUINT16");
    		// getIntValue reads multi-byte values little-endian, as GATT values are. The 16-bit
    		// form moves rtIdx on by two bytes instead of one.
    		hrmval = aChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, rtIdx);
    		rtIdx = rtIdx + 2;
        }else{
        	Log.d(TAG, "HeartRateInUINT8");
    		hrmval = aChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, rtIdx);
    		rtIdx++;
        }
        Log.i(TAG, "checking eeval " + rtIdx);
        if(EnergyExpendedF){
        	eeval = aChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, rtIdx);
        	rtIdx= rtIdx + 2;
        }
        
        Log.i(TAG, "checking rr int " + rtIdx);
        if(RRIntervalF){
        	
			// RR intervals fill the rest of the value as consecutive uint16 values, so an even
			// remainder of n bytes yields n/2 entries.
			for(int i = rtIdx; i < len;i=i+2)
			{
				rrinterval.add(aChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i));
			}
		}
        
    	mBundle.putInt(EXF_VALUE, hrmfval);
    	mBundle.putInt(EX_VALUE, hrmval);
    	mBundle.putInt(EX_EEVALUE, eeval);
    	mBundle.putIntegerArrayList(EX_RRVALUE, rrinterval);
    	intent.putExtras(mBundle);   	                
        
        //wake up activity
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }
	
    
	/**
	 * Receives the GATT events for the handle opened in connect, on a binder thread rather than
	 * the main thread, and turns each one into a local broadcast.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
	    
		@Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			
	        // Discovery is started only once the link is up; the later GATT_SERVICES_DISCOVERED
	        // tells the client that service lookups will now find something.
	        if (newState == BluetoothProfile.STATE_CONNECTED) {
	        	String intentAction;
	        	intentAction=GATT_CONNECTED;
	        	broadcastUpdate(intentAction);
	        	Log.i(TAG, "Connected to GATT server.");
	        	
	        	// Attempts to discover services after successful connection.
	        	Log.i(TAG, "Attempting to start service discovery:" +
	        			HRPService.this.mBluetoothGatt.discoverServices());
	        	
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                String intentAction;
                intentAction = GATT_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction);
            }
	    }
		
	    @Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	    	String intentAction;
	        // Only a successful discovery is broadcast. On failure the status is logged, and no
	        // GATT_SERVICES_DISCOVERED is sent.
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	        	Log.w(TAG, "mBluetoothGatt = " + mBluetoothGatt );
				intentAction=GATT_SERVICES_DISCOVERED;
				broadcastUpdate(intentAction);
	            
	        } else {
	            Log.w(TAG, "onServicesDiscovered received: " + status);
	        }
	    }
	    
		 @Override
		 public void onDescriptorWrite(BluetoothGatt gatt, 
				 					   BluetoothGattDescriptor descriptor, 
				 					   int status) {
		      	Log.i(TAG, "onDescriptorWrite" + status);
		 		UUID mUuidCCC = descriptor.getUuid();
		 		// Completes the sequence started by enableHRMNotification: the CCC write issued
		 		// there finishes here, and SRV_RDY is broadcast.
		 		if(mUuidCCC.equals(CCC)) {
		 			Log.i(TAG, "onDescriptorWrite CCC" + mUuidCCC);
		 			// after write CCC now we can send/wirte data.
		 			broadcastUpdate(SRV_RDY);
		 		} 
		 	    
		 }
   
	     @Override
	     public void onCharacteristicRead(BluetoothGatt gatt,
	                                      BluetoothGattCharacteristic chara,
	                                      int status) {
	    
		 	String intentAction;
		 	UUID charUuid = chara.getUuid();
		 	Log.i(TAG, "onCharacteristicRead: " + charUuid);
		 	// A failed read sends no broadcast, so a client waiting for a GET_* action receives
		 	// nothing.
		 	if(status != BluetoothGatt.GATT_SUCCESS) {
		 		Log.i(TAG,"onCharacteristicRead fail: " + status);
		 		return;
		 	}

		 	// Body sensor location is handled first and returns. The branches below match the
		 	// Device Information UUIDs declared in BleToolboxActivity, and an unmatched UUID sends
		 	// nothing.
		 	if(charUuid.equals(BODY_SENSOR_LOCATION)) {
		 		intentAction = GET_bslval;
		 		broadcastUpdate(intentAction, chara);
		 		return;
		 	}
		 	
			        	       		 
			 if(charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) {
	         	intentAction = GET_manfname;
	         	broadcastUpdate(intentAction, chara);
	         	
	         } else if(charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING)) {	                      	
	             intentAction = GET_modelno;
	             broadcastUpdate(intentAction, chara);                         	
	             
	         }else if(charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)) {	                      	
	             intentAction = GET_serialno;
	             broadcastUpdate(intentAction, chara);                         	
	             
	         }else if(charUuid.equals(BleToolboxActivity.HW_REVISION_STRING)) {	                      	
	             intentAction = GET_hwrev;
	             broadcastUpdate(intentAction, chara);                         	
	             
	         }else if(charUuid.equals(BleToolboxActivity.FW_REVISION_STRING)) {	                      	
	             intentAction = GET_fwrev;
	             broadcastUpdate(intentAction, chara);                         	
	             
	         }else if(charUuid.equals(BleToolboxActivity.SW_REVISION_STRING)) {	                      	
	             intentAction = GET_swrev;
	             broadcastUpdate(intentAction, chara);                         	
	             
	         }else if(charUuid.equals(BleToolboxActivity.SYSID)) {	                      	
	             intentAction = GET_systemid;
	             broadcastUpdate(intentAction,chara);                         	
	             
	         }else if(charUuid.equals(BleToolboxActivity.ICDL)) {	                      	
	             intentAction = GET_icdl;
	             broadcastUpdate(intentAction, chara);                         	
	             
	         }else if(charUuid.equals(BleToolboxActivity.PNPID)) {	                      	
	             intentAction = GET_pnpid;
	             broadcastUpdate(intentAction, chara);    
	         }
	     }
	    
	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){//Notification/Indication received
	    	
	    	UUID charUuid = characteristic.getUuid();
	    	Log.d(TAG,"onCharacteristicChanged " + charUuid);
	    	// Only heart-rate measurement notifications are handled; any other changed
	    	// characteristic is just logged.
	    	if(charUuid.equals(HRM_CHARAC)){
				onCharChgBC(gatt,characteristic);
				return;
			}
	    	        	
	    }
	   
		
	};
	
	
	/**
	 * Sends a bare action with no extras. Used for connection state, SRV_RDY, RST_ENG and
	 * DEVICE_DOES_NOT_SUPPORTED.
	 */
	private void broadcastUpdate(final String action) {//send broadcast for the given action
	    final Intent intent = new Intent(action);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}
	
	/**
	 * Chooses the extras by the characteristic's UUID, not by the action. A UUID with no branch
	 * still sends the action, with no extras.
	 */
	private void broadcastUpdate(final String action,//update received data
            final BluetoothGattCharacteristic chara) 
	{
		
		final Intent intent = new Intent(action);
		
		UUID charUuid = chara.getUuid();
		
		Bundle mBundle = new Bundle();

		Log.i(TAG, "broadcastUpdate with charc: " + chara.getUuid());
		Log.i(TAG, "broadcastUpdate with charc: " + action);
	        
	   	    
			// For body sensor location
			if(charUuid.equals(BODY_SENSOR_LOCATION)) {
				
				// Logs only the first byte, but the whole value goes into the bundle.
				Log.d(TAG, String.format("BODY_SENSOR_LOCATION: %d", chara.getValue()[0]));
				mBundle.putByteArray(EX_BSL_VALUE, chara.getValue());
	        	intent.putExtras(mBundle);
        
			}else if(charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) {	                      	
				// Manufacturer name and ICDL go out as raw bytes. The other Device Information
				// values are decoded as strings from offset 0, System ID and PnP ID as hex text.
				mBundle.putByteArray("com.enzy.ble.manfname", chara.getValue());
				intent.putExtras(mBundle);
	      
			}else if(charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING)) {	                      	
				mBundle.putString("com.enzy.ble.modelstring", chara.getStringValue(0));
				intent.putExtras(mBundle);
	      
			}else if(charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)) {	                      	
				mBundle.putString("com.enzy.ble.serialstring", chara.getStringValue(0));
				intent.putExtras(mBundle);
	      
			}else if(charUuid.equals(BleToolboxActivity.HW_REVISION_STRING)) {	                      	
				mBundle.putString("com.enzy.ble.hwrevstring", chara.getStringValue(0));
				intent.putExtras(mBundle);
	      
			}else if(charUuid.equals(BleToolboxActivity.FW_REVISION_STRING)) {	                      	
				mBundle.putString("com.enzy.ble.fwrevstring", chara.getStringValue(0));
				intent.putExtras(mBundle);
	      
			}else if(charUuid.equals(BleToolboxActivity.SW_REVISION_STRING)) {	                      	
				mBundle.putString("com.enzy.ble.swrevstring", chara.getStringValue(0));
				intent.putExtras(mBundle);
	      
			}else if(charUuid.equals(BleToolboxActivity.SYSID)) {	                      	
				mBundle.putString("com.enzy.ble.systemidstring", BleToolboxActivity.hexString(chara.getValue()));
				intent.putExtras(mBundle);
	      
			}else if(charUuid.equals(BleToolboxActivity.ICDL)) {	                      	
				mBundle.putByteArray("com.enzy.ble.icdl", chara.getValue());
				intent.putExtras(mBundle);
	      
			}else if(charUuid.equals(BleToolboxActivity.PNPID)) {	                      	
				mBundle.putString("com.enzy.ble.pnpidstring", BleToolboxActivity.hexString(chara.getValue()));
				intent.putExtras(mBundle);
		    }
              

	      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	
	/**
	 * Generic read for any characteristic, for example one from getSupportedGattServices. The
	 * result arrives in onCharacteristicRead, which broadcasts only the UUIDs it recognises.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
	    if (mBtAdapter == null || mBluetoothGatt == null) {
	        Log.w(TAG, "BluetoothAdapter not initialized");
	        return;
	    }
	    
	    showMessage("readCharacteristic " + characteristic.getUuid());
	    mBluetoothGatt.readCharacteristic(characteristic);
	}	
	
	public List<BluetoothGattService> getSupportedGattServices() {//return services of the connected server.
	    // Null until connect has run. Before discovery finishes, getServices yields no services.
	    if (mBluetoothGatt == null) return null;

	    return mBluetoothGatt.getServices();
	}
	
	
	/**
	 * Queues a read of MANUFATURE_NAME_STRING in the Device Information service; the value arrives
	 * later as GET_manfname. Returns false if discovery has not found the service or
	 * characteristic.
	 */
	public boolean read_uuid_read_29(BluetoothDevice device){
		
		boolean ret = false;
		Log.i(TAG, "read 0x2A29 uuid charachteristic");

		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);                     
		if (mDI == null) {
		     Log.e(TAG, "Device Information Service Not Found!!!");
		       return ret;
		}
		BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(BleToolboxActivity.MANUFATURE_NAME_STRING);
		if (mMNS == null) {
			 Log.e(TAG, "Manufacture Name String Characteristic Not Found!!!");
		     return ret;
		}
		
		// ret becomes true once the request is handed over, not when it succeeds. Android runs one
		// GATT operation at a time, so issue the next read_uuid_read_* only after the previous
		// GET_* broadcast.
		mBluetoothGatt.readCharacteristic(mMNS); 
		ret=true;
		return ret;
	    
	 }
	
/**
 * Same pattern for MODEL_NUMBER_STRING; the value arrives as GET_modelno, decoded as a string.
 */
public boolean read_uuid_read_24(BluetoothDevice device){
		
		boolean ret = false;
		Log.i(TAG, "read 0x2A24 uuid charachteristic");

		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);                     
		if (mDI == null) {
		     Log.e(TAG, "Device Information Service Not Found!!!");
		       return ret;
		}
		BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(BleToolboxActivity.MODEL_NUMBER_STRING);
		if (mMNS == null) {
			 Log.e(TAG, "Model Number String Characteristic Not Found!!!");
		     return ret;
		}
		
		mBluetoothGatt.readCharacteristic(mMNS); 
		ret=true;
		return ret;
	    
	 }

/**
 * Same pattern for SERIAL_NUMBER_STRING; the value arrives as GET_serialno. A missing service or
 * characteristic returns false without logging.
 */
public boolean read_uuid_read_25(BluetoothDevice device){
	
	boolean ret = false;
	Log.i(TAG, "read 0x2A25 uuid charachteristic");

	BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);                     
	if (mDI == null) {
	     
	       return ret;
	}
	BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SERIAL_NUMBER_STRING);
	if (mSNS == null) {
		
	     return ret;
	}
	
	mBluetoothGatt.readCharacteristic(mSNS); 
	ret=true;
	return ret;
    
 }

/**
 * Same pattern for HW_REVISION_STRING; the value arrives as GET_hwrev.
 */
public boolean read_uuid_read_27(BluetoothDevice device){
	
	boolean ret = false;
	Log.i(TAG, "read 0x2A27 uuid charachteristic");

	BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);                     
	if (mDI == null) {
	     Log.e(TAG, "Device Information Service Not Found!!!");
	       return ret;
	}
	BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.HW_REVISION_STRING);
	if (mSNS == null) {
		 Log.e(TAG, "HW revision String Characteristic Not Found!!!");
	     return ret;
	}
	
	mBluetoothGatt.readCharacteristic(mSNS); 
	ret=true;
	return ret;
    
 }

/**
 * Same pattern for FW_REVISION_STRING; the value arrives as GET_fwrev.
 */
public boolean read_uuid_read_26(BluetoothDevice device){
	
	boolean ret = false;
	Log.i(TAG, "read 0x2A26 uuid charachteristic");

	BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);                     
	if (mDI == null) {
	     Log.e(TAG, "Device Information Service Not Found!!!");
	       return ret;
	}
	
	BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.FW_REVISION_STRING);
	if (mSNS == null) {
		 Log.e(TAG, "FW revision String Characteristic Not Found!!!");
	     return ret;
	}
	
	mBluetoothGatt.readCharacteristic(mSNS); 
	ret=true;
	return ret;
    
 }

/**
 * Same pattern for SW_REVISION_STRING; the value arrives as GET_swrev.
 */
public boolean read_uuid_read_28(BluetoothDevice device){
	
	boolean ret = false;
	Log.i(TAG, "read 0x2A28 uuid charachteristic");

	BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);                     
	if (mDI == null) {
	     Log.e(TAG, "Device Information Service Not Found!!!");
	       return ret;
	}
	BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SW_REVISION_STRING);
	if (mSNS == null) {
		 Log.e(TAG, "SW revision String Characteristic Not Found!!!");
	     return ret;
	}
	
	mBluetoothGatt.readCharacteristic(mSNS); 
	ret=true;
	return ret;
    
 }
	/**
	 * Reads SYSID. The value arrives as GET_systemid, as hex text.
	 */
	public boolean read_uuid_read_23(BluetoothDevice device){
	
	boolean ret = false;
	Log.i(TAG, "read 0x2A23 uuid charachteristic");

	BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);                     
	if (mDI == null) {
	     Log.e(TAG, "Device Information Service Not Found!!!");
	       return ret;
	}
	BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SYSID);
	if (mSNS == null) {
		 Log.e(TAG, "HW revision String Characteristic Not Found!!!");
	     return ret;
	}
	
	mBluetoothGatt.readCharacteristic(mSNS); 
	ret=true;
	return ret;
    
 }
/**
 * Same pattern for ICDL; the value arrives as GET_icdl, carrying raw bytes.
 */
public boolean read_uuid_read_2A(BluetoothDevice device){
	
	boolean ret = false;
	Log.i(TAG, "read 0x2A2A uuid charachteristic");

	BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);                     
	if (mDI == null) {
	     Log.e(TAG, "Device Information Service Not Found!!!");
	       return ret;
	}
	BluetoothGattCharacteristic mICDL = mDI.getCharacteristic(BleToolboxActivity.ICDL);
	if (mICDL == null) {
		 Log.e(TAG, "IEEE Characteristic data string Not Found!!!");
	     return ret;
	}
	
	mBluetoothGatt.readCharacteristic(mICDL); 
	ret=true;
	return ret;
    
 }

/**
 * Reads PNPID. The value arrives as GET_pnpid, as hex text.
 */
public boolean read_uuid_read_50(BluetoothDevice device){
	
	boolean ret = false;
	Log.i(TAG, "read 0x2A50 uuid charachteristic");

	BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);                     
	if (mDI == null) {
	     Log.e(TAG, "Device Information Service Not Found!!!");
	       return ret;
	}
	BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.PNPID);
	if (mSNS == null) {
		 Log.e(TAG, "HW revision String Characteristic Not Found!!!");
	     return ret;
	}
	
	mBluetoothGatt.readCharacteristic(mSNS); 
	ret=true;
	return ret;
    
 }

	
	/**
	 * Needs two steps. setCharacteristicNotification only makes the local stack deliver
	 * notifications to onCharacteristicChanged, while the CCC descriptor write asks the device to
	 * send them. Completion shows up in onDescriptorWrite as SRV_RDY. If the service or
	 * characteristic is missing, DEVICE_DOES_NOT_SUPPORTED is broadcast instead.
	 */
	public void enableHRMNotification(){
		showMessage("enableHRMNotification");
    	
    	BluetoothGattService NotiService = mBluetoothGatt.getService(HRP_SERVICE);
        if (NotiService == null) {
        	
        	showMessage("HRM service not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
        	
            return;
        }
        
    
        BluetoothGattCharacteristic NotiChar = NotiService.getCharacteristic(HRM_CHARAC);
        if (NotiChar == null) {
        	
        	showMessage("HRM charateristic not found!");
        	broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
        	return;
        }
        
        mBluetoothGatt.setCharacteristicNotification(NotiChar, true);

        // enable notifications on the remote side through the CCC descriptor
        BluetoothGattDescriptor descriptor = NotiChar.getDescriptor(CCC);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
        
    }
	
	/**
	 * Queues a read of body sensor location; the value arrives as GET_bslval with the raw bytes
	 * under EX_BSL_VALUE. Returns false if the Heart Rate service or the characteristic is absent.
	 */
	public boolean getBodySensorLoc(){
		boolean ret = false;
    	Log.i(TAG, "getBodySensorLoc");
        BluetoothGattService mHRP = mBluetoothGatt.getService(HRP_SERVICE);                     

        if (mHRP == null) {   
        	
        	Log.e(TAG, "getBodySensorLoc: mHRP = null");
            return ret;
        }

        BluetoothGattCharacteristic mBSLcharac = mHRP.getCharacteristic(BODY_SENSOR_LOCATION);
        if (mBSLcharac == null) {
        	
        	Log.e(TAG, "getBodySensorLoc: mBSLcharac = null");
            return ret;
        }
        mBluetoothGatt.readCharacteristic(mBSLcharac);
        ret = true;
        return ret;
    
      
  }	
	
	/**
	 * Writes opcode 1 to the control point. RST_ENG is broadcast as soon as the write is queued,
	 * before any reply from the device, and the true result means only that the write was queued.
	 */
	public boolean ResetEnergyExpended(){
		boolean ret = false;
    	Log.i(TAG, "ResetEnergyExpended ");
        BluetoothGattService mHRP = mBluetoothGatt.getService(HRP_SERVICE);                     

        if (mHRP == null) {   
        	
        	Log.e(TAG, "HRP service not found!");
            return ret;
        }

        BluetoothGattCharacteristic mHRCPcharac = mHRP.getCharacteristic(HeartRate_ControlPoint);
        if (mHRCPcharac == null) {
        	
        	Log.e(TAG, "HEART RATE Copntrol Point charateristic not found!");
            return ret;
        }
        byte[] value = new byte[1];
    	// The mask keeps the low byte of RESET_ENERGY_EXPANDED, so the value written is 0x01.
    	value[0] = (byte) (RESET_ENERGY_EXPANDED & 0xFF);
    	mHRCPcharac.setValue(value);
        mBluetoothGatt.writeCharacteristic(mHRCPcharac);
        broadcastUpdate(RST_ENG);
        ret = true;
        return ret;
    
      
  }	
	
	/**
	 * Logs every message at error level; readCharacteristic and enableHRMNotification use it for
	 * trace lines.
	 */
	private void showMessage(final String msg){
		Log.e(TAG, msg);
	}
        
}
