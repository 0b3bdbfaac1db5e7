/*
 * Runs a bound Android service that acts as a Bluetooth LE GATT client for a blood pressure device
 * and reports every result as a LocalBroadcastManager intent. A client binds, calls initialize()
 * and then connect(address). The GATT callback then broadcasts GATT_CONNECTED, starts service
 * discovery and broadcasts GATT_SERVICES_DISCOVERED when discovery succeeds. After that the client
 * can enable the measurement indication or cuff-pressure notification, or ask to read the feature
 * and Device Information characteristics. Each request only queues work, and its answer arrives
 * later as a broadcast from the callback. The adapter and the one current BluetoothGatt are shared
 * state, and close() or unbinding drops the connection.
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

public class BPPService extends Service{
	final static String TAG = "BPPService";

	/**
	 * Action strings for connection and readiness events; receivers must register for these exact
	 * values, since broadcastUpdate(action) sends them with no extras.
	 */
	public final static String GATT_CONNECTED =
			"com.enzy.bppservice.GATT_CONNECTED";
	public final static String GATT_DISCONNECTED =
			"com.enzy.bppservice.GATT_DISCONNECTED";
	public final static String GATT_SERVICES_DISCOVERED =
			"com.enzy.bppservice.GATT_SERVICES_DISCOVERED";
	public final static String DATA_AVAILABLE =
			"com.enzy.bppservice.DATA_AVAILABLE";
	public final static String IND_RDY =
			"com.enzy.bppservice.IND_RDY";
	public final static String SRV_RDY =
			"com.enzy.bppservice.SRV_RDY";
	public final static String DEVICE_DOES_NOT_SUPPORTED =
			"com.enzy.bppservice.DEVICE_DOES_NOT_SUPPORTED";
	
	/**
	 * Actions sent after a successful characteristic read, one per characteristic;
	 * onCharacteristicRead picks the action by UUID and broadcastUpdate(action, charac) adds the
	 * value under a key chosen from that UUID.
	 */
	public final static String GET_featureval =
			"com.enzy.bppservice.GET_featureval";
	public final static String GET_manfname =
			"com.enzy.bppservice.GET_manfname";
	public final static String GET_modelno =
			"com.enzy.bppservice.GET_modelno";
	public final static String GET_serialno =
			"com.enzy.bppservice.GET_serialno";
	public final static String GET_hwrev =
			"com.enzy.bppservice.GET_hwrev";
	public final static String GET_fwrev =
			"com.enzy.bppservice.GET_fwrev";
	public final static String GET_swrev =
			"com.enzy.bppservice.GET_swrev";
	public final static String GET_systemid=
			"com.enzy.bppservice.GET_systemid";
	public final static String GET_icdl =
			"com.enzy.bppservice.GET_icdl";
	public final static String GET_pnpid =
			"com.enzy.bppservice.GET_pnpid";
	
	

	/**
	 * Standard 16-bit Bluetooth SIG assigned numbers expanded onto the Bluetooth base UUID;
	 * getService, getCharacteristic and the callback dispatch all compare against these exact
	 * values.
	 */
	public final static UUID BPP_SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_INFORMATION =UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
	public final static UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final static UUID BPM_CHARAC= UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
	public final static UUID ICUFFBP_CHARAC= UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");
	public final static UUID BPP_FEATURE_CHARAC= UUID.fromString("00002A49-0000-1000-8000-00805f9b34fb");


	/**
	 * Extras keys for DATA_AVAILABLE; onCharChgBC always puts every one of them, using 0 or an
	 * empty list for fields the flags mark as absent.
	 */
	public static final String EX_MEASF_VALUE = "com.enzy.bppservice.measfval";
	public static final String EX_DIA_VALUE = "com.enzy.bppservice.diaval";
	public static final String EX_SYS_VALUE = "com.enzy.bppservice.sysval";
	public static final String EX_MAP_VALUE = "com.enzy.bppservice.mapval";
	public static final String EX_TIME_VALUE = "com.enzy.bppservice.timeval";
	public static final String EX_PULSERATE_VALUE = "com.enzy.bppservice.pulserateval";
	public static final String EX_USERID_VALUE = "com.enzy.bppservice.useridval";
	public static final String EX_MEASTATUS_VALUE = "com.enzy.bppservice.meastatusval";
	
	/**
	 * Holds the raw bytes of the feature characteristic in a GET_featureval broadcast.
	 */
	public static final String EX_FEATUREVALUE = "com.enzy.bppservice.featureval";
	public static final String EX_ICUFFBPVALUE = "com.enzy.bppservice.icuffbpval";

	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * The single live GATT client; connect() replaces it and close() releases and clears it, so
	 * every read and enable call acts on the newest connection.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	private String mBluetoothDeviceAddress;
	public boolean isNoti = false;

	/**
	 * Returned from every onBind call, so all bound clients share this one service instance.
	 */
	private final IBinder binder = new LocalBinder();

	/**
	 * In-process binder: a bound client casts the IBinder to this type and calls getService() to
	 * call the public methods directly, with no IPC.
	 */
	public class LocalBinder extends Binder{
		BPPService getService(){
			return BPPService.this;
		}
	}


	/**
	 * Unbinding releases the GATT client, so a client that unbinds and binds again must call
	 * connect() once more.
	 */
	@Override
	public boolean onUnbind(Intent intent){
		close();
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returns false when either the BluetoothManager or its adapter is missing. The manager is
	 * looked up once and reused, but the adapter is fetched from it on every call, replacing the
	 * default adapter set in onCreate.
	 */
	public boolean initialize(){

		if(mBluetoothManager == null){
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if(mBluetoothManager == null){
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		
		mBtAdapter = mBluetoothManager.getAdapter();
		if(mBtAdapter == null){
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Returns true once the connection attempt has started, not when it is established; the real
	 * outcome arrives later as a GATT_CONNECTED or GATT_DISCONNECTED broadcast.
	 */
	public boolean connect(final String address){
		if(mBtAdapter ==null||address ==null){
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		if(device ==null){
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}else{
			// Releases any earlier GATT client before opening a new one, so the service holds at
			// most one connection.
			close();
			// We want to directly connect to the device, so we are setting the autoConnect
			// parameter to false.
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
			Log.d(TAG, "Trying to create a new connection.");
			mBluetoothDeviceAddress = address;
		}
		return true;
	}

	/**
	 * Asks the stack to drop the link but keeps the BluetoothGatt object; the callback then
	 * broadcasts GATT_DISCONNECTED, and close() is still needed to free the client.
	 */
	public void disconnect(){
		if(mBtAdapter == null||mBluetoothGatt ==null){
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}else if (mBluetoothGatt !=null){
			Log.d(TAG, "disconnect mBluetoothGatt");
			mBluetoothGatt.disconnect();
		}

	}

	/**
	 * Safe to call repeatedly: a null client is skipped and the field always ends up null, which
	 * makes later read and enable calls find no connection.
	 */
	public void close() {
		if (mBluetoothGatt != null){
			mBluetoothGatt.close();
		}
		mBluetoothGatt = null;
	}


	/**
	 * Sets up a default adapter so the adapter null-checks can pass even before initialize() runs.
	 */
	@Override
	public void onCreate(){
		Log.d(TAG, "onCreate() called");
		if(mBtAdapter ==null){
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if(mBtAdapter == null){
			}
		}
	}

	@Override
	public void onDestroy(){
		Log.d(TAG, "onDestroy() called");
		mBtAdapter = null;
		if(mBluetoothGatt !=null){
			mBluetoothGatt.close();
		}
		super.onDestroy();
	}

	/**
	 * GATT events arrive on a Bluetooth binder thread; each handler only parses and rebroadcasts,
	 * and LocalBroadcastManager delivers to receivers on the main thread.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange (BluetoothGatt gatt, int status, int newState)
		{
			String intentAction;
			// The status argument is not checked, so the action depends only on newState. On
			// connect the broadcast goes out first, then discovery starts, and its result arrives
			// in onServicesDiscovered.
			if(newState == BluetoothProfile.STATE_CONNECTED)
			{
				intentAction = GATT_CONNECTED;
				broadcastUpdate(intentAction);
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
			}
			else if(newState == BluetoothProfile.STATE_DISCONNECTED){
				intentAction = GATT_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(intentAction);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status){
			// A failed discovery is only logged, so a receiver waiting for
			// GATT_SERVICES_DISCOVERED hears nothing further for that connection.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "mBluetoothGatt = " + mBluetoothGatt );
				broadcastUpdate(GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			// The write status is only logged; the ready broadcast below goes out whatever it was.
			Log.i(TAG, "onDescriptorWrite" + status);
			UUID mUuidCCC = descriptor.getUuid();

			if(mUuidCCC.equals(CCC))
			{
				BluetoothGattCharacteristic mCharac = descriptor.getCharacteristic();

				UUID mUuidcharac = mCharac.getUuid();
				Log.i(TAG, "onDescriptorWrite CCC" + mUuidCCC);
				// A client-configuration write on the measurement characteristic means indications
				// are set up (IND_RDY). A write on any other characteristic, in practice the
				// intermediate cuff pressure one, yields SRV_RDY.
				if(mUuidcharac.equals(BPM_CHARAC)){
					broadcastUpdate(IND_RDY);
				}else{
					broadcastUpdate(SRV_RDY);
				}
			}
		}

		@Override
		//result of a characteristic read operation
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic charac, int status)
		{
			UUID uchar = charac.getUuid();
			Log.i(TAG, "onCharacteristicRead: " + uchar);

			// Failed reads produce no broadcast, so a caller waiting for a GET_ action gets no
			// reply. Successful reads of a UUID not in this chain are dropped too.
			if(status !=BluetoothGatt.GATT_SUCCESS){
				Log.i(TAG, "onCharacteristicRead fail: " + status);
			}else{
				if(uchar.equals(BPP_FEATURE_CHARAC)){
					broadcastUpdate(GET_featureval, charac);	
				}
				else if(uchar.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)){
					broadcastUpdate(GET_manfname, charac);
				}
				else if(uchar.equals(BleToolboxActivity.MODEL_NUMBER_STRING)){
					broadcastUpdate(GET_modelno, charac);
				}
				else if(uchar.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)){
					broadcastUpdate(GET_serialno, charac);
				}
				else if(uchar.equals(BleToolboxActivity.HW_REVISION_STRING)){
					broadcastUpdate(GET_hwrev, charac);
				}
				else if(uchar.equals(BleToolboxActivity.FW_REVISION_STRING)){
					broadcastUpdate(GET_fwrev, charac);	
				}
				else if(uchar.equals(BleToolboxActivity.SW_REVISION_STRING)){
					broadcastUpdate(GET_swrev, charac);	
				}
				else if(uchar.equals(BleToolboxActivity.SYSID)){
					broadcastUpdate(GET_systemid, charac);	
				}
				else if(uchar.equals(BleToolboxActivity.ICDL)){
					broadcastUpdate(GET_icdl, charac);
				}
				else if(uchar.equals(BleToolboxActivity.PNPID)){
					broadcastUpdate(GET_pnpid, charac);
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			UUID uChar = characteristic.getUuid();

			Log.d(TAG, "onCharacteristicChanged "+ uChar);
				// Both pressure characteristics share one parser; onCharChgBC tells them apart by
				// UUID, and changes on any other characteristic are ignored.
				if(uChar.equals(BPM_CHARAC)){
					onCharChgBC(gatt,characteristic);
				}
				else if(uChar.equals(ICUFFBP_CHARAC)){
					onCharChgBC(gatt,characteristic);
				}
		}

	};

	/**
	 * Decodes one blood pressure record into a DATA_AVAILABLE broadcast. The layout is a flags
	 * byte, then three 2-byte SFLOATs at 1, 3 and 5, then optional fields packed in flag order
	 * from offset 7. For example, flags 0x06 put the timestamp at 7 to 13 and the pulse rate at 14
	 * and 15, leaving the offset at 16. Flags 0x18 alone put the user id at 7 and the status at 8
	 * and 9.
	 */
	public void onCharChgBC(BluetoothGatt gatt, BluetoothGattCharacteristic charac)
	{
		UUID uchar = charac.getUuid();
		Log.d(TAG, "onCharChgBC " + uchar);

		Intent intent = new Intent(DATA_AVAILABLE);
		Bundle mBundle = new Bundle();
		ArrayList<Integer> timestampVal= new ArrayList<Integer>();
		float sysval = 0, diaval = 0, mapval = 0, pulserateval =0;
		int offset = 0, useridval = 0, meastatusval = 0;
		byte bpflag;
		// Only logged; the parsing below does not check the offsets against this length.
		int length = charac.getValue().length;
		Log.i(TAG, "characteristic length "+length);
		// Cuff pressure measurements are marked by setting the top bit of the flags
		if(uchar.equals(BPM_CHARAC))
			bpflag = (byte) (0|charac.getValue()[0]);
		else 
			bpflag = (byte)(0x80|charac.getValue()[0]);
	
		sysval = charac.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
		diaval = charac.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3);
		mapval = charac.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 5);
		offset = 7;
		// Bit 0x02: a UINT16 followed by five UINT8 values. The list gets six entries in that
		// order, and the offset moves from 7 to 14.
		if((bpflag & 0x02) == 0x02){
			timestampVal.add(charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset));
			offset = 9;
			timestampVal.add(charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset));
			offset = 10;
			timestampVal.add(charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset));
			offset = 11;
			timestampVal.add(charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset));
			offset = 12;
			timestampVal.add(charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset));
			offset = 13;
			timestampVal.add(charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset));
			offset = 14;
		}
		// Bit 0x04: an SFLOAT pulse rate at the current offset, which is 7 without a timestamp or
		// 14 with one.
		if((bpflag & 0x04) == 0x04){
			pulserateval = charac.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
			offset += 2;
		}
		// Bit 0x08: a one-byte user id.
		if((bpflag & 0x08) == 0x08){
			useridval = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
			offset ++;
		}
		// Bit 0x10: a UINT16 status word. It is the last field, so the offset is not advanced.
		if((bpflag & 0x10) == 0x10){
			meastatusval = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
		}

		// The stored flags still carry the 0x80 marker added for cuff-pressure updates, so
		// receivers can tell the two sources apart by that bit.
		mBundle.putByte(EX_MEASF_VALUE, bpflag);
		mBundle.putFloat(EX_SYS_VALUE, sysval);
		mBundle.putFloat(EX_DIA_VALUE, diaval);
		mBundle.putFloat(EX_MAP_VALUE, mapval);
		mBundle.putIntegerArrayList(EX_TIME_VALUE, timestampVal);
		mBundle.putFloat(EX_PULSERATE_VALUE, pulserateval);
		mBundle.putInt(EX_USERID_VALUE, useridval);
		mBundle.putInt(EX_MEASTATUS_VALUE, meastatusval);
		

		intent.putExtras(mBundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Sends a bare action with no extras, used for state and readiness events.
	 */
	private void broadcastUpdate(final String action){

		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	/**
	 * Called only from onCharacteristicRead after a successful read, with the action already
	 * chosen there.
	 */
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic charac){
		final Intent intent = new Intent(action);
		final UUID uChar = charac.getUuid();
		Bundle mBundle = new Bundle();

		Log.i(TAG, "broadcastUpdate with charc: " + charac.getUuid());
		Log.i(TAG, "broadcastUpdate with charc: " + action);
		// Extras keys are string literals that receivers must match exactly. The feature,
		// manufacturer name and ICDL values are passed as raw bytes, System ID and PnP ID as hex
		// text, and the rest are decoded as strings from offset 0. An unmatched UUID still
		// broadcasts the action, with no extras.
		if(uChar.equals(BPP_FEATURE_CHARAC)){
			Log.d(TAG, String.format("BPP_FEATURE_CHARAC: %d", charac.getValue()[0]));
			mBundle.putByteArray(EX_FEATUREVALUE, charac.getValue());
			intent.putExtras(mBundle);
		}
		else if(uChar.equals(BleToolboxActivity.MANUFATURE_NAME_STRING)){
			mBundle.putByteArray("com.enzy.ble.manfname", charac.getValue());
			intent.putExtras(mBundle);
		}
		else if(uChar.equals(BleToolboxActivity.MODEL_NUMBER_STRING)){
			mBundle.putString("com.enzy.ble.modelstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if(uChar.equals(BleToolboxActivity.SERIAL_NUMBER_STRING)){
			mBundle.putString("com.enzy.ble.serialstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if(uChar.equals(BleToolboxActivity.HW_REVISION_STRING)){
			mBundle.putString("com.enzy.ble.hwrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if(uChar.equals(BleToolboxActivity.FW_REVISION_STRING)){
			mBundle.putString("com.enzy.ble.fwrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if(uChar.equals(BleToolboxActivity.SW_REVISION_STRING)){
			mBundle.putString("com.enzy.ble.swrevstring", charac.getStringValue(0));
			intent.putExtras(mBundle);
		}
		else if(uChar.equals(BleToolboxActivity.SYSID)){
			mBundle.putString("com.enzy.ble.systemidstring", BleToolboxActivity.hexString(charac.getValue()));
			intent.putExtras(mBundle);
		}
		else if(uChar.equals(BleToolboxActivity.ICDL)){
			mBundle.putByteArray("com.enzy.ble.icdl", charac.getValue());
			intent.putExtras(mBundle);
		}
		else if(uChar.equals(BleToolboxActivity.PNPID)){
			mBundle.putString("com.enzy.ble.pnpidstring", BleToolboxActivity.hexString(charac.getValue()));
			intent.putExtras(mBundle);
		}
		
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	/**
	 * Returns early when no adapter or connection exists. Otherwise the request is queued and its
	 * value arrives in onCharacteristicRead; the boolean from the stack, which reports whether the
	 * request was accepted, is discarded.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic){
		if(mBtAdapter == null || mBluetoothGatt ==null){
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		showMessage("readCharacteristic " + characteristic.getUuid());
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Returns null without a connection. The list is only filled once GATT_SERVICES_DISCOVERED has
	 * been broadcast.
	 */
	public List<BluetoothGattService> getSupportedGattServices(){
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	/**
	 * Each read_uuid_read_ method looks up the Device Information service on the current
	 * connection and queues a read of one characteristic. It returns true only when the service
	 * and characteristic were both found and the request was issued. The value then arrives as the
	 * matching GET_ broadcast. The Android GATT client runs one operation at a time, so a request
	 * made before the previous callback may not be accepted, and the boolean does not reflect
	 * that.
	 */
	public boolean read_uuid_read_29(BluetoothDevice device){

		Log.i(TAG, "read 0x2A29 uuid charachteristic");
		boolean result = false;
		final BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null){
			Log.e(TAG, "Device Information Service Not Found!!!");
		}else{
			final BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(BleToolboxActivity.MANUFATURE_NAME_STRING);
			if(mMNS == null){
				Log.e(TAG, "Manufacture Name String Characteristic Not Found!!!");
			}else{
				mBluetoothGatt.readCharacteristic(mMNS);
				result = true;
			}
		}
		return result;

	}

	/**
	 * Asks for the model number; the answer comes as GET_modelno with the text under
	 * "com.enzy.ble.modelstring".
	 */
	public boolean read_uuid_read_24(BluetoothDevice device){

		Log.i(TAG, "read 0x2A24 uuid charachteristic");
		boolean result = false;
		final BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null){
			Log.e(TAG, "Device Information Service Not Found!!!");
		}else{
			final BluetoothGattCharacteristic mMNS = mDI.getCharacteristic(BleToolboxActivity.MODEL_NUMBER_STRING);
			if(mMNS == null){
				Log.e(TAG, "Model Number String Characteristic Not Found!!!");
			}else{
				mBluetoothGatt.readCharacteristic(mMNS);
				result = true;
			}
		}
		return result;

	}
	
	/**
	 * Same pattern, but a missing service or characteristic returns false without logging.
	 */
	public boolean read_uuid_read_25(BluetoothDevice device){

		Log.i(TAG, "read 0x2A25 uuid charachteristic");
		boolean result = false;
		final BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI != null){
			final BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SERIAL_NUMBER_STRING);
			if(mSNS != null){
				mBluetoothGatt.readCharacteristic(mSNS);
				result = true;
			}
		}
		return result;

	}
	
	/**
	 * Asks for the hardware revision; the answer comes as GET_hwrev.
	 */
	public boolean read_uuid_read_27(BluetoothDevice device){

		Log.i(TAG, "read 0x2A27 uuid charachteristic");
		boolean result = false;
		final BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null){
			Log.e(TAG, "Device Information Service Not Found!!!");
		}else{
			final BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.HW_REVISION_STRING);
			if(mSNS == null){
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
			}else{
				mBluetoothGatt.readCharacteristic(mSNS);
				result = true;
			}
		}
		return result;

	}
	
	/**
	 * Asks for the firmware revision; the answer comes as GET_fwrev.
	 */
	public boolean read_uuid_read_26(BluetoothDevice device){

		Log.i(TAG, "read 0x2A26 uuid charachteristic");
		boolean result = false;
		final BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null){
			Log.e(TAG, "Device Information Service Not Found!!!");
		}else{
			final BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.FW_REVISION_STRING);
			if(mSNS == null){
				Log.e(TAG, "FW revision String Characteristic Not Found!!!");
			}else{
				mBluetoothGatt.readCharacteristic(mSNS);
				result = true;
			}
		}
		return result;

	}
	
	/**
	 * Asks for the software revision; the answer comes as GET_swrev.
	 */
	public boolean read_uuid_read_28(BluetoothDevice device){

		Log.i(TAG, "read 0x2A28 uuid charachteristic");
		boolean result = false;
		final BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null){
			Log.e(TAG, "Device Information Service Not Found!!!");
		}else{
			final BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SW_REVISION_STRING);
			if(mSNS == null){
				Log.e(TAG, "SW revision String Characteristic Not Found!!!");
			}else{
				mBluetoothGatt.readCharacteristic(mSNS);
				result = true;
			}
		}
		return result;

	}
	
	/**
	 * Asks for the SYSID characteristic; the answer comes as GET_systemid, and the bytes are
	 * turned into hex text before the broadcast.
	 */
	public boolean read_uuid_read_23(BluetoothDevice device){

		Log.i(TAG, "read 0x2A23 uuid charachteristic");
		boolean result = false;
		final BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null){
			Log.e(TAG, "Device Information Service Not Found!!!");
		}else{
			final BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.SYSID);
			if(mSNS == null){
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
			}else{
				mBluetoothGatt.readCharacteristic(mSNS);
				result = true;
			}
		}
		return result;

	}
	
	/**
	 * Asks for the ICDL characteristic; the answer comes as GET_icdl with the raw bytes.
	 */
	public boolean read_uuid_read_2A(BluetoothDevice device){

		Log.i(TAG, "read 0x2A2A uuid charachteristic");
		boolean result = false;
		final BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null){
			Log.e(TAG, "Device Information Service Not Found!!!");
		}else{
			final BluetoothGattCharacteristic mICDL = mDI.getCharacteristic(BleToolboxActivity.ICDL);
			if(mICDL == null){
				Log.e(TAG, "IEEE Characteristic data string Not Found!!!");
			}else{
				mBluetoothGatt.readCharacteristic(mICDL);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Asks for the PNPID characteristic; the answer comes as GET_pnpid as hex text.
	 */
	public boolean read_uuid_read_50(BluetoothDevice device){

		Log.i(TAG, "read 0x2A50 uuid charachteristic");
		boolean result = false;
		final BluetoothGattService mDI = mBluetoothGatt.getService(DEVICE_INFORMATION);
		if(mDI == null){
			Log.e(TAG, "Device Information Service Not Found!!!");
		}else{
			final BluetoothGattCharacteristic mSNS = mDI.getCharacteristic(BleToolboxActivity.PNPID);
			if(mSNS == null){
				Log.e(TAG, "HW revision String Characteristic Not Found!!!");
			}else{
				mBluetoothGatt.readCharacteristic(mSNS);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Turns on indications for blood pressure measurements. If the service or characteristic is
	 * missing it broadcasts DEVICE_DOES_NOT_SUPPORTED and does nothing else. Otherwise completion
	 * is reported through onDescriptorWrite as IND_RDY, and each record arrives through
	 * onCharacteristicChanged as DATA_AVAILABLE.
	 */
	public void enableBP2A35Indication(){
		showMessage("enableHT2A1CIndication");

		BluetoothGattService NotiService = mBluetoothGatt.getService(BPP_SERVICE);
		if(NotiService == null){
			showMessage("BPM service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic NotiChar = NotiService.getCharacteristic(BPM_CHARAC);
		if(NotiChar == null){
			showMessage("BPM charateristic not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		// Both steps are needed: this one lets the local stack deliver updates to the callback,
		// and the descriptor write below asks the device to start sending them.
		mBluetoothGatt.setCharacteristicNotification(NotiChar, true);

		BluetoothGattDescriptor descriptor = NotiChar.getDescriptor(CCC);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}
	
	/**
	 * Same sequence as the indication setup, but for intermediate cuff pressure using plain
	 * notifications; the descriptor write completes as SRV_RDY.
	 */
	public void enableBP2A36Notification(){
		showMessage("enableBP2A36Notification");

		BluetoothGattService NotiService = mBluetoothGatt.getService(BPP_SERVICE);
		if(NotiService == null){
			showMessage("HRM service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic NotiChar = NotiService.getCharacteristic(ICUFFBP_CHARAC);
		if(NotiChar == null){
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
	 * Queues a read of the feature characteristic; true means the request was issued, and the
	 * bytes arrive as GET_featureval under EX_FEATUREVALUE.
	 */
	public boolean getBPPFeature(){
		Log.i(TAG, "getBPPFeature");
		boolean result = false;
		
		final BluetoothGattService mBPP = mBluetoothGatt.getService(BPP_SERVICE);
		if(mBPP == null){
			Log.e(TAG, "getBPPFeature: mBPP = null");
		}else{
			final BluetoothGattCharacteristic mBPPFeaturecharac = mBPP.getCharacteristic(BPP_FEATURE_CHARAC);
			if(mBPPFeaturecharac == null){
				Log.e(TAG, "getBPPFeature: mBPPFeaturecharac = null");
			}else{
				mBluetoothGatt.readCharacteristic(mBPPFeaturecharac);
				result = true;
			}
		}
		return result;
		
	}

	/**
	 * Writes to the log at error level only and shows nothing on screen.
	 */
	private void showMessage(String msg) {
		Log.e(TAG, msg);
	}
}
