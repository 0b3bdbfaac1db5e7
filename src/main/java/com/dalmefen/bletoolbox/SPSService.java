/*
 * Wraps one Bluetooth LE GATT connection in a bound Android service and republishes its events to
 * the app as local broadcasts. Clients bind, take the instance from LocalBinder, call initialize
 * and then connect with a device address. The GATT callback turns connection, discovery,
 * descriptor-write, read and notification events into intents that receivers match by action and
 * extra key. After GATT_SERVICES_DISCOVERED, clients may enable SPS notifications, write SPS bytes
 * or read Device Information fields, each answered by a later broadcast. Every one of these steps
 * works on the shared mBluetoothGatt, which connect creates and close releases, including on
 * unbind.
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

public class SPSService extends Service 
{
	static final String TAG = "SPSService";
	/**
	 * The same SPS characteristic is used in both directions: writeRXCharacteristic writes to it,
	 * and enableSPSNotification subscribes to it.
	 */
	public static final UUID SPS_SERVICE = UUID.fromString("00001820-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor that enableSPSNotification writes; completion of a write to it is the only source
     * of SRV_RDY.
     */
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID SPS_CHARAC = UUID.fromString("00002A80-0000-1000-8000-00805f9b34fb");
    
	/**
	 * Actions sent through LocalBroadcastManager, so only receivers in this app's process get
	 * them; EX_DATA is the extra key holding raw SPS bytes.
	 */
	public final static String SRV_RDY = "com.enzy.spservice.SRV_RDY";
    public final static String GATT_CONNECTED = "com.enzy.spservice.GATT_CONNECTED";
    public final static String GATT_DISCONNECTED = "com.enzy.spservice.GATT_DISCONNECTED";
    public final static String GATT_SERVICES_DISCOVERED = "com.enzy.spservice.GATT_SERVICES_DISCOVERED";
    public final static String DEVICE_DOES_NOT_SUPPORTED = "com.enzy.spservice.DEVICE_DOES_NOT_SUPPORTED";
    public final static String DATA_AVAILABLE = "com.enzy.spservice.DATA_AVAILABLE";
    public final static String EX_DATA = "com.enzy.spservice.EX_DATA";
    
    /**
     * One action per Device Information read, sent from onCharacteristicRead; the extra key for
     * each is chosen in broadcastUpdate by UUID.
     */
    public final static String GET_manfname = "com.enzy.spservice.GET_manfname";
    public final static String GET_modelno = "com.enzy.spservice.GET_modelno";
    public final static String GET_serialno = "com.enzy.spservice.GET_serialno";
    public final static String GET_hwrev = "com.enzy.spservice.GET_hwrev";
    public final static String GET_fwrev = "com.enzy.spservice.GET_fwrev";
    public final static String GET_swrev = "com.enzy.spservice.GET_swrev";
    public final static String GET_systemid = "com.enzy.spservice.GET_systemid";
    public final static String GET_icdl = "com.enzy.spservice.GET_icdl";
    public final static String GET_pnpid = "com.enzy.spservice.GET_pnpid";
    
    private BluetoothManager mBluetoothManager = null;
    
    /**
     * Set in onCreate from the default adapter and reset in initialize; connect, disconnect and
     * readCharacteristic return early while it is null.
     */
    private BluetoothAdapter mBtAdapter = null;
    /**
     * The single live connection: connect replaces it, close nulls it, and most public methods
     * dereference it, so they need a prior connect.
     */
    private BluetoothGatt mBluetoothGatt = null;
    public boolean isNoti = false;
    /**
     * Kept after close, so a later connect with the same address is compared against it.
     */
    private String mBluetoothDeviceAddress;
    private final IBinder binder = new LocalBinder();
    
    /**
     * Service.onUnbind returns false, so later binds go through onBind again rather than onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
    	// After using a given device, you should make sure that BluetoothGatt.close() is called
		// such that resources are cleaned up properly.  Here close() is 
		// invoked when the UI is disconnected from the Service.
    	close();
        return super.onUnbind(intent);
    }	

    @Override
    public IBinder onBind(Intent intent){
    	return binder;
    }
    
	/**
	 * Hands in-process clients the service object itself, so they call its methods directly
	 * instead of through IPC.
	 */
	public class LocalBinder extends Binder {
	    SPSService getService() {
	    return SPSService.this;
		}
	}

	/**
	 * Call after binding and before connect; returns false and logs when either the manager or the
	 * adapter cannot be obtained.
	 */
	public boolean initialize() 
	{
        // For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		
		mBtAdapter = mBluetoothManager.getAdapter();
		if (mBtAdapter == null) 
		{
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		
		return true;
    }

	/**
	 * True means an attempt was started, not that the link is up; the outcome arrives later as
	 * GATT_CONNECTED or GATT_DISCONNECTED.
	 */
	public boolean connect(String address) 
	{

		// A null address or a missing adapter rejects the call before any GATT object is touched.
		if (mBtAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		
		// Previously connected device.  Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			// Reuses the existing GATT object for the same address; false when the stack refuses
			// the reconnect.
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}

		// Android throws IllegalArgumentException for a malformed address rather than returning
		// null.
		BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// Releases any previous connection before it is overwritten, so the old GATT object does
		// not stay open with nothing referring to it.
		close();
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		mBluetoothGatt= device.connectGatt(this, false, mGattCallback);
    	Log.d(TAG, "Trying to create a new connection. "+address);
		// Recorded only after a new connection was requested, so the next call with this address
		// takes the reuse path.
		mBluetoothDeviceAddress = address;
		return true;
	}
    
    /**
     * Keeps the GATT object, so connect can reuse it; the disconnected state arrives
     * asynchronously as GATT_DISCONNECTED.
     */
    public void disconnect() 
    {
		
		if (mBtAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		if(mBluetoothGatt != null)
		{
			Log.d(TAG, "disconnect mBluetoothGatt");
			mBluetoothGatt.disconnect();
		}
	}

    /**
     * After this, connect always creates a new GATT object, even for the remembered address,
     * because mBluetoothGatt is null.
     */
    public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = null;
	}
    
    /**
     * Gives connect an adapter even if initialize is never called; on hardware without Bluetooth
     * the field stays null.
     */
    @Override
    public void onCreate()
    {
    	Log.d(TAG, "onCreate() called");
    	// Initialize local variables:
    	if (mBtAdapter == null) 
    	{
        	mBtAdapter = BluetoothAdapter.getDefaultAdapter(); // get BT adapter
        	if (mBtAdapter == null){
        		// Device does not support Bluetooth
        	}
        }
    }
    
    /**
     * Closes the GATT object without nulling it, then drops the adapter so guarded methods return
     * early.
     */
    @Override
    public void onDestroy(){
    	Log.d(TAG, "onDestroy() called");
    	mBtAdapter = null;
    	if(mBluetoothGatt != null)
    		mBluetoothGatt.close();
    	super.onDestroy();
    }

	/**
	 * Action-only broadcast, used for state changes that carry no data.
	 */
	private void	broadcastUpdate(String action)
	{
		Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Extras depend on the UUID: SPS, manufacturer name and ICDL values go out as raw bytes, the
	 * rest as strings decoded from offset 0, except System ID and PnP ID, which go as hex text.
	 * An unmatched UUID still sends the action, with no extras.
	 */
	private void broadcastUpdate(String action,BluetoothGattCharacteristic charac)
	{
		// Extras go into a Bundle merged into the intent; receivers must use these exact key
		// strings, which differ from the action names.
		Intent intent = new Intent(action);
		final UUID charUuid = charac.getUuid();
		final Bundle mBundle = new Bundle();
		if(charUuid.equals(SPS_CHARAC))
		{
			// SPS bytes go straight onto the intent under EX_DATA, not through the bundle.
			intent.putExtra(EX_DATA, charac.getValue());
		}
		else if(charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING))
		{
			mBundle.putByteArray("com.enzy.ble.manfname", charac.getValue());			
			intent.putExtras(mBundle);	
		}
		else if(charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING))
		{
			// getStringValue(0) decodes the whole value from its first byte as text.
			mBundle.putString("com.enzy.ble.modelstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if(charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING))
		{
			mBundle.putString("com.enzy.ble.serialstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if(charUuid.equals(BleToolboxActivity.HW_REVISION_STRING))
		{
			mBundle.putString("com.enzy.ble.hwrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if(charUuid.equals(BleToolboxActivity.FW_REVISION_STRING))
		{
			mBundle.putString("com.enzy.ble.fwrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if(charUuid.equals(BleToolboxActivity.SW_REVISION_STRING))
		{
			mBundle.putString("com.enzy.ble.swrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if(charUuid.equals(BleToolboxActivity.SYSID))
		{
			mBundle.putString("com.enzy.ble.systemidstring", BleToolboxActivity.hexString(charac.getValue()));
			intent.putExtras(mBundle);
		}
		else if(charUuid.equals(BleToolboxActivity.ICDL))
		{
			mBundle.putByteArray("com.enzy.ble.icdl", charac.getValue());
			intent.putExtras(mBundle);
		}
		else if(charUuid.equals(BleToolboxActivity.PNPID))
		{
			mBundle.putString("com.enzy.ble.pnpidstring", BleToolboxActivity.hexString(charac.getValue()));
			intent.putExtras(mBundle);
		}
		
		// Sent even when no UUID matched, so the action alone still reaches receivers.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
    
    // Implements callback methods for GATT events that the app cares about.  For example, 
 	// connection change and services discovered.
    
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{

	    @Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
		{
			String intentAction;
			// The status argument is not consulted; only newState picks the branch.
			if (newState == BluetoothProfile.STATE_CONNECTED) 
			{
				intentAction = GATT_CONNECTED;
				broadcastUpdate(intentAction);
				// Discovery is started right after the connected broadcast, and its result comes
				// later in onServicesDiscovered.
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

			} 
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
			{
				// Only broadcasts; mBluetoothGatt stays set, so a connect to the same address
				// reuses it.
				intentAction = GATT_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(intentAction);
			}
        }

		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Failures are only logged, so a client waiting for GATT_SERVICES_DISCOVERED receives
			// nothing in that case.
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				Log.w(TAG, "mBluetoothGatt = " + mBluetoothGatt );
				broadcastUpdate(GATT_SERVICES_DISCOVERED);
			} 
			else 
			{
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			Log.i(TAG, "onDescriptorWrite"+status);
			
			final UUID mUuidCCC = descriptor.getUuid();
			
			// SRV_RDY follows any completed write to a CCC descriptor, whatever the status value.
			if(mUuidCCC.equals(CCC))
			{
				Log.i(TAG, "onDescriptorWrite CCC" + mUuidCCC);
				broadcastUpdate(SRV_RDY);
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic charac , int status) 
		{
			final UUID charUuid = charac.getUuid();
			Log.i(TAG, "onCharacteristicRead: " + charUuid);
			
			// Success is checked only for the SPS read; Device Information reads are broadcast
			// whatever the status.
			if (status == BluetoothGatt.GATT_SUCCESS && charUuid.equals(SPS_CHARAC)) 
			{
				broadcastUpdate(DATA_AVAILABLE,charac);
			}
			else if(charUuid.equals(BleToolboxActivity.MANUFATURE_NAME_STRING))
			{
				broadcastUpdate(GET_manfname,charac);
			}
			else if(charUuid.equals(BleToolboxActivity.MODEL_NUMBER_STRING))
			{
				broadcastUpdate(GET_modelno,charac);
			}
			else if(charUuid.equals(BleToolboxActivity.SERIAL_NUMBER_STRING))
			{
				broadcastUpdate(GET_serialno,charac);
			}
			else if(charUuid.equals(BleToolboxActivity.HW_REVISION_STRING))
			{
				broadcastUpdate(GET_hwrev,charac);
			}
			else if(charUuid.equals(BleToolboxActivity.FW_REVISION_STRING))
			{
				broadcastUpdate(GET_fwrev,charac);
			}
			else if(charUuid.equals(BleToolboxActivity.SW_REVISION_STRING))
			{
				broadcastUpdate(GET_swrev,charac);
			}
			else if(charUuid.equals(BleToolboxActivity.SYSID))
			{
				broadcastUpdate(GET_systemid,charac);
			}
			else if(charUuid.equals(BleToolboxActivity.ICDL))
			{
				broadcastUpdate(GET_icdl,charac);
			}
			else if(charUuid.equals(BleToolboxActivity.PNPID))
			{
				broadcastUpdate(GET_pnpid,charac);
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications from any characteristic go out as DATA_AVAILABLE, but only the SPS
			// UUID gets an EX_DATA extra.
			Log.d(TAG, "onCharacteristicChanged " + characteristic.getUuid());
			// this callback is for notification data received
			broadcastUpdate(DATA_AVAILABLE,characteristic);
		}
		
		
	};
    
	/**
	 * Generic read; its value arrives in onCharacteristicRead and is routed to an action by UUID.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBtAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}
    
	/**
	 * Needs discovered services; a missing SPS service or characteristic yields
	 * DEVICE_DOES_NOT_SUPPORTED, and the write result is only logged, with no broadcast to confirm
	 * it.
	 */
	public void	 writeRXCharacteristic(byte[] value)
	{
		BluetoothGattService RxService = mBluetoothGatt.getService(SPS_SERVICE);
		showMessage("mBluetoothGatt null"+ mBluetoothGatt);		
		if (RxService == null) 
		{
			showMessage("Rx service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(SPS_CHARAC);
		if (RxChar == null) 
		{
			showMessage("Rx charateristic not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		// The bytes are stored on the characteristic object, which writeCharacteristic then sends.
		RxChar.setValue(value);
		boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
		
		Log.d(TAG, "write TXchar - status=" + status);
	}
	
	/**
	 * Null without a connection; otherwise the services found by the last discovery.
	 */
	public List<BluetoothGattService> getSupportedGattServices() 
    {
		if (mBluetoothGatt == null) return null;
		return mBluetoothGatt.getServices();
	}

    /**
     * Requests the manufacturer name; true means the read was handed to the stack, whose own
     * return value is not checked, and the value arrives as GET_manfname with raw bytes. Android
     * runs one GATT request at a time, so a read issued before the previous one completes is
     * rejected.
     */
    public boolean  read_uuid_read_29(BluetoothDevice device)
    {
		Log.i(TAG, "read 0x2A29 uuid charachteristic");			
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null)
		{
			Log.e(TAG, "Device Information Service Not Found!!!");
			return false;
		}
		else
		{		
			BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(BleToolboxActivity.MANUFATURE_NAME_STRING);	
			
			if(mMNS == null)
			{
				Log.e(TAG, "Manufacture Name String Characteristic Not Found!!!");
				return false;
			}
			else
			{
				
				mBluetoothGatt.readCharacteristic(mMNS);
				return true;
			}
		}	
    }
    
    /**
     * Same pattern for the model number; the result arrives as GET_modelno with a decoded string.
     */
    public boolean read_uuid_read_24(BluetoothDevice device)
    {
		Log.i(TAG, "read 0x2A24 uuid charachteristic");			
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null)
		{
			Log.e(TAG, "Device Information Service Not Found!!!");
			return false;
		}
		else
		{
			BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(BleToolboxActivity.MODEL_NUMBER_STRING);
			if(mMNS == null)
			{
				Log.e(TAG, "Model Number String Characteristic Not Found!!!");
				return false;
			}
			else
			{
				mBluetoothGatt.readCharacteristic(mMNS);
				return true;
			}
		}	
    }
    
    /**
     * Serial number read; unlike its siblings it logs nothing when the service or characteristic
     * is missing, and the result arrives as GET_serialno.
     */
    public boolean read_uuid_read_25(BluetoothDevice device)
    {
		Log.i(TAG, "read 0x2A25 uuid charachteristic");			
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		
		if(mDI != null)
		{		
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SERIAL_NUMBER_STRING);	
			
			if(mSNS != null)
			{
				mBluetoothGatt.readCharacteristic(mSNS);
				return true;
			}
		}	
    	return false;
    }
    
    /**
     * Hardware revision read; the result arrives as GET_hwrev.
     */
    public boolean read_uuid_read_27(BluetoothDevice device)
    {
		Log.i(TAG, "read 0x2A27 uuid charachteristic");			
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null)
		{
			Log.e(TAG, "Device Information Service Not Found!!!");
			return false;
		}
		else
		{		
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.HW_REVISION_STRING);	
			if(mSNS == null)
			{
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
				return false;
			}
			else
			{
				mBluetoothGatt.readCharacteristic(mSNS);
				return true;
			}
		}	
    }
    
    /**
     * Firmware revision read; the result arrives as GET_fwrev.
     */
    public boolean read_uuid_read_26(BluetoothDevice device)
    {
		Log.i(TAG, "read 0x2A26 uuid charachteristic");			
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null)
		{
			Log.e(TAG, "Device Information Service Not Found!!!");
			return false;
		}
		else
		{		
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.FW_REVISION_STRING);	
			if(mSNS == null)
			{
				Log.e(TAG, "FW revision String Characteristic Not Found!!!");
				return false;
			}
			else
			{
				mBluetoothGatt.readCharacteristic(mSNS);
				return true;
			}
		}	
    }
    
    /**
     * Software revision read; the result arrives as GET_swrev.
     */
    public boolean read_uuid_read_28(BluetoothDevice device)
    {
		Log.i(TAG, "read 0x2A28 uuid charachteristic");			
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		
		if(mDI == null)
		{
			Log.e(TAG, "Device Information Service Not Found!!!");
			return false;
		}
		else
		{	
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SW_REVISION_STRING);	
			if(mSNS == null)
			{
				Log.e(TAG, "SW revision String Characteristic Not Found!!!");
				return false;
			}
			else
			{
				mBluetoothGatt.readCharacteristic(mSNS);
				return true;
			}
		}	
    }
    
    /**
     * Result arrives as GET_systemid, as hex text from broadcastUpdate.
     */
    public boolean read_uuid_read_23(BluetoothDevice device)
    {
		Log.i(TAG, "read 0x2A23 uuid charachteristic");			
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if(mDI == null)
		{
			Log.e(TAG, "Device Information Service Not Found!!!");
			return false;
		}
		else
		{	
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SYSID);	
			if(mSNS == null)
			{
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
				return false;
			}
			else
			{
				mBluetoothGatt.readCharacteristic(mSNS);
				return true;	
			}
		}	
    }
    
    /**
     * ICDL read; the result arrives as GET_icdl carrying raw bytes, not text.
     */
    public boolean read_uuid_read_2A(BluetoothDevice device)
    {
		Log.i(TAG, "read 0x2A2A uuid charachteristic");			
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		
		if(mDI == null)
		{
			Log.e(TAG, "Device Information Service Not Found!!!");
			return false;
		}
		else
		{		
			BluetoothGattCharacteristic mICDL = mDI.getCharacteristic(BleToolboxActivity.ICDL);	
			if(mICDL == null)
			{
				Log.e(TAG, "IEEE Characteristic data string Not Found!!!");
				return false;
			}
			else
			{
				mBluetoothGatt.readCharacteristic(mICDL);
				return true;
			}
		}	
    }
    
    /**
     * PnP ID read; the result arrives as GET_pnpid as hex text.
     */
    public boolean read_uuid_read_50(BluetoothDevice device)
    {
		Log.i(TAG, "read 0x2A50 uuid charachteristic");			
		BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);

		if(mDI == null)
		{
			Log.e(TAG, "Device Information Service Not Found!!!");
			return false;
		}
		else
		{			
			BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.PNPID);	
			if(mSNS == null)
			{
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
				return false;
			}
			else
			{
				mBluetoothGatt.readCharacteristic(mSNS);
				return true;
			}
		}	
    }
    
    /**
     * Two steps: the local subscription routes notifications to onCharacteristicChanged, and the
     * descriptor write tells the peripheral to send them; SRV_RDY follows once the write
     * completes.
     */
    public void enableSPSNotification()
	{
		showMessage("enableSPSNotification");
		BluetoothGattService NotiService = mBluetoothGatt.getService(SPS_SERVICE);
		if (NotiService == null) 
		{
			showMessage("SPS service not found!");
			
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			
			return;
		}
		BluetoothGattCharacteristic NotiChar = NotiService.getCharacteristic(SPS_CHARAC);
		if (NotiChar == null) 
		{
			showMessage("SPS charateristic not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		
		// Enabled locally before the descriptor lookup, so it stays enabled even when the
		// descriptor is missing and DEVICE_DOES_NOT_SUPPORTED is sent.
		mBluetoothGatt.setCharacteristicNotification(NotiChar,true);
		
		BluetoothGattDescriptor descriptor = NotiChar.getDescriptor(CCC);
		if (descriptor == null)
		{
			showMessage("SPS client configuration descriptor not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		
		mBluetoothGatt.writeDescriptor(descriptor);
	}
    
    /**
     * Logs at error level, even for progress messages.
     */
    private void showMessage(String msg) 
	{
        Log.e(TAG, msg);
	}
}
