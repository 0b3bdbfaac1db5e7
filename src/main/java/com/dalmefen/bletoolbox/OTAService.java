/*
 * Holds one Bluetooth LE GATT connection for a bound client and reports every result as a
 * LocalBroadcastManager intent rather than as a return value. A client binds, takes the instance
 * from LocalBinder, calls initialize and then connect(address). The callback broadcasts
 * GATT_CONNECTED and starts service discovery, then broadcasts GATT_SERVICES_DISCOVERED. After
 * that the client calls the read, write and enable methods, each of which only queues a GATT
 * request. The callback routes each reply by characteristic UUID into broadcastUpdate, which packs
 * the value into intent extras. The adapter and the current BluetoothGatt are the shared state;
 * most GATT methods use mBluetoothGatt without a null check, so connect must have run first.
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

public class OTAService extends Service{

	static final String TAG = "OTAService";

    /**
     * Action names for the local broadcasts. The names ending in _DATA, and the literal key
     * strings in broadcastUpdate, are used only as extra keys inside those intents.
     */
    public final static String GATT_CONNECTED = "com.enzy.otaservice.GATT_CONNECTED";
    public final static String GATT_DISCONNECTED = "com.enzy.otaservice.GATT_DISCONNECTED";
    public final static String GATT_SERVICES_DISCOVERED = "com.enzy.otaservice.GATT_SERVICES_DISCOVERED";
	/**
	 * OTASRV_RDY follows a CCC descriptor write on the DATATX characteristic. OTAUSRV_RDY follows
	 * a CCC write on any other characteristic.
	 */
	public final static String OTASRV_RDY = "com.enzy.otaservice.OTASRV_RDY";
	public final static String OTAUSRV_RDY = "com.enzy.otaservice.OTAUSRV_RDY";
	/**
	 * CSKEY_AVAILABLE is sent for every notification, whatever characteristic sent it. Its bytes
	 * sit under CSKEY_DATA only when the source is DATATX.
	 */
	public final static String CAPP_AVAILABLE = "com.enzy.otaservice.CAPP_AVAILABLE";
	public final static String CAPP_DATA = "com.enzy.otaservice.CAPP_DATA";
	public final static String CSKEY_AVAILABLE = "com.enzy.otaservice.CSKEY_AVAILABLE";
	public final static String CSKEY_DATA = "com.enzy.otaservice.CSKEY_DATA";
	/**
	 * Sent by the write and enable methods when the service or characteristic is missing; the read
	 * methods return false instead.
	 */
	public final static String DEVICE_DOES_NOT_SUPPORTED = "com.enzy.otaservice.DEVICE_DOES_NOT_SUPPORTED";
	public final static String OTAUTRANCNTL_RDY = "com.enzy.otaservice.OTAUTRANCNTL_RDY";
	public final static String OTAUTRANCNTL_DATA = "com.enzy.otaservice.OTAUTRANCNTL_DATA";
	public final static String OTAUVERSION_RDY = "com.enzy.otaservice.OTAUVERSION_RDY";
	public final static String OTAUVERSION_DATA = "com.enzy.otaservice.OTAUVERSION_DATA";
    /**
     * Each GET_ action answers a read of one Device Information characteristic whose UUID is
     * defined in BleToolboxActivity.
     */
    public final static String GET_manfname = "com.enzy.otaservice.GET_manfname";
    public final static String GET_modelno = "com.enzy.otaservice.GET_modelno";
    public final static String GET_serialno = "com.enzy.otaservice.GET_serialno";
    public final static String GET_hwrev = "com.enzy.otaservice.GET_hwrev";
    public final static String GET_fwrev = "com.enzy.otaservice.GET_fwrev";
    public final static String GET_swrev = "com.enzy.otaservice.GET_swrev";
    public final static String GET_systemid = "com.enzy.otaservice.GET_systemid";
    public final static String GET_icdl = "com.enzy.otaservice.GET_icdl";
    public final static String GET_pnpid = "com.enzy.otaservice.GET_pnpid";

    /**
     * The standard 16-bit IDs 0x180A (service) and 0x2902 (Client Characteristic Configuration
     * descriptor), expanded into the Bluetooth base UUID.
     */
    public final static UUID DEVICE_INFORMATION =
            UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public final static UUID CCC =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Two vendor services share one UUID base. The AP service holds the pair key, current app and
	 * DATATX characteristics. The BL service holds version, transfer control and its own current
	 * app characteristic.
	 */
	public static final UUID OTAUAP_SERVICE = 
			UUID.fromString("00001016-d102-11e1-9b23-00025b00a5a5");
	public final static UUID RCSKEY_CHARAC = // Pair Key Write
			UUID.fromString("00001017-d102-11e1-9b23-00025b00a5a5");
	public final static UUID CURAPP_CHARAC = // Current APP
			UUID.fromString("00001013-d102-11e1-9b23-00025b00a5a5");
	public final static UUID DATATX_CHARAC = // DAT TX for data send back
			UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
	public final static UUID OTAUBL_SERVICE =
			UUID.fromString("00001010-d102-11e1-9b23-00025b00a5a5");
	public final static UUID VERSION_CHARAC =
			UUID.fromString("00001011-d102-11e1-9b23-00025b00a5a5");
	public final static UUID TRANCNTL_CHARAC =
			UUID.fromString("00001015-d102-11e1-9b23-00025b00a5a5");

	/**
	 * Fetched once by initialize and reused on later calls.
	 */
	private BluetoothManager mBluetoothManager = null;
    /**
     * Set to the default adapter in onCreate, replaced by initialize and cleared in onDestroy.
     * connect, disconnect and readCharacteristic refuse to work while it is null.
     */
    private BluetoothAdapter mBtAdapter = null;
    /**
     * Null until connect succeeds and reset to null by close. It is the only connection the
     * service holds.
     */
    private BluetoothGatt mBluetoothGatt = null;
    public boolean isNoti = false;
    private final IBinder binder = new LocalBinder();

	/**
	 * Returns the live service object itself, so it serves only clients in the same process.
	 */
	public class LocalBinder extends Binder {
		OTAService getService() {
            return OTAService.this;
        }
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Closes the connection when the last client unbinds, so the link does not outlive its
		// user.
		close();
		return super.onUnbind(intent);
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns false if the system has no BluetoothManager or no adapter. The manager is looked up
     * only on the first call, but the adapter is fetched again on every call. A true result is
     * needed before connect can start.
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
     * Returns true once a connection attempt has been started, not once the device is connected.
     * The outcome arrives later as GATT_CONNECTED or GATT_DISCONNECTED. getRemoteDevice throws
     * IllegalArgumentException for a malformed address string.
     */
    public boolean connect(final String address) {
        if (mBtAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Releases any earlier connection first, so connecting to a second device replaces the
        // first rather than leaking it.
        close();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection. " + address);
        return true;
    }
	
    /**
     * Asks the link to drop but keeps the BluetoothGatt object. The callback later broadcasts
     * GATT_DISCONNECTED, and close is still needed to release the object.
     */
    public void disconnect() {
        if (mBtAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
		if(mBluetoothGatt != null){
			Log.d(TAG,"disconnect mBluetoothGatt");
			mBluetoothGatt.disconnect();
		}
    }
    
    /**
     * Can be called repeatedly; once the field is null, later calls only assign null again.
     */
    public void close() {
		if(mBluetoothGatt != null)
			mBluetoothGatt.close();
		mBluetoothGatt = null;
    }
    /**
     * Service life cycle
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() called");

        // Gives connect an adapter even when a client skips initialize.
        if (mBtAdapter == null) {
        	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBtAdapter == null) {
            }
        }
    }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        // With the adapter cleared, connect, disconnect and readCharacteristic refuse any calls
        // that arrive after destruction.
        mBtAdapter = null;
        if(mBluetoothGatt != null)
			mBluetoothGatt.close();
        super.onDestroy();
    }

    /**
     * Turns each GATT event into a broadcast. Receivers, not this class, decide what to do next.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            // Connected triggers GATT_CONNECTED and then service discovery, whose request result
            // is only logged. Intermediate states such as connecting are ignored.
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
            // A failed discovery is only logged, so a client waiting for GATT_SERVICES_DISCOVERED
            // receives nothing in that case.
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	Log.w(TAG, "mBluetoothGatt = " + mBluetoothGatt );
                broadcastUpdate(GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
        	Log.i(TAG, "onDescriptorWrite" + status);
    		UUID mUuidCCC = descriptor.getUuid();
    		// Only CCC descriptor writes are reported, and the ready action is sent whatever the
    		// status value is.
    		if(mUuidCCC.equals(CCC)){
    			BluetoothGattCharacteristic mCharac = descriptor.getCharacteristic();
    			UUID mUuidcharac = mCharac.getUuid();
    			Log.i(TAG, "onDescriptorWrite CCC" + mUuidCCC);
    			// For example, enableDATATXNotification leads to OTASRV_RDY, and
    			// enableTRANCNTLNotification leads to OTAUSRV_RDY.
    			if( mUuidcharac.equals(DATATX_CHARAC) )
    			{
		               	broadcastUpdate( OTASRV_RDY );
    			}else{
		            	broadcastUpdate( OTAUSRV_RDY );
    			}
    		}
    		
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic charac,
                int status) {
    		// Picks the action by UUID; broadcastUpdate then picks the extra key by the same UUID.
    		// A read of any UUID not listed here, such as DATATX, produces no broadcast at all.
    		// The status is not consulted.
    		UUID charUuid = charac.getUuid();
    		Log.i(TAG, "onCharacteristicRead: " + charUuid +" "+status);
            if (charUuid.equals(TRANCNTL_CHARAC)) {
		            broadcastUpdate(OTAUTRANCNTL_RDY, charac);
		    } else if (charUuid.equals(VERSION_CHARAC)) {
		            broadcastUpdate(OTAUVERSION_RDY, charac);
		    } else if (charUuid.equals(CURAPP_CHARAC)) {
		        	broadcastUpdate(CAPP_AVAILABLE, charac);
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

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged "+characteristic.getUuid());
            // Every notification gets the same action. A TRANCNTL notification carries its bytes
            // under OTAUTRANCNTL_DATA, not CSKEY_DATA, so a receiver must check the key to know
            // the source.
            broadcastUpdate(CSKEY_AVAILABLE, characteristic);
        }        
    };
    
    /**
     * Used for actions with no payload. LocalBroadcastManager delivers only within this app's
     * process.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(OTAService.this).sendBroadcast(intent);
    }

    /**
     * The extra key is chosen from the characteristic UUID, not from the action. A UUID not
     * matched below yields an intent with no extras. Manufacturer name and IEEE data go out as raw
     * bytes, System ID and PnP ID as hex text. The other device information fields are decoded
     * as strings from offset 0.
     */
    private void broadcastUpdate(final String action, 
    							final BluetoothGattCharacteristic charac) {
        final Intent intent = new Intent(action);
        
        final UUID charUuid = charac.getUuid();
        // A fresh Bundle is built on each call, so extras from one broadcast never carry over to
        // the next.
        Bundle mBundle = new Bundle();

        if (charUuid.equals(TRANCNTL_CHARAC)) {
        	mBundle.putByteArray(OTAUTRANCNTL_DATA, charac.getValue());
        	intent.putExtras(mBundle);
        } else if (charUuid.equals(VERSION_CHARAC)) {
       		mBundle.putByteArray(OTAUVERSION_DATA, charac.getValue());
        	intent.putExtras(mBundle);
        } else if (charUuid.equals(CURAPP_CHARAC)) {
       		mBundle.putByteArray(CAPP_DATA, charac.getValue());
        	intent.putExtras(mBundle);
        } else if(charUuid.equals(DATATX_CHARAC)){
			// Reads element 0, so a DATATX value must hold at least one byte. The byte is logged
			// as unsigned hex; for example, 0x0A logs "a" and 0xFF logs "ff".
			Log.d(TAG, String.format("Received DATATX_CHARAC: %x", charac.getValue()[0]));	
       		mBundle.putByteArray(CSKEY_DATA, charac.getValue());
        	intent.putExtras(mBundle);
        } else if (charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)) {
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
        } else if (charUuid.equals(BleToolboxActivity.ICDL)) {
       		mBundle.putByteArray("com.enzy.ble.icdl", charac.getValue());
        	intent.putExtras(mBundle);
        } else if (charUuid.equals(BleToolboxActivity.PNPID)) {
       		mBundle.putString("com.enzy.ble.pnpidstring", BleToolboxActivity.hexString(charac.getValue()));
        	intent.putExtras(mBundle);
        }
        		               		
        // Runs for every call, including unmatched UUIDs that leave the intent without extras.
        LocalBroadcastManager.getInstance(OTAService.this).sendBroadcast(intent);
    }

    /**
     * Queues the read and returns at once. The value arrives through onCharacteristicRead, which
     * broadcasts only for the UUIDs it knows.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBtAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Returns null before connect. The list is complete only after GATT_SERVICES_DISCOVERED.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }
    
    /**
     * Looks up Device Information in the discovered services, so it returns false before discovery
     * finishes. A true result means only that a read was queued; the result of readCharacteristic
     * is not checked. The bytes arrive as GET_manfname, as a raw byte array. Android's GATT client
     * serves one request at a time, so callers chaining these reads should wait for each broadcast
     * before starting the next.
     */
    public boolean read_uuid_read_29(BluetoothDevice device) {            
            Log.i(TAG, "read 0x2A29 uuid charachteristic");
            BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

            if (mDI == null) {
                Log.e(TAG, "Device Information Service Not Found!!!");
                return false;
            }

    		BluetoothGattCharacteristic mMNS =
        			mDI.getCharacteristic(BleToolboxActivity.MANUFATURE_NAME_STRING);

            if (mMNS == null) {
                Log.e(TAG, "Manufacture Name String Characteristic Not Found!!!");
                return false;
            } 
    		mBluetoothGatt.readCharacteristic(mMNS);
            return true;	
    }

    /**
     * The value arrives as GET_modelno, as a string decoded from offset 0.
     */
    public boolean read_uuid_read_24(BluetoothDevice device) {            
        Log.i(TAG, "read 0x2A24 uuid charachteristic");
        BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

        if (mDI == null) {
            Log.e(TAG, "Device Information Service Not Found!!!");
            return false;
        }

		BluetoothGattCharacteristic mMNS =
    			mDI.getCharacteristic(BleToolboxActivity.MODEL_NUMBER_STRING);

        if (mMNS == null) {
            Log.e(TAG, "Model Number String Characteristic Not Found!!!");
            return false;
        } 
		mBluetoothGatt.readCharacteristic(mMNS);
        return true;	
    } 

    /**
     * Same lookup as the other Device Information reads, but it returns false without logging. The
     * value arrives as GET_serialno.
     */
    public boolean read_uuid_read_25(BluetoothDevice device) {            
        Log.i(TAG, "read 0x2A25 uuid charachteristic");
        BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

        if (mDI == null) {
            return false;
        }

		BluetoothGattCharacteristic mSNS =
    			mDI.getCharacteristic(BleToolboxActivity.SERIAL_NUMBER_STRING);

        if (mSNS == null) {
            return false;
        } 
		mBluetoothGatt.readCharacteristic(mSNS);
        return true;	
    }

    /**
     * The value arrives as GET_hwrev, as a string.
     */
    public boolean read_uuid_read_27(BluetoothDevice device) {            
        Log.i(TAG, "read 0x2A27 uuid charachteristic");
        BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

        if (mDI == null) {
            Log.e(TAG, "Device Information Service Not Found!!!");
            return false;
        }

		BluetoothGattCharacteristic mSNS =
    			mDI.getCharacteristic(BleToolboxActivity.HW_REVISION_STRING);

        if (mSNS == null) {
            Log.e(TAG, "HW revision String Characteristic Not Found!!!");
            return false;
        } 
		mBluetoothGatt.readCharacteristic(mSNS);
        return true;	
    }
    
    /**
     * The value arrives as GET_fwrev, as a string.
     */
    public boolean read_uuid_read_26(BluetoothDevice device) {            
        Log.i(TAG, "read 0x2A26 uuid charachteristic");
        BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

        if (mDI == null) {
            Log.e(TAG, "Device Information Service Not Found!!!");
            return false;
        }

		BluetoothGattCharacteristic mSNS =
    			mDI.getCharacteristic(BleToolboxActivity.FW_REVISION_STRING);

        if (mSNS == null) {
            Log.e(TAG, "FW revision String Characteristic Not Found!!!");
            return false;
        } 
		mBluetoothGatt.readCharacteristic(mSNS);
        return true;	
    }

    /**
     * The value arrives as GET_swrev, as a string.
     */
    public boolean read_uuid_read_28(BluetoothDevice device) {            
        Log.i(TAG, "read 0x2A28 uuid charachteristic");
        BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

        if (mDI == null) {
            Log.e(TAG, "Device Information Service Not Found!!!");
            return false;
        }

		BluetoothGattCharacteristic mSNS =
    			mDI.getCharacteristic(BleToolboxActivity.SW_REVISION_STRING);

        if (mSNS == null) {
            Log.e(TAG, "SW revision String Characteristic Not Found!!!");
            return false;
        } 
		mBluetoothGatt.readCharacteristic(mSNS);
        return true;	
    }

    /**
     * The value arrives as GET_systemid, as hex text.
     */
    public boolean read_uuid_read_23(BluetoothDevice device) {            
        // Only a queued read is signalled by the return value. The text arrives later through the
        // broadcast.
        Log.i(TAG, "read 0x2A23 uuid charachteristic");
        BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

        if (mDI == null) {
            Log.e(TAG, "Device Information Service Not Found!!!");
            return false;
        }

		BluetoothGattCharacteristic mSNS =
    			mDI.getCharacteristic(BleToolboxActivity.SYSID);

        if (mSNS == null) {
            Log.e(TAG, "HW revision String Characteristic Not Found!!!");
            return false;
        } 
		mBluetoothGatt.readCharacteristic(mSNS);
        return true;	
    }

    /**
     * The value arrives as GET_icdl, as raw bytes rather than text.
     */
    public boolean read_uuid_read_2A(BluetoothDevice device) {            
        Log.i(TAG, "read 0x2A2A uuid charachteristic");
        BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

        if (mDI == null) {
            Log.e(TAG, "Device Information Service Not Found!!!");
            return false;
        }

		BluetoothGattCharacteristic mICDL =
    			mDI.getCharacteristic(BleToolboxActivity.ICDL);

        if (mICDL == null) {
            Log.e(TAG, "IEEE Characteristic data string Not Found!!!");
            return false;
        } 
		mBluetoothGatt.readCharacteristic(mICDL);
        return true;	
    }

    /**
     * The value arrives as GET_pnpid, as hex text.
     */
    public boolean read_uuid_read_50(BluetoothDevice device) {            
        // False means either Device Information or this characteristic was missing from the
        // discovered services.
        Log.i(TAG, "read 0x2A50 uuid charachteristic");
        BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

        if (mDI == null) {
            Log.e(TAG, "Device Information Service Not Found!!!");
            return false;
        }

		BluetoothGattCharacteristic mSNS =
    			mDI.getCharacteristic(BleToolboxActivity.PNPID);

        if (mSNS == null) {
            Log.e(TAG, "HW revision String Characteristic Not Found!!!");
            return false;
        } 
		mBluetoothGatt.readCharacteristic(mSNS);
        return true;	
    }

    /**
     * Checks only that the BL service appears among the discovered services; nothing is broadcast.
     * It returns false before discovery has finished.
     */
    public boolean CHKOTAUService(){
		BluetoothGattService RxService =
				mBluetoothGatt.getService(OTAUBL_SERVICE);
		Log.i(TAG, "CHKOTAUService");
		if (RxService == null) {
		    showMessage("CHKOTAUService not found!");
			return false;
		}
		return true;
    }

    /**
     * Checks for the AP service in the same way, with no broadcast.
     */
    public boolean CHKOTAService(){
		BluetoothGattService RxService =
				mBluetoothGatt.getService(OTAUAP_SERVICE);
		Log.i(TAG, "CHKOTAService");
		if (RxService == null) {
		    showMessage("CHKOTAService not found!");
			return false;
		}
		return true;
    }

    /*
    *Set Pair Key
    */
    public void writeRCSKEYCharac(byte[] value){
		// Writes the pair key to RCSKEY in the AP service. A missing service or characteristic
		// broadcasts DEVICE_DOES_NOT_SUPPORTED. No write-completion callback is handled, so the
		// only outcome recorded is whether the write was queued.
		BluetoothGattService RxService =
				mBluetoothGatt.getService(OTAUAP_SERVICE);
		if (RxService == null) {
		    showMessage("OTA_SERVICE not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic RxChar =
				RxService.getCharacteristic(RCSKEY_CHARAC);
		if (RxChar == null) {
		    showMessage("RCSKEY charateristic not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
        // setValue stores the bytes on the shared characteristic object, and writeCharacteristic
        // then sends them with the characteristic's current write type.
        RxChar.setValue(value);
		boolean status =
        		mBluetoothGatt.writeCharacteristic(RxChar);
        Log.d(TAG, "write TXchar - status=" + status);
    }
    
    /*
    *Read OTAU Version
    */
    public boolean read_OtaUVersion(){
		// The reply arrives as OTAUVERSION_RDY, with bytes under OTAUVERSION_DATA.
		Log.i(TAG, "read_OtaUVersion");
        BluetoothGattService mOta = mBluetoothGatt.getService(OTAUBL_SERVICE);

        if (mOta == null) {
            Log.e(TAG, "OTAU Service Not Found!!!");
            return false;
        }

		BluetoothGattCharacteristic mOtaChar =
        		mOta.getCharacteristic(VERSION_CHARAC);

        if (mOtaChar == null) {
            Log.e(TAG, "Current Application Characteristic Not Found!!!");
            return false;
        } 
		mBluetoothGatt.readCharacteristic(mOtaChar);
        return true;	
    }
    
    /**
     * The reply arrives as OTAUTRANCNTL_RDY, with bytes under OTAUTRANCNTL_DATA.
     */
    public boolean read_OtaUTxControl() {
		Log.i(TAG, "read_OtaUTxControl");
        BluetoothGattService mOta = mBluetoothGatt.getService(OTAUBL_SERVICE);

        if (mOta == null) {
            Log.e(TAG, "OTAU Service Not Found!!!");
            return false;
        }

		BluetoothGattCharacteristic mOtaChar =
        		mOta.getCharacteristic(TRANCNTL_CHARAC);

        if (mOtaChar == null) {
            Log.e(TAG, "Current Application Characteristic Not Found!!!");
            return false;
        } 
		mBluetoothGatt.readCharacteristic(mOtaChar);
        return true;
    }
    
    /*
    *Read Current App
    */
    public boolean read_OtaCurrentApp(boolean OtaUOn){
		// true selects the BL service and false the AP service. Both expose CURAPP, and either
		// reply arrives as CAPP_AVAILABLE with bytes under CAPP_DATA.
		Log.i(TAG, "read_CurrentApp");
		BluetoothGattService mOta;
		if( OtaUOn )
        	mOta = mBluetoothGatt.getService(OTAUBL_SERVICE);
		else
        	mOta = mBluetoothGatt.getService(OTAUAP_SERVICE);

        if (mOta == null) {
            Log.e(TAG, "OTA Service Not Found!!!");
            return false;
        }

		BluetoothGattCharacteristic mOtaChar =
        		mOta.getCharacteristic(CURAPP_CHARAC);

        if (mOtaChar == null) {
            Log.e(TAG, "Current Application Characteristic Not Found!!!");
            return false;
        } 
		mBluetoothGatt.readCharacteristic(mOtaChar);
        return true;
    	
    }
    
    /*
    *Write Current App
    */
    public void write_OtaCurrentApp(boolean OtaUOn, byte[] value){
		// Logging value[0] means an empty array throws ArrayIndexOutOfBoundsException before any
		// lookup or write.
		Log.i(TAG, "write_OtaCurrentApp "+ OtaUOn +" "+ value[0]);
		BluetoothGattService RxService;
		// The same flag rule as read_OtaCurrentApp selects the target service.
		if( OtaUOn )
			RxService = mBluetoothGatt.getService(OTAUBL_SERVICE);		
		else
			RxService = mBluetoothGatt.getService(OTAUAP_SERVICE);		
		if (RxService == null) {
		    showMessage("OTA_SERVICE not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic RxChar =
				RxService.getCharacteristic(CURAPP_CHARAC);
		if (RxChar == null) {
		    showMessage("CURRENTAPP charateristic not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
        RxChar.setValue(value);
		boolean status =
        		mBluetoothGatt.writeCharacteristic(RxChar);
        Log.d(TAG, "write TXchar - status=" + status);
    }
    
    /*
    *Enable DATATX Notification
    */
	public void enableDATATXNotification(){
		// Notifications need two steps. setCharacteristicNotification makes Android deliver
		// onCharacteristicChanged, and the CCC write makes the device send notifications.
		// Completion is reported through onDescriptorWrite as OTASRV_RDY.
		showMessage("enableDATATXNotification");
		BluetoothGattService NotiService =
				mBluetoothGatt.getService(OTAUAP_SERVICE);
		if (NotiService == null) {
		    showMessage("SPS service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic NotiChar =
				NotiService.getCharacteristic(DATATX_CHARAC);
		if (NotiChar == null) {
			showMessage("OTA charateristic not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(NotiChar,true);

		// 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
		BluetoothGattDescriptor descriptor =
				NotiChar.getDescriptor(CCC);
			// ENABLE_NOTIFICATION_VALUE is the two bytes 0x01 0x00 that switch on notifications
			// (not indications) in the CCC descriptor.
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

		mBluetoothGatt.writeDescriptor(descriptor);

	}
    
    /*
     *Enable TRANCNTL Notification
     */
	public void enableTRANCNTLNotification(){
        // Same two steps for TRANCNTL in the BL service. Completion arrives as OTAUSRV_RDY, and
        // later notifications arrive as CSKEY_AVAILABLE with bytes under OTAUTRANCNTL_DATA.
        showMessage("enableTRANCNTLNotification");
        BluetoothGattService NotiService =
                mBluetoothGatt.getService(OTAUBL_SERVICE);
        if (NotiService == null) {
            showMessage("SPS service not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
            return;
        }
        BluetoothGattCharacteristic NotiChar =
                NotiService.getCharacteristic(TRANCNTL_CHARAC);
        if (NotiChar == null) {
            showMessage("OTA charateristic not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(NotiChar,true);

        // 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
        BluetoothGattDescriptor descriptor =
                NotiChar.getDescriptor(CCC);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        mBluetoothGatt.writeDescriptor(descriptor);

    }
	
	
	/**
	 * Only writes to the log at error level; nothing is shown to the user.
	 */
	private void showMessage(String msg) {
		Log.e(TAG, msg);
	}
			
}
