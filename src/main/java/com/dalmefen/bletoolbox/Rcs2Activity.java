/*
 * Drives a Bluetooth LE remote-control screen: it binds RC2SService, listens for the service's
 * local broadcasts, and turns them into steps of a connection state machine held in mState. The
 * scan button opens DeviceListActivity filtered on the RCS service UUID, and the chosen address is
 * handed to the service to connect. Each broadcast sets mState and calls setUiState, which either
 * updates the buttons or asks the service for the next step: a PIN check, one device-information
 * read after another, then lamp on. A request the service refuses (returns false) makes setUiState
 * advance at once instead of waiting for a broadcast. Device-information strings land in static
 * fields that the info button passes to Rcs2InfActivity.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

/**
 * One activity instance owns the service binding and the receiver registration; both are set up in
 * init() and released in onDestroy().
 */
public class Rcs2Activity extends Activity {
	public static final String TAG = "RCS2";
	
	/**
	 * Set to this in onCreate and used as the Context for intents built inside the touch
	 * listeners.
	 */
	public static Rcs2Activity currentActobj;
	/**
	 * Current step of the connection sequence; apart from the onCreate default it is changed
	 * inside setUiState's fallbacks and in the receiver's runOnUiThread blocks.
	 */
	public int mState = STATE_DISCONNECTED;
	/**
	 * setUiState switches on these values, so they need only be distinct from each other and from
	 * the 30-38 range below.
	 */
	private static final int STATE_CONNECTED = 21;
	private static final int STATE_DISCONNECTED =22;
	private static final int STATE_CHK_PIN = 23;
	private static final int STATE_SET_ON = 24;
	private static final int STATE_READY = 25;

	/**
	 * One state per device-information read; the order the reads happen in is set by the
	 * transitions in setUiState and the receiver, not by these numbers.
	 */
	private static final int  STATE_INI_manfname = 30; 
	private static final int  STATE_INI_modelno = 31; 
	private static final int  STATE_INI_serialno = 32; 
	private static final int  STATE_INI_hwrev = 33; 
	private static final int  STATE_INI_fwrev = 34; 
	private static final int  STATE_INI_swrev = 35; 
	private static final int  STATE_INI_systemid = 36; 
	private static final int  STATE_INI_icdl = 37; 
	private static final int  STATE_INI_pnpid = 38; 
	
	
	
	/**
	 * Cleared on create and on every switch to the disconnected state, set true when the RCS_INION
	 * broadcast arrives.
	 */
	public Boolean mrcs2_onoff = false;
	
	/**
	 * Lets onActivityResult tell the device-list result from the enable-Bluetooth result.
	 */
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * The first nine are the control buttons switched together by EnableAllCntlBtn and
	 * DisableAllCntlBtn; the rest are handled individually.
	 */
	Button btn_rcs2_inc, btn_rcs2_dec, btn_rcs2_start, btn_rcs2_stop, btn_rcs2_pause, btn_rcs2_up, 
	btn_rcs2_down, btn_rcs2_left, btn_rcs2_right, btn_rcs2_scan, 
	btn_rcs2_bckmain,  btn_rcs2_inf, btn_rcs2_help, btn_rcs2_home;

	/**
	 * Class-level, so values survive across activity instances. Each is overwritten only when its
	 * GET_ broadcast arrives; for the string extras a missing extra stores null, which is then
	 * what the info screen receives.
	 */
	public static String manfname_str = " 1234";
	public static String modelno_str = " 1234";
	public static String serialno_str = " 1234";
	public static String hwrev_str = " 1234";
	public static String fwrev_str = " 1234";
	public static String swrev_str = " 1234";
	public static String systemid_str = " 1234";
	public static String pnpid_str = " 1234";	
	
	/**
	 * Null until onServiceConnected runs, since binding is asynchronous, and null again after
	 * onServiceDisconnected or onDestroy.
	 */
	private RC2SService mService = null;
	/**
	 * Chosen in onActivityResult and passed to every lamp and read request made through mService.
	 */
	private BluetoothDevice mDevice = null;
	private BluetoothAdapter mBtAdapter = null;
	


	Point TouchDown = new Point(0, 0);

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rcs2);
		currentActobj = this;
		mrcs2_onoff = false;

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBtAdapter = bluetoothManager.getAdapter();

		// Returning here skips init(), so neither the binding nor the receiver exists for this
		// instance.
		if (mBtAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {
			// Binding and registration happen before any button is looked up; the listeners below
			// that use mService rely on the service having connected by the time the control
			// buttons are enabled.
			init();
			btn_rcs2_inc = (Button) findViewById(R.id.btn_rcs2_inc);
			btn_rcs2_dec = (Button) findViewById(R.id.btn_rcs2_dec);
			btn_rcs2_start = (Button) findViewById(R.id.btn_rcs2_start);
			btn_rcs2_stop = (Button) findViewById(R.id.btn_rcs2_stop);
			btn_rcs2_pause = (Button) findViewById(R.id.btn_rcs2_pause);
			btn_rcs2_up = (Button) findViewById(R.id.btn_rcs2_up);
			btn_rcs2_down = (Button) findViewById(R.id.btn_rcs2_down);
			btn_rcs2_left = (Button) findViewById(R.id.btn_rcs2_left);
			btn_rcs2_right = (Button) findViewById(R.id.btn_rcs2_right);
			btn_rcs2_scan = (Button) findViewById(R.id.btn_rcs2_scan);
			btn_rcs2_bckmain = (Button) findViewById(R.id.btn_rcs2_bckmain);
			btn_rcs2_home = (Button) findViewById(R.id.btn_rcs2_home);
			btn_rcs2_inf = (Button) findViewById(R.id.btn_rcs2_inf);
			btn_rcs2_help = (Button) findViewById(R.id.btn_rcs2_help);
			
			
			// Enabled again by setUiState on reaching the disconnected or ready state.
			btn_rcs2_inf.setEnabled(false);		
			
			// Must follow the findViewById calls above, because it dereferences the button fields
			// directly.
			DisableAllCntlBtn();

			((Button) findViewById(R.id.btn_rcs2_inc)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Log.i(TAG, "btn_rcs2_inc ACTION_DOWN");
						v.setBackgroundResource(R.drawable.remote2_but_add_pressed);
						break;
					case MotionEvent.ACTION_UP:
						Log.i(TAG, "btn_rcs2_inc ACTION_UP");
						v.setBackgroundResource(0);
							break;
					case MotionEvent.ACTION_MOVE:
							break;
					case MotionEvent.ACTION_CANCEL:
							break;
					case MotionEvent.ACTION_OUTSIDE:
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });
			
			((Button) findViewById(R.id.btn_rcs2_dec)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.remote2_but_sub_pressed);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
							break;
					case MotionEvent.ACTION_MOVE:
							break;
					case MotionEvent.ACTION_CANCEL:
							break;
					case MotionEvent.ACTION_OUTSIDE:
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });

			
			((Button) findViewById(R.id.btn_rcs2_start)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
							// The command is sent on press, not release, so it fires even if the
							// finger then slides off. The false argument differs from the true
							// used in the STATE_SET_ON step of setUiState.
							mService.SetLampOn(mDevice, false);
							v.setBackgroundResource(R.drawable.remote2_but_play_pressed);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
							break;
					case MotionEvent.ACTION_MOVE:
							break;
					case MotionEvent.ACTION_CANCEL:
							break;
					case MotionEvent.ACTION_OUTSIDE:
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });
			
			
			((Button) findViewById(R.id.btn_rcs2_stop)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
							// Sends the lamp-off command on press.
							mService.SetLampOff(mDevice);
							v.setBackgroundResource(R.drawable.remote2_but_stop_pressed);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
							break;
					case MotionEvent.ACTION_MOVE:
							break;
					case MotionEvent.ACTION_CANCEL:
							break;
					case MotionEvent.ACTION_OUTSIDE:
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });

			((Button) findViewById(R.id.btn_rcs2_pause)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
							// Sends the same SetLampOff as the stop button; only the pressed
							// drawable differs.
							mService.SetLampOff(mDevice);
							v.setBackgroundResource(R.drawable.remote2_but_pause_pressed);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
							break;
					case MotionEvent.ACTION_MOVE:
							break;
					case MotionEvent.ACTION_CANCEL:
							break;
					case MotionEvent.ACTION_OUTSIDE:
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });

			
			
			
			((Button) findViewById(R.id.btn_rcs2_up)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.remote2_but_up_pressed);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
							break;
					case MotionEvent.ACTION_MOVE:
							break;
					case MotionEvent.ACTION_CANCEL:
							break;
					case MotionEvent.ACTION_OUTSIDE:
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });
			
			
			
			
			((Button) findViewById(R.id.btn_rcs2_down)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.remote2_but_down_pressed);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
							break;
					case MotionEvent.ACTION_MOVE:
							break;
					case MotionEvent.ACTION_CANCEL:
							break;
					case MotionEvent.ACTION_OUTSIDE:
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });

			
			
			((Button) findViewById(R.id.btn_rcs2_left)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.remote2_but_left_pressed);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
							// Left and right are not disabled by DisableAllCntlBtn, so while
							// disconnected a release on either one acts as back navigation to
							// Rcs1Activity.
							if (mState == STATE_DISCONNECTED) onBackPressed();
							break;
					case MotionEvent.ACTION_MOVE:
							break;
					case MotionEvent.ACTION_CANCEL:
							break;
					case MotionEvent.ACTION_OUTSIDE:
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });

			
			((Button) findViewById(R.id.btn_rcs2_right)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.remote2_but_right_pressed);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
							if (mState == STATE_DISCONNECTED) onBackPressed();
							break;
					case MotionEvent.ACTION_MOVE:
							break;
					case MotionEvent.ACTION_CANCEL:
							break;
					case MotionEvent.ACTION_OUTSIDE:
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });

			
			((Button) findViewById(R.id.btn_rcs2_scan)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The pressed image tells the user which way the release will go:
						// disconnect when connected or ready, scan otherwise. The
						// non-short-circuit | evaluates both comparisons but gives the same result
						// as ||.
						if (( (mState==STATE_CONNECTED)  |  (mState==STATE_READY))) v.setBackgroundResource(R.drawable.but_disconnect_pressed);
						else  v.setBackgroundResource(R.drawable.but_scan_pressed);
						break;
					case MotionEvent.ACTION_UP:
						// With the adapter off, the tap only asks the system to enable Bluetooth;
						// mState is left unchanged and the answer arrives in onActivityResult
						// under REQUEST_ENABLE_BT.
						if (!mBtAdapter.isEnabled()) {
							Log.i(TAG, "onClick - BT not enabled yet");
							Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
							v.setBackgroundResource(R.drawable.but_scan);
						} else {
						
							// Disconnect is requested here, but mState changes only when the
							// GATT_DISCONNECTED broadcast comes back and setUiState resets the
							// buttons.
							if ((  (mState==STATE_CONNECTED)  |  (mState==STATE_READY) )) {
								v.setBackgroundResource(R.drawable.but_scan);
							 	 mService.disconnect();
							 	 btn_rcs2_inf.setEnabled(false);
								
							} else {
								// In the PIN-check, SET_ON and device-information states a release
								// restores nothing and starts nothing, so a tap mid-sequence is
								// ignored apart from the pressed image.
								if (mState==STATE_DISCONNECTED) {
									Intent newIntent = new Intent(currentActobj, DeviceListActivity.class);
									Bundle mBundle = new Bundle();
									// The RCS service UUID travels as a one-element string array
									// under this key in the extras.
									String[] SCANUUID = new String[] { RC2SService.RCS_SERVICE.toString() };
									mBundle.putStringArray("com.ble.spservice.SRV_UUID", SCANUUID);
									newIntent.putExtras(mBundle);
									startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
									v.setBackgroundResource(R.drawable.but_scan_pressed);
									// Scan stays disabled until setUiState re-enables it. If the
									// device list is cancelled, onResume runs setUiState in the
									// disconnected state, which turns scan back on.
									btn_rcs2_scan.setEnabled(false);
								} 
							}
							
						}
							
						
							 
							break;
					// Cancel and outside touches only restore the idle scan image; no scan or
					// disconnect starts.
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
							v.setBackgroundResource(R.drawable.but_scan);
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });

			

			((Button) findViewById(R.id.btn_rcs2_bckmain)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.icon_home_g2x);
							break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
						// Release leaves through onBackPressed, which also disconnects a chosen
						// device.
						onBackPressed();
							break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						v.setBackgroundResource(0);
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });

			((Button) findViewById(R.id.btn_rcs2_home)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The home button only swaps its image on press and release; it starts
						// nothing.
						v.setBackgroundResource(R.drawable.icon_remote_g2x);
							break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
							break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						v.setBackgroundResource(0);
							break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });
			
			

			((Button) findViewById(R.id.btn_rcs2_inf)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.icon_info_g2x);
							break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
						// The info screen gets the device's advertised name as its model string (a
						// single space when no device was chosen) plus the static
						// device-information strings; modelno_str and systemid_str are not passed.
						Intent newIntent = new Intent(currentActobj, Rcs2InfActivity.class);
						
						Bundle bundle = new Bundle();
						if ( mDevice != null ) {
							bundle.putString("com.enzy.ble.modelstring", mDevice.getName());
						} else {
							bundle.putString("com.enzy.ble.modelstring", " ");
						}
						bundle.putString("com.enzy.ble.manfname", manfname_str);
						bundle.putString("com.enzy.ble.serialstring", serialno_str);
						bundle.putString("com.enzy.ble.hwrevstring", hwrev_str);
						bundle.putString("com.enzy.ble.fwrevstring", fwrev_str);
						bundle.putString("com.enzy.ble.swrevstring", swrev_str);
						bundle.putString("com.enzy.ble.pnpidstring", pnpid_str);
						newIntent.putExtras(bundle);
						currentActobj.startActivity(newIntent);
							break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						v.setBackgroundResource(0);
						break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });
			
			((Button) findViewById(R.id.btn_rcs2_help)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.icon_help_g2x);
							break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
						Intent newIntent = new Intent(currentActobj, Rcs2HelpActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP brings back an existing help activity in the
						// task instead of stacking a second one.
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(newIntent);
							break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						v.setBackgroundResource(0);
						break;
					default:
							ret = false;
							break;
					}
					return ret;
				 }
			  });
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SELECT_DEVICE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The device list returns the address as a string extra under
				// BluetoothDevice.EXTRA_DEVICE, and a device object is rebuilt from it.
				String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);

				Log.d(TAG, "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);
				// Connecting is asynchronous. setUiState then runs with mState still disconnected,
				// re-enabling scan until GATT_CONNECTED arrives and switches the UI to connecting.
				mService.connect(deviceAddress);
				setUiState();
			}
			break;
		case REQUEST_ENABLE_BT:
			// Refusing to enable Bluetooth closes the screen, since every later step needs the
			// adapter on.
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();

			} else {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		default:
			Log.e(TAG, "wrong requst Code");
			break;
		}
	}

	/**
	 * Called only on reaching STATE_READY, so commands can be sent only after the full connection
	 * sequence.
	 */
	private void EnableAllCntlBtn() {
		btn_rcs2_inc.setEnabled(true);
		btn_rcs2_dec.setEnabled(true);
		btn_rcs2_start.setEnabled(true);
		btn_rcs2_stop.setEnabled(true);
		btn_rcs2_pause.setEnabled(true);
		btn_rcs2_up.setEnabled(true);
		btn_rcs2_down.setEnabled(true);
		btn_rcs2_left.setEnabled(true);
		btn_rcs2_right.setEnabled(true);
	}

	/**
	 * Touches seven of the nine control buttons; left and right stay enabled so they can work as
	 * back navigation while disconnected.
	 */
	private void DisableAllCntlBtn() {
		btn_rcs2_inc.setEnabled(false);
		btn_rcs2_dec.setEnabled(false);
		btn_rcs2_start.setEnabled(false);
		btn_rcs2_stop.setEnabled(false);
		btn_rcs2_pause.setEnabled(false);
		btn_rcs2_up.setEnabled(false);
		btn_rcs2_down.setEnabled(false);

	}

	/**
	 * BIND_AUTO_CREATE starts the service if it isn't running. The receiver is registered through
	 * LocalBroadcastManager, so it receives only broadcasts sent within this app's process.
	 */
	private void init() {
		Log.d(TAG, "init() mService= " + mService);
		Intent bindIntent = new Intent(this, RC2SService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		LocalBroadcastManager.getInstance(this).registerReceiver(Rc2deviceStateListener, makeGattUpdateIntentFilter());
	}

	/**
	 * Each string must match the action the service broadcasts; an action that isn't added here
	 * never reaches onReceive, even if onReceive tests for it.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.enzy.rcsservice.GATT_CONNECTED");
		intentFilter.addAction("com.enzy.rcsservice.GATT_DISCONNECTED");
		intentFilter.addAction("com.enzy.rcsservice.GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.enzy.rcsservice.DATA_AVAILABLE");
		intentFilter.addAction("com.enzy.rcsservice.DEVICE_DOES_NOT_SUPPORTED");
		intentFilter.addAction("com.enzy.rcsservice.SRV_RDY");
		intentFilter.addAction("com.enzy.rcsservice.RCS_INION"); 
		intentFilter.addAction("com.enzy.rcsservice.RCS_VALUE");		
		intentFilter.addAction("com.enzy.rcsservice.RCS_CHK_PIN");  
		intentFilter.addAction("com.enzy.rcsservice.RCS_DEVICE_FOUND"); 
		intentFilter.addAction("com.enzy.rcsservice.GET_manfname");  
		intentFilter.addAction("com.enzy.rcsservice.GET_modelno");  
		intentFilter.addAction("com.enzy.rcsservice.GET_serialno");  
		intentFilter.addAction("com.enzy.rcsservice.GET_hwrev");  
		intentFilter.addAction("com.enzy.rcsservice.GET_fwrev");  
		intentFilter.addAction("com.enzy.rcsservice.GET_swrev");  
		intentFilter.addAction("com.enzy.rcsservice.GET_systemid");  
		intentFilter.addAction("com.enzy.rcsservice.GET_icdl");  
		intentFilter.addAction("com.enzy.rcsservice.GET_pnpid");  
		return intentFilter;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart() mService= " + mService);

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(Rc2deviceStateListener);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		// the service is only bound when a Bluetooth adapter was found
		if (mBtAdapter != null) {
		unbindService(mServiceConnection);
		}
		if (mService != null) {
		mService.stopSelf();
		}
		mService = null;

		super.onDestroy();
	
		// Runs after super.onDestroy; it needs the root layout view from setContentView, so it
		// would fail if onCreate had finished before setting the layout.
		unbindDrawables(findViewById(R.id.linearLayoutRcs2Main));
		System.gc();
	}

	/**
	 * Recursively clears each background's drawable callback and then empties every ViewGroup, so
	 * drawables no longer refer back to these views. AdapterView is skipped because its
	 * removeAllViews throws UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if (!mBtAdapter.isEnabled()) {
			Log.i(TAG, "onResume - BT not enabled yet");
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		setUiState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * For request states, a true return from the service means the request went out and the
	 * matching broadcast will set the next state; false means nothing was sent, so the next state
	 * is set here and the method recurses. The fallback chain always ends at STATE_SET_ON, which
	 * does not recurse. Example: if every read fails, one call walks 30, 32, 33, 34, 35, 38, then
	 * 24.
	 */
	private void setUiState() {
		Log.d(TAG, "... setUiState.mState " + mState);

		switch (mState) {
		// Shown while the PIN check and reads are still pending, so scan is disabled and cannot
		// start a disconnect mid-sequence.
		case STATE_CONNECTED:
			Log.i(TAG, "setUiState STATE_CONNECTED::device name" + mDevice.getName());
			btn_rcs2_scan.setBackgroundResource(R.drawable.but_disconnect);
			btn_rcs2_scan.setEnabled(false);
			btn_rcs2_inf.setEnabled(false);
			showMessage("connecting ...");
			break;
		case STATE_DISCONNECTED:
			Log.i(TAG, "setUiState disconnected");
			// Every disconnect clears the on flag and puts the buttons back to their scan layout.
			mrcs2_onoff = false;
			btn_rcs2_scan.setBackgroundResource(R.drawable.but_scan);
			btn_rcs2_scan.setEnabled(true);
			btn_rcs2_inf.setEnabled(true);
			DisableAllCntlBtn();
			break;
			
		// A sent PIN request waits for RCS_CHK_PIN, which moves to the first device-information
		// read; an unsent one moves there directly.
		case STATE_CHK_PIN:
			Log.i(TAG, "STATE_CHK_PIN");
			if (!mService.SetLampPin(mDevice)) {
				mState = STATE_INI_manfname;
				setUiState();
			}
			
			break;
		// If the lamp-on request is sent, the RCS_INION broadcast later sets the ready state. If
		// not, notifications are enabled here and mState stays STATE_SET_ON until RCS_INION or
		// SRV_RDY arrives.
		case STATE_SET_ON:	
			Log.i(TAG, "setUiState STATE_SET_ON");
			if (!mService.SetLampOn(mDevice, true)) {
				mService.enableRCSNotification();
			}
			break;
		
		// The only state that enables the control buttons.
		case STATE_READY:
			Log.i(TAG, "setUiState STATE_READY");
			btn_rcs2_scan.setEnabled(true);
			btn_rcs2_inf.setEnabled(true);				
			EnableAllCntlBtn();
			break;
		
		// Device information is read one characteristic at a time; a failed read skips ahead.
		case STATE_INI_manfname:
			Log.i(TAG, "setUiState STATE_INI_manfname");
			// A failed manufacturer-name read jumps to the serial-number read, skipping the
			// model-number state.
			if (!mService.read_uuid_read_29(mDevice)) {
				mState = STATE_INI_serialno;
				setUiState();
			}
			break;
		case STATE_INI_modelno:
			Log.i(TAG, "setUiState STATE_INI_modelno");
			if (!mService.read_uuid_read_24(mDevice)) {
				mState = STATE_INI_serialno;
				setUiState();
			}
			break;
		case STATE_INI_serialno:
			Log.i(TAG, "setUiState STATE_INI_serialno");
			if (!mService.read_uuid_read_25(mDevice)) {
				mState = STATE_INI_hwrev;
				setUiState();
			}
			break;
		case STATE_INI_hwrev:
			Log.i(TAG, "setUiState STATE_INI_hwrev");
			if (!mService.read_uuid_read_27(mDevice)) {
				mState = STATE_INI_fwrev;
				setUiState();
			}
			break;
		case STATE_INI_fwrev:
			Log.i(TAG, "setUiState STATE_INI_fwrev");
			if (!mService.read_uuid_read_26(mDevice)) {
				mState = STATE_INI_swrev;
				setUiState();
			}
			break;
		case STATE_INI_swrev:
			Log.i(TAG, "setUiState STATE_INI_swrev");
			if (!mService.read_uuid_read_28(mDevice)) {
				mState = STATE_INI_pnpid;
				setUiState();
			}
			break;
		case STATE_INI_systemid:
			Log.i(TAG, "setUiState STATE_INI_systemid");
			if (!mService.read_uuid_read_23(mDevice)) {
				mState = STATE_INI_icdl;
				setUiState();
			}
			break;
		case STATE_INI_icdl:
			Log.i(TAG, "setUiState STATE_INI_icdl");
			// Reached after a GET_systemid broadcast; a failed read falls through to the PnP ID
			// read.
			if (!mService.read_uuid_read_2A(mDevice)) {
				mState = STATE_INI_pnpid;
				setUiState();
			}
			break;
		case STATE_INI_pnpid:
			Log.i(TAG, "setUiState STATE_INI_pnpid");
			// The PnP ID read is the last read in the chain; success or failure both lead to
			// STATE_SET_ON.
			if (!mService.read_uuid_read_50(mDevice)) {
				mState = STATE_SET_ON;
				setUiState();
			}
			break;
		default:
			Log.e(TAG, "wrong mState");
			break;
		}

	}

	private void setUiStateForBTOff() {
	}

	
	@Override
	public void onBackPressed() {
		// Disconnects only when a device has been chosen, then returns to Rcs1Activity, clearing
		// activities above it, and closes this one.
		if (mDevice != null)  mService.disconnect();
		Intent newIntent = new Intent(currentActobj, Rcs1Activity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(newIntent);
		finish();
		super.onBackPressed();
	}

	/**
	 * initialize() failing closes the activity, since no Bluetooth request can be made without it.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((RC2SService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onServiceConnected mService= " + mService);
			if (!mService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}

		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * The action checks are separate ifs, not else-ifs, so each action is compared against every
	 * branch. State changes run inside runOnUiThread, so mState and the buttons are only changed
	 * on the main thread.
	 */
	private BroadcastReceiver Rc2deviceStateListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final Intent mIntent = intent;
			String action = intent.getAction();

			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				final BluetoothDevice device = (BluetoothDevice) mIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				final int devState = mIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

				Log.d(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
				setUiState();
				if (device.equals(mDevice) && (devState == BluetoothDevice.BOND_NONE)) {
					runOnUiThread(new Runnable() {
						public void run() {
							mDevice = null;
							setUiState();
						}
					});
				}
			}

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = mIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGEDstate is" + state);
				runOnUiThread(new Runnable() {
					public void run() {

						if (state == STATE_READY) {
							mDevice = null;
							mState = STATE_DISCONNECTED;
							setUiStateForBTOff();
						}
					}
				});

			}

			// The link is up but services are not yet known; the UI shows connecting and locks
			// scan.
			if (action.equals("com.enzy.rcsservice.GATT_CONNECTED")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG ,  "RCS2_CONNECT_MSG"); 
						mState = STATE_CONNECTED;
						setUiState();
					}
				});
			}

			if (action.equals("com.enzy.rcsservice.GATT_DISCONNECTED")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG,  "RCS2_DISCONNECT_MSG" );
						mState = STATE_DISCONNECTED;
						setUiState();
					}
				});
			}

			// Service discovery starts the sequence: PIN check, then device-information reads,
			// then lamp on.
			if (action.equals("com.enzy.rcsservice.GATT_SERVICES_DISCOVERED")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG,  "GATT_SERVICES_DISCOVERED" );
						mState = STATE_CHK_PIN;
						setUiState();
					}
				});
			} 
			
			// PIN answered; the device-information reads begin with the manufacturer name.
			if (action.equals("com.enzy.rcsservice.RCS_CHK_PIN")) {

				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "RCS_CHK_PIN");
						mState = STATE_INI_manfname;
						setUiState();
					}
				});
			}
			
			
			if (action.equals("com.enzy.rcsservice.GET_manfname")) {
				// The manufacturer name arrives as bytes and is decoded as UTF-8. A null array
				// leaves the previous string in place.
				final byte[] manfname = intent.getByteArrayExtra("com.enzy.ble.manfname");
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "GET_manfname");
						// mState is advanced and the next read issued before the name is decoded,
						// so the next request goes out first.
						mState = STATE_INI_serialno;;
						setUiState();
						if (manfname != null) {
							try {
								manfname_str = new String(manfname, "UTF-8");
								Log.i(TAG, "manfname =" + manfname_str );
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
						} 
					}
				});
			}	
			
			
			if (action.equals("com.enzy.rcsservice.GET_modelno")) {
				// Read on the receiver's thread and stored straight into the static field before
				// the runnable runs.
				modelno_str = intent.getStringExtra("com.enzy.ble.modelstring");
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "GET_modelno");
						mState = STATE_INI_serialno;;
						setUiState();
						if (modelno_str != null) {
							try {
								Log.i(TAG, "modelno =" + modelno_str );
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
						} 
					}
				});
			}	
			
			
			if (action.equals("com.enzy.rcsservice.GET_serialno")) {
				serialno_str = intent.getStringExtra("com.enzy.ble.serialstring");
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "GET_serialno");
						// Order after the serial number: hardware, firmware and software
						// revisions, then PnP ID.
						mState = STATE_INI_hwrev;;
						setUiState();
						if (serialno_str != null) {
							try {
								Log.i(TAG, "serialno =" + serialno_str );
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
						} 
					}
				});
			}	
			
			if (action.equals("com.enzy.rcsservice.GET_hwrev")) {
				hwrev_str = intent.getStringExtra("com.enzy.ble.hwrevstring");
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "GET_hwrev");
						mState = STATE_INI_fwrev;;
						setUiState();
						if (hwrev_str != null) {
							try {
								Log.i(TAG, "hwrev =" + hwrev_str );
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
						} 
					}
				});
			}				
			
			if (action.equals("com.enzy.rcsservice.GET_fwrev")) {
				fwrev_str = intent.getStringExtra("com.enzy.ble.fwrevstring");
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "GET_fwrev");
						mState = STATE_INI_swrev;;
						setUiState();
						if (fwrev_str != null) {
							try {
								Log.i(TAG, "fwrev =" + fwrev_str );
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
						} 
					}
				});
			}	
			
			if (action.equals("com.enzy.rcsservice.GET_swrev")) {
				swrev_str = intent.getStringExtra("com.enzy.ble.swrevstring");
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "GET_swrev");
						mState = STATE_INI_pnpid;;
						setUiState();
						if (swrev_str != null) {
							try {
								Log.i(TAG, "swrev =" + swrev_str );
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
						} 
					}
				});
			}	
			
			if (action.equals("com.enzy.rcsservice.GET_systemid")) {
				// After the system ID, the next state is the icdl read.
				systemid_str = intent.getStringExtra("com.enzy.ble.systemidstring");
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "GET_systemid");
						mState = STATE_INI_icdl;;
						setUiState();
						if (systemid_str != null) {
							try {
								Log.i(TAG, "systemid =" + systemid_str );
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
						} 
					}
				});
			}	
			
			
			if (action.equals("com.enzy.rcsservice.GET_icdl")) {
				// The icdl value arrives as bytes and is only logged, not kept in any field.
				final byte[] icdl = intent.getByteArrayExtra("com.enzy.ble.icdl");
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "GET_icdl");
						mState = STATE_INI_pnpid;;
						setUiState();
						if (icdl != null) {
							try {
								Log.i(TAG, "icdl =" + icdl );
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
						} 
					}
				});
			}
			
			if (action.equals("com.enzy.rcsservice.GET_pnpid")) {
				pnpid_str = intent.getStringExtra("com.enzy.ble.pnpidstring");
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "GET_pnpid");
						// The last device-information answer; the lamp-on step follows.
						mState = STATE_SET_ON;;
						setUiState();
						if (pnpid_str != null) {
							try {
								Log.i(TAG, "pnpid =" + pnpid_str );
							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
						} 
					}
				});
			}	

			// Answer to the lamp-on request: the device is ready, the on flag is set and RCS
			// notifications are enabled.
			if (action.equals("com.enzy.rcsservice.RCS_INION")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "SPS_RDY");
						mState = STATE_READY;
						setUiState();
						mrcs2_onoff = true;
						mService.enableRCSNotification();
					}
				});
			}

			// Readiness reported by the service; unlike RCS_INION it changes neither the on flag
			// nor notifications.
			if (action.equals("com.enzy.rcsservice.SRV_RDY")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "SPS_RDY");
						mState = STATE_READY;
						setUiState();
					}
				});
			}

			if (action.equals("com.enzy.rcsservice.DATA_AVAILABLE")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "DATA_AVAILABLE do nothing");
					}
				});
			}

			// Runs directly in onReceive rather than through runOnUiThread; the disconnect request
			// goes to the service right away.
			if (action.equals("com.enzy.rcsservice.DEVICE_DOES_NOT_SUPPORTED")) {
				showMessage("Device doesn't support RCS. Disconnecting");
				mService.disconnect();
			}
		}
	};

	/**
	 * Short toast in this activity's context, shown on the calling thread.
	 */
	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
