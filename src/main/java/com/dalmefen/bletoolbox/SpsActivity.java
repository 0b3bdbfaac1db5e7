/*
 * Runs a Bluetooth LE serial-port screen: it binds to SPSService, lets the user pick a device
 * through DeviceListActivity, sends typed text to that device and shows the bytes that come back.
 * Touch listeners set up in onCreate act on the shared mState field. The LocalBroadcastManager
 * receiver turns the service's broadcasts into mState changes and then calls setUiState, which
 * updates the buttons and, for the read states, starts the next device-information read on the
 * service. After service discovery the reads run as a chain: each GET_ reply moves mState to the
 * next read, and the chain ends by enabling notifications, after which SRV_RDY marks the link
 * ready. Read results are stored in static strings that the info button hands to SpsInfActivity,
 * and every handler that calls mService assumes the service binding has already completed.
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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen for a single SPS link; all connection progress lives in mState and is re-applied to the
 * views by setUiState.
 */
public class SpsActivity extends Activity {
	public static final String TAG = "SPS";
	/**
	 * Set in onCreate to the newest instance, and used as the Context for intents built inside
	 * anonymous listeners, where this would be the listener.
	 */
	public static SpsActivity currentActobj ;
	
	/**
	 * Request codes told apart in onActivityResult.
	 */
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Connection states, numbered apart from the request codes and from the 30–38 read states so
	 * one switch in setUiState can tell every value apart.
	 */
	private static final int SPS_PROFILE_CONNECTED = 20;
	private static final int SPS_PROFILE_DISCONNECTED = 21;
	
    private static final int STATE_READY = 22;
	/**
	 * Each STATE_INI_ value names one pending device-information read: setUiState starts the read
	 * for the current value, and the matching GET_ broadcast moves mState to the next one.
	 */
	private static final int STATE_INI_manfname = 30;
    private static final int STATE_INI_modelno = 31;
    private static final int STATE_INI_serialno = 32;
    private static final int STATE_INI_hwrev = 33;
    private static final int STATE_INI_fwrev = 34;
    private static final int STATE_INI_swrev = 35; 
    private static final int STATE_INI_systemid = 36; 
    private static final int STATE_INI_icdl = 37; 
    private static final int STATE_INI_pnpid = 38; 


    /**
     * Assigned in onCreate; setUiState enables or disables btn_sps_scan and btn_sps_inf as mState
     * changes.
     */
    Button btn_sps_scan;
    Button btn_sps_bckmain;
    Button btn_sps_home;
    Button btn_sps_inf;

    Button btn_sps_help;
    /**
     * Starts disconnected; written by receiver runnables on the UI thread and read by the touch
     * and editor listeners to decide whether to send, scan or disconnect.
     */
    public int mState = SPS_PROFILE_DISCONNECTED;
    public int mContact = 0;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected or onDestroy.
	 */
	private SPSService mService = null;
	/**
	 * Set when a device is chosen in the list; onBackPressed treats non-null as a connection that
	 * needs a disconnect.
	 */
	private BluetoothDevice mDevice = null;
	private BluetoothAdapter mBtAdapter = null;
	
	/**
	 * Device-information results, defaulting to a single space so the info screen has text before
	 * any read completes. Being static, they keep the last device's values across instances until
	 * overwritten, and a reply without its extra sets the matching string to null.
	 */
	public static String manfname_str = " " ;
    public static String modelno_str = " " ;
    public static String serialno_str = " " ;
    public static String hwrev_str = " " ;
    public static String fwrev_str = " " ;
    public static String swrev_str = " " ;
    public static String systemid_str = " " ;
    public static String pnpid_str = " " ;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sps);
		// Assigned before any listener exists, because the scan, info, help and back handlers
		// build intents from it.
		currentActobj=this;
		mContact=0;
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();
		if (mBtAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
		 else{
		// Binding is asynchronous, so mService stays null here; handlers that call mService rely
		// on onServiceConnected having run before the user reaches them.
		init();

		 btn_sps_scan = (Button) findViewById(R.id.btn_sps_scan);
		 btn_sps_bckmain = (Button) findViewById(R.id.btn_sps_bckmain);
		 btn_sps_home = (Button) findViewById(R.id.btn_sps_home);
		 btn_sps_inf = (Button) findViewById(R.id.btn_sps_inf);
		 btn_sps_help = (Button) findViewById(R.id.btn_sps_help);
		
		 // The info button starts disabled; only STATE_READY in setUiState enables it, once the
		 // read chain has finished.
		 btn_sps_inf.setEnabled(false);
		Button scan_but= (Button)findViewById(R.id.btn_sps_scan);
		scan_but.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				boolean cstate ;
				// Each handler returns true for the actions it handles, because a listener that
				// does not consume ACTION_DOWN gets no ACTION_UP for that gesture.
				switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                result = true;
	                
	                // The pressed image previews what release will do: disconnect when connected
	                // or ready, scan otherwise. The non-short-circuit | gives the same result as
	                // || here, since both sides are plain comparisons.
	                cstate=(mState == SPS_PROFILE_CONNECTED ) | mState ==STATE_READY ;
	                if (cstate){
	                    v.setBackgroundResource(R.drawable.but_disconnect_pressed);
	                	 } else {
	                         v.setBackgroundResource(R.drawable.but_scan_pressed);
	                         }
	                break;
	            case MotionEvent.ACTION_UP:
	                result = true;

	                 // With Bluetooth off, release only asks the system to turn it on; the answer
	                 // comes back in onActivityResult under REQUEST_ENABLE_BT.
	                 if (!mBtAdapter.isEnabled()) {
	                    Log.i(TAG, "onClick - BT not enabled yet");
	                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	                    v.setBackgroundResource(R.drawable.but_scan);
	                    }
	                 else {
	                     cstate=(mState == SPS_PROFILE_CONNECTED) | mState ==STATE_READY ;
	                     // Disconnect path; the button images and mState are reset later, when the
	                     // GATT_DISCONNECTED broadcast runs setUiState.
	                     if (cstate){
	                     v.setBackgroundResource(R.drawable.but_scan);
	                     mService.disconnect();
	                     btn_sps_inf.setEnabled(false);
	                     }
	                     
	                     else if (mState == SPS_PROFILE_DISCONNECTED){
	                         Intent newIntent = new Intent(SpsActivity.currentActobj, DeviceListActivity.class);
	                         Bundle mBundle = new Bundle();
	             			 // The device list receives the SPS service UUID as a one-element
	             			 // string array under this key.
	             			 final String[] SCANUUID={SPSService.SPS_SERVICE.toString()};
	             			 mBundle.putStringArray("com.ble.spservice.SRV_UUID", SCANUUID);
	             			 newIntent.putExtras(mBundle);
	                         startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
	                         v.setBackgroundResource(R.drawable.but_scan_pressed);
	                         // Disabled so repeated taps cannot open a second list; setUiState
	                         // re-enables it in the disconnected or ready state, and that runs
	                         // again from onActivityResult and onResume once the list closes.
	                         btn_sps_scan.setEnabled(false);
	                         }
	                     }
	                 break;
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_OUTSIDE:
	                result = true;
	                v.setBackgroundResource(R.drawable.but_scan);
	                break;
	                default:
	                        break; 
	        }
				return result;
			}});
		
		Button back_sps_but= (Button)findViewById(R.id.btn_sps_bckmain);
		back_sps_but.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				
				switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                result = true;
	                // Press shows a highlight image; release clears it with resource 0, which
	                // removes the background, and then runs the same path as the system back key.
	                v.setBackgroundResource(R.drawable.icon_home_g2x);
	                 break;
	                 
	            case MotionEvent.ACTION_UP:
	                result = true;
	                v.setBackgroundResource(0);
	                onBackPressed();
	                break;
	                
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_OUTSIDE:
	                result = true;
	                v.setBackgroundResource(0);
	                break;
	                default:
	                        break;
	        }
				return result;}});
		
		Button home_sps_but= (Button)findViewById(R.id.btn_sps_home);
		home_sps_but.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				
				switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                result = true;
	                v.setBackgroundResource(R.drawable.icon_sps_g2x);
	                 break;
	            // Release only restores the empty background.
	            case MotionEvent.ACTION_UP:
	                result = true;
	                v.setBackgroundResource(0);

	                break;
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_OUTSIDE:
	                result = true;
	                v.setBackgroundResource(0);
	                break;
	                default:
	                        break;
	        }
				return result;}});
		
		
		Button inf_sps_but= (Button)findViewById(R.id.btn_sps_inf);
		inf_sps_but.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				
				switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                result = true;
	                v.setBackgroundResource(R.drawable.icon_info_g2x);
	                 break;
	            case MotionEvent.ACTION_UP:
	                result = true;
	                v.setBackgroundResource(0);
	                // The model entry carries the chosen device's name, or a single space when
	                // none is chosen. The other entries come from the static strings filled by the
	                // read chain, so their values depend on how far that chain has run.
	                Intent intent = new Intent(SpsActivity.currentActobj, SpsInfActivity.class);
	                Bundle b=new Bundle();
	                if (mDevice != null){
	                    b.putString("com.enzy.ble.modelstring" ,mDevice.getName());
	                    }
	               else {b.putString("com.enzy.ble.modelstring" ," ");}
	                b.putString("com.enzy.ble.manfname" ,manfname_str);
	                b.putString("com.enzy.ble.serialstring" ,serialno_str);
	                b.putString("com.enzy.ble.hwrevstring", hwrev_str);
	                b.putString("com.enzy.ble.fwrevstring", fwrev_str);
	                b.putString("com.enzy.ble.swrevstring", swrev_str);
	                b.putString("com.enzy.ble.pnpidstring", pnpid_str);

	                intent.putExtras(b);
	                currentActobj.startActivity(intent);
	                
	                break;
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_OUTSIDE:
	                result = true;
	                v.setBackgroundResource(0);
	                break;
	                default:
	                        break;
	        }
				return result;}});
		
		Button help_sps_but= (Button)findViewById(R.id.btn_sps_help);
		help_sps_but.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				
				switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                result = true;
	                v.setBackgroundResource(R.drawable.icon_help_g2x);
	                 break;
	            case MotionEvent.ACTION_UP:
	                result = true;
	                v.setBackgroundResource(0);
	                Intent intent = new Intent(SpsActivity.currentActobj, SpsHelpActivity.class);
					// With CLEAR_TOP, an existing help screen in the task is brought forward and
					// the activities above it are closed, instead of a second copy being stacked.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					
	                break;
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_OUTSIDE:
	                result = true;
	                v.setBackgroundResource(0);
	                break;
	                default:
	                        break;
	        }
				return result;}});
		
		 Button btnSend=(Button) findViewById(R.id.btn_sps_send);
		 btnSend.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					
					switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                result = true;
		                // Sending happens on press rather than release, so each touch sends once.
		                // When neither connected nor ready, the press sends nothing and shows no
		                // pressed image.
		                if ( mState == STATE_READY || mState == SPS_PROFILE_CONNECTED) {
                         v.setBackgroundResource(R.drawable.sps_but_send_pressed);
                         EditText spsTXInEdtv = (EditText) findViewById(R.id.spsTXInValue);
                         byte[] value;
                         // Text is encoded with the platform default charset: "Hi" becomes 0x48
                         // 0x69, and under UTF-8 "é" becomes 0xC3 0xA9.
                         value = (spsTXInEdtv.getText().toString()).getBytes();
                         mService.writeRXCharacteristic(value); //Write at SPS RX

                         TextView spstxtv = (TextView) findViewById(R.id.spsTXValue);
                         // Echoes the sent text plus CRLF so each send is one line in the TX log,
                         // then scrolls to the bottom of the text view so the newest line is
                         // visible.
                         spstxtv.append(spsTXInEdtv.getText());
                         spstxtv.append("\r\n");
                         spstxtv.setMovementMethod(ScrollingMovementMethod.getInstance());
                         ScrollView mScrollView;
                         mScrollView  = (ScrollView)findViewById(R.id.spsTXScroll);
                         mScrollView.smoothScrollTo(0,spstxtv.getBottom());
                             }
		                 break;
		            case MotionEvent.ACTION_UP:
		                result = true;
		                v.setBackgroundResource(0);

		                break;
		            case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_OUTSIDE:
		                result = true;
		                v.setBackgroundResource(0);
		                break;
		                default:
		                        break;
		        }
					return result;}});

		 Button btnClear=(Button) findViewById(R.id.btn_sps_clear);
		 btnClear.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					
					switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                result = true;
		                 
		                  v.setBackgroundResource(R.drawable.sps_but_clear_pressed);
	                     // Clearing works in any state and wipes the input field and both logs on
	                     // press.
	                     EditText spsRXInEdtv = (EditText) findViewById(R.id.spsTXInValue);
		                 spsRXInEdtv.setText("");
		                 TextView spstxttv = (TextView) findViewById(R.id.spsTXValue);
		                 spstxttv.setText("");
		                 TextView spsrxttv = (TextView) findViewById(R.id.spsRXValue);
		                 spsrxttv.setText("");
		       
		                 break;
		            case MotionEvent.ACTION_UP:
		                result = true;
		                v.setBackgroundResource(0);

		                break;
		            case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_OUTSIDE:
		                result = true;
		                v.setBackgroundResource(0);
		                break;
		                default:
		                        break;
		        }
					return result;}});
		 
		 EditText spsTXInEdtv = (EditText) findViewById(R.id.spsTXInValue);
		 spsTXInEdtv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			 
			 // The keyboard action sends exactly as the send button does. When disconnected, the
			 // user gets a toast and the field is cleared; in the read states neither branch runs,
			 // so the text stays and nothing is sent.
			 if ( mState == STATE_READY || mState == SPS_PROFILE_CONNECTED) {
                 byte[] value;
                 value = (v.getText().toString()).getBytes();
                 mService.writeRXCharacteristic(value); //Write at SPS RX

                 TextView spstxtv = (TextView) findViewById(R.id.spsTXValue);
                 spstxtv.append(v.getText());
                 spstxtv.append("\r\n");
                 spstxtv.setMovementMethod(ScrollingMovementMethod.getInstance());
                 ScrollView mScrollView;
                 mScrollView  = (ScrollView)findViewById(R.id.spsTXScroll);
                 mScrollView.smoothScrollTo(0,spstxtv.getBottom());}
       
       else if ( mState ==SPS_PROFILE_DISCONNECTED) {
		    	   Toast.makeText(SpsActivity.this,"Connect the BLE SPS device first!", Toast.LENGTH_SHORT).show();
		    	   v.setText("");}
			 
			 // Returning false lets the framework's default handling of the editor action run as
			 // well.
			 return false;
			 }});
		}
	}

	 /**
	  * Handles the two results this screen asks for: a chosen device from the list and the answer
	  * to the Bluetooth-enable request.
	  */
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    	
		        switch (requestCode) {
		        case REQUEST_SELECT_DEVICE:
		        	
		        	if (resultCode == Activity.RESULT_OK && data != null) {
		        		// The list returns the device address as a string under EXTRA_DEVICE, and
		        		// the device object is rebuilt from it through the default adapter.
		        		String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
		        		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
		        		Log.d(TAG, "... onActivityResultdevice.address=="+mDevice+"mserviceValue" +mService);

		                // The connection result arrives later as a GATT_CONNECTED broadcast.
		                // setUiState runs with the current mState, normally disconnected, which
		                // re-enables the scan button and restores its scan image.
		                mService.connect(deviceAddress);
	                    setUiState();
		        		}
		        	
		            break;
		        case REQUEST_ENABLE_BT:
		        
		            // Turning Bluetooth on only shows a toast, and the user must tap scan again. A
		            // refusal finishes the screen, since nothing here works without the adapter.
		            if (resultCode == Activity.RESULT_OK) {
		                Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
		                
		            } else {
		                // User did not enable Bluetooth or an error occurred
		                Log.d(TAG, "BT not enabled");
		                Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
		                finish();
		            }
		            break;

		        // Unknown request codes are only logged.
		        default:
		            Log.e(TAG, "wrong requst Code");
		            break;
		        }
	 }
	 
	/**
	 * Binds the service and registers the receiver together; onDestroy undoes both.
	 */
	private void init() {
	    	 Log.d(TAG, "init() mService= " + mService);

	        Intent bindIntent = new Intent(this, SPSService.class);
	        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	  
	        // Registered with LocalBroadcastManager, so only broadcasts sent in-process through
	        // that manager reach the receiver, and they are delivered on the main thread.
	        LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateListener, makeGattUpdateIntentFilter());
	    }
	 
	/**
	 * These action strings must match the ones the service sends. A new broadcast needs both an
	 * entry here and a branch in onReceive, because actions missing from this filter never reach
	 * the receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.enzy.spservice.GATT_CONNECTED");
	        intentFilter.addAction("com.enzy.spservice.GATT_DISCONNECTED");
	        intentFilter.addAction("com.enzy.spservice.GATT_SERVICES_DISCOVERED");
	        intentFilter.addAction("com.enzy.spservice.DATA_AVAILABLE");
	        intentFilter.addAction("com.enzy.spservice.DEVICE_DOES_NOT_SUPPORTED");
	        intentFilter.addAction("com.enzy.spservice.SRV_RDY");
	        intentFilter.addAction("com.enzy.spservice.GET_manfname");
	        intentFilter.addAction("com.enzy.spservice.GET_modelno");
	        intentFilter.addAction("com.enzy.spservice.GET_serialno");
	        intentFilter.addAction("com.enzy.spservice.GET_hwrev");
	        intentFilter.addAction("com.enzy.spservice.GET_fwrev");
	        intentFilter.addAction("com.enzy.spservice.GET_swrev");
	        intentFilter.addAction("com.enzy.spservice.GET_systemid");
	        intentFilter.addAction("com.enzy.spservice.GET_icdl");
	        intentFilter.addAction("com.enzy.spservice.GET_pnpid");
	        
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
	    	
	        // Unregistering sits in a try so that a failure there does not stop the service
	        // cleanup below.
	        try {
	        	LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateListener);
	        } catch (Exception e) {
	            Log.e(TAG, e.toString());
	        } 
	        // the service is only bound when a Bluetooth adapter was found
	        if (mBtAdapter != null) {
	        unbindService(mServiceConnection);
	        }
	        // Asks the service to stop itself after unbinding, then drops the reference so late
	        // callbacks find null.
	        if (mService != null) {
	        mService.stopSelf();
	        }
	        mService= null;
	       
	        super.onDestroy();
	        // Detaches drawable callbacks and child views from the root layout after the activity
	        // is torn down; System.gc only requests a collection.
	        unbindDrawables(findViewById(R.id.linearLayoutSpsDataMain));
	        System.gc();
	       
	    }


		 /**
		  * Walks the view tree depth first. For a layout holding two buttons, each button's
		  * background callback is cleared, then the layout's children are removed. AdapterView is
		  * skipped because its removeAllViews throws UnsupportedOperationException.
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
	/**
	 * Runs after returning from the device list, help, info or enable dialog. setUiState
	 * re-applies the button states for the current mState, and if mState is a read state this call
	 * starts that state's read again.
	 */
	@Override
		    public void onResume() {
		        super.onResume();
		        Log.d(TAG, "onResume");
		        // Asks to enable Bluetooth on every resume while it is off; the answer arrives
		        // under REQUEST_ENABLE_BT.
		        if (!mBtAdapter.isEnabled()) {
		                Log.i(TAG, "onResume - BT not enabled yet");
		                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		            }
		         setUiState();
		    }
		 
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);  
		}

		private void setUiStateForBTOff() {
		}

		/**
		 * Applies mState to the buttons and, for the STATE_INI_ values, starts the matching read
		 * on mService with mDevice. When a read call returns false, mState moves on at once and
		 * the method calls itself. For example, in serialno a false from read_uuid_read_25 sets
		 * hwrev, and the recursive call then tries read_uuid_read_27.
		 */
		private void setUiState() {
	        Log.d(TAG, "... setUiState.mState " + mState);
	    switch (mState) {
		case SPS_PROFILE_CONNECTED:
		    // Needs a non-null mDevice for the log. The scan button shows the disconnect image but
		    // stays disabled, and info stays off, until SRV_RDY brings the ready state.
		    Log.i(TAG, "setUiState STATE_CONNECTED::device name"  +mDevice.getName());
            btn_sps_scan.setBackgroundResource(R.drawable.but_disconnect);
            btn_sps_scan.setEnabled(false);
            btn_sps_inf.setEnabled(false);
            showMessage("connecting ...");
		  break;
		case SPS_PROFILE_DISCONNECTED:
		    Log.i(TAG, "setUiState disconnected");
            btn_sps_scan.setBackgroundResource(R.drawable.but_scan);
		    btn_sps_scan.setEnabled(true);
		    btn_sps_inf.setEnabled(false);

		    // size both data views to 18 lines
		    TextView RxDatatv = (TextView) findViewById(R.id.spsRXValue);
		    // With a line height of 40 px, each pane becomes 720 px tall. Width is reset to the RX
		    // pane's measured width, so the TX pane matches it.
		    int sln = RxDatatv.getLineHeight();
		    RxDatatv.setHeight(sln*18);
		    RxDatatv.setWidth(RxDatatv.getWidth());
            TextView TxDatatv = (TextView) findViewById(R.id.spsTXValue);
            TxDatatv.setHeight(sln*18);
            TxDatatv.setWidth(RxDatatv.getWidth());
           
		  break; 
		// Both buttons are enabled in this state; the scan button now acts as disconnect, and send
		// and the keyboard action start transmitting.
		case STATE_READY:
		    Log.i(TAG, "setUiState STATE_READY");
		    btn_sps_scan.setEnabled(true);
		    btn_sps_inf.setEnabled(true);
		  break;  
		// A manufacturer read that cannot start jumps to serialno, the same state the GET_manfname
		// reply leads to.
		case STATE_INI_manfname:
		    Log.i(TAG, "setUiState STATE_INI_manfname");
		    if (mService.read_uuid_read_29(mDevice) != true) {
		    mState = STATE_INI_serialno ;
		    setUiState();
		}		  break;
		case STATE_INI_modelno:
		    Log.i(TAG, "setUiState STATE_INI_modelno");
		    if (mService.read_uuid_read_24(mDevice) != true) {
		    mState = STATE_INI_serialno ;
		    setUiState();
		}		  break;
		case STATE_INI_serialno:
		    Log.i(TAG, "setUiState STATE_INI_serialno");
		    if (mService.read_uuid_read_25(mDevice) != true) {
		    mState = STATE_INI_hwrev ;
		    setUiState();
		}		  break;
		case STATE_INI_hwrev:
		    Log.i(TAG, "setUiState STATE_INI_hwrev");
		    if (mService.read_uuid_read_27(mDevice) != true) {
		    mState = STATE_INI_fwrev ;
		    setUiState();
		}		  break;
		case STATE_INI_fwrev:
		    Log.i(TAG, "setUiState STATE_INI_fwrev");
		    if (mService.read_uuid_read_26(mDevice) != true) {
		    mState = STATE_INI_swrev ;
		    setUiState();
		}		  break;
		case STATE_INI_swrev:
		    Log.i(TAG, "setUiState STATE_INI_swrev");
		    // A software-revision read that cannot start goes straight to the final pnpid step.
		    if (mService.read_uuid_read_28(mDevice) != true) {
		    mState = STATE_INI_pnpid;
		    setUiState();
			}
		  break;
		case STATE_INI_systemid:
		    Log.i(TAG, "setUiState STATE_INI_systemid");
		    if (mService.read_uuid_read_23(mDevice) != true) {
		    mState = STATE_INI_icdl ;
		    setUiState();
		}
		  break;
		case STATE_INI_icdl:
		    Log.i(TAG, "setUiState STATE_INI_icdl");
		    if (mService.read_uuid_read_2A(mDevice) != true) {
		    mState = STATE_INI_pnpid ;
		    setUiState();
		}
		  break;
		// Final step of the chain. If the read does not start, notifications are enabled here;
		// otherwise the GET_pnpid reply enables them.
		case STATE_INI_pnpid:
		    Log.i(TAG, "setUiState STATE_INI_pnpid");
		    if (mService.read_uuid_read_50(mDevice) != true) {
	    	mService.enableSPSNotification();
	    	}
		  break;
		  default:
	    // Any value outside the listed states is only logged.
	    Log.e(TAG, "wrong mState");}
		}

	@Override
	public void onBackPressed() {
		
		if (mDevice != null) {mService.disconnect();}
		Intent intent=new Intent(SpsActivity.currentActobj, BleToolboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		currentActobj.startActivity(intent);
		super.onBackPressed();
		}

	private void showMessage(String msg) {
		 	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}

	/**
	 * The binder is cast to SPSService.LocalBinder to reach the service object directly within the
	 * same process. If initialize fails, the screen closes.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName classname, IBinder rawBinder) {
    	
        mService = ((SPSService.LocalBinder) rawBinder).getService();
        Log.d(TAG, "onServiceConnected mService= " + mService);
        if (!mService.initialize()) {
            Log.e(TAG, "Unable to initialize Bluetooth");
            finish();
        }
    }
    // Called when the bound service is lost; handlers that use mService afterwards find null.
    public void onServiceDisconnected(ComponentName classname) {
   
    	mService = null;
    	}
	};
	  /**
	   * Each action is tested by its own if rather than else-if, so one intent is checked against
	   * every branch. Most branches change mState and call setUiState inside runOnUiThread.
	   */
	  private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
	        public void onReceive(Context context, Intent intent) {

	            String action = intent.getAction();
                
	            // When the bond to the current device is removed, mDevice is cleared and the UI is
	            // refreshed.
	            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
	            
	                final BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                final int devState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
	                Log.d(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
	                setUiState();	
	                if (dev.equals(mDevice) == true ) {
	                    if (devState == BluetoothDevice.BOND_NONE) {
	                    	
	                    	runOnUiThread(new Runnable() {
	                            public void run() {
	                                mDevice = null;
	                                setUiState();
	                                }
	                            });
	                        }
	                    }
	              }
	            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
	            	final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	                Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED"+"state is"+state);
	            	
	            	runOnUiThread(new Runnable() {
                       public void run() {
	            	if (state == STATE_READY ) {
	                    mDevice  = null ;
		                mState = SPS_PROFILE_DISCONNECTED ;
						setUiStateForBTOff();}
                   }
           });}
	                 	
	            // Connected: setUiState swaps the scan button to the disconnect image, disables it
	            // and shows the connecting toast.
	            if (action.equals("com.enzy.spservice.GATT_CONNECTED")){
	            	
	            	runOnUiThread(new Runnable() {
	                    public void run() {
	                        Log.d(TAG, "SPS_CONNECT_MSG");
	                        mState = SPS_PROFILE_CONNECTED ;
	                        setUiState();
	                    }
	                });
	            }
	            
	            // Disconnected: setUiState restores the scan button and re-sizes both data panes.
	            if (action.equals("com.enzy.spservice.GATT_DISCONNECTED")){
	            	runOnUiThread(new Runnable() {
	                    public void run() {
	                        	Log.d(TAG, "SPS_DISCONNECT_MSG");
	                        	mState = SPS_PROFILE_DISCONNECTED ;
	                        	setUiState();
	                        	}});
	            }
	            
	            // Starts the read chain at the manufacturer read. This branch calls setUiState
	            // directly, which is fine because LocalBroadcastManager already delivers on the
	            // main thread.
	            if (action.equals("com.enzy.spservice.GATT_SERVICES_DISCOVERED")) {
	            		mState = STATE_INI_manfname ;
                        setUiState();
	            }

	            
	            // The manufacturer name arrives as raw bytes and is decoded as UTF-8, so 0x41 0x42
	            // gives "AB"; the other replies arrive as strings. mState moves to serialno and
	            // the next read starts before the value is stored.
	            if (action.equals("com.enzy.spservice.GET_manfname")) {
	            	final byte [] manfname = intent.getByteArrayExtra("com.enzy.ble.manfname");
	            	runOnUiThread(new Runnable() {
	                    public void run() {
	                        Log.d(TAG, "GET_manfname");
	                        mState = STATE_INI_serialno ;
	                        setUiState();
	                        try {
	                        	if (manfname != null){
	                        	// The charset-name String constructor declares
	                        	// UnsupportedEncodingException, hence the try.
	                        	manfname_str = new String(manfname, "UTF-8");
	                        			Log.i(TAG, "manfname ="+ manfname_str);
	                        			}} catch (Exception e) {
	                        	Log.e(TAG, e.toString());
	                        }   }});
	                        	
	            	
	            }
	            
	            // A model reply also moves the chain to serialno. The null check below guards only
	            // the log line.
	            if (action.equals("com.enzy.spservice.GET_modelno")) {
	            	modelno_str = intent.getStringExtra("com.enzy.ble.modelstring");
	            			
                            runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                                Log.d(TAG, "GET_modelno");
	                                mState = STATE_INI_serialno ;
	                                setUiState();

	                                try {
	                                    
	                                		if (modelno_str != null){
	                                    	Log.i(TAG, "modelno ="+ modelno_str);
	                                    }} catch (Exception e) {
	                                    Log.e(TAG, e.toString());
	                                }}});
	                                        	}
	            
	            // Serial number reply: the chain goes on to the hardware revision, then fwrev and
	            // swrev in the branches below, each set before its read starts.
	            if (action.equals("com.enzy.spservice.GET_serialno")) {
	            	serialno_str = intent.getStringExtra("com.enzy.ble.serialstring");
	            			
                            runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                                Log.d(TAG, "GET_serialno");
	                                mState = STATE_INI_hwrev ;
	                                setUiState();

	                                try {
	                                    
	                                		if (serialno_str != null){
	                                    	Log.i(TAG, "serialno ="+ serialno_str);
	                                    }} catch (Exception e) {
	                                    Log.e(TAG, e.toString());
	                                }}});
	                                        	}
	            
	            if (action.equals("com.enzy.spservice.GET_hwrev")) {
	            	hwrev_str = intent.getStringExtra("com.enzy.ble.hwrevstring");
	            			
                            runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                                Log.d(TAG, "GET_hwrev");
	                                mState = STATE_INI_fwrev ;
	                                setUiState();

	                                try {
	                                    
	                                		if (hwrev_str != null){
	                                    	Log.i(TAG, "hwrev ="+ hwrev_str);
	                                    }} catch (Exception e) {
	                                    Log.e(TAG, e.toString());
	                                }}});
	                                        	}
	            
	            
	            if (action.equals("com.enzy.spservice.GET_fwrev")) {
	            	fwrev_str = intent.getStringExtra("com.enzy.ble.fwrevstring");
	            			
                            runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                                Log.d(TAG, "GET_fwrev");
	                                mState = STATE_INI_swrev ;
	                                setUiState();

	                                try {
	                                    
	                                		if (fwrev_str != null){
	                                    	Log.i(TAG, "fwrev ="+ fwrev_str);
	                                    }} catch (Exception e) {
	                                    Log.e(TAG, e.toString());
	                                }}});
	                                        	}
	            
	            // Software revision reply jumps to the final pnpid read.
	            if (action.equals("com.enzy.spservice.GET_swrev")) {
	            	swrev_str = intent.getStringExtra("com.enzy.ble.swrevstring");
	            			
                            runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                                Log.d(TAG, "GET_swrev");
	                                mState = STATE_INI_pnpid ;
	                                setUiState();

	                                try {
	                                    
	                                		if (swrev_str != null){
	                                    	Log.i(TAG, "swrev ="+ swrev_str);
	                                    }} catch (Exception e) {
	                                    Log.e(TAG, e.toString());
	                                }}});
	                                        	}
	            
	            
	            // System ID reply leads to icdl, and the icdl reply below leads to pnpid.
	            if (action.equals("com.enzy.spservice.GET_systemid")) {
	            	systemid_str = intent.getStringExtra("com.enzy.ble.systemidstring");
	            			
                            runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                                Log.d(TAG, "GET_systemid");
	                                mState = STATE_INI_icdl ;
	                                setUiState();

	                                try {
	                                    
	                                		if (systemid_str != null){
	                                    	Log.i(TAG, "systemid ="+ systemid_str);
	                                    }} catch (Exception e) {
	                                    Log.e(TAG, e.toString());
	                                }}});
	                                        	}
	            
	            if (action.equals("com.enzy.spservice.GET_icdl")) {
	            	final byte [] icdl = intent.getByteArrayExtra("com.enzy.ble.icdl");
	            	runOnUiThread(new Runnable() {
	                    public void run() {
	                        Log.d(TAG, "GET_icdl");
	                        mState = STATE_INI_pnpid ;
	                        setUiState();
	                        try {
	                        	if (icdl != null){
	                        	
	                        			Log.i(TAG, "icdl ="+ icdl);
	                        			}} catch (Exception e) {
	                        	Log.e(TAG, e.toString());
	                        }   }});
	                        	
	            	
	            }
	            
	            
	            // The last reply does not change mState; it enables SPS notifications. mState
	            // stays at pnpid, so scan and send do nothing until SRV_RDY sets the ready state.
	            if (action.equals("com.enzy.spservice.GET_pnpid")) {
	            	pnpid_str = intent.getStringExtra("com.enzy.ble.pnpidstring");
	            			
                            runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                                Log.d(TAG, "GET_pnpid");

	                                try {
	                                    
	                                		if (pnpid_str != null){
	                                    	Log.i(TAG, "pnpid ="+ pnpid_str);
	                                    }} catch (Exception e) {
	                                    Log.e(TAG, e.toString());
	                                }
	                                mService.enableSPSNotification();
	                                }});
	                                        	}

		        // Only this broadcast sets STATE_READY, which enables the info button and lets
		        // send, the keyboard action and disconnect work.
		        if(action.equals("com.enzy.spservice.SRV_RDY")){
		            	
		            	runOnUiThread(new Runnable() {
		                    public void run() {
		                        	Log.d(TAG, "SPS_RDY");
		                        	mState = STATE_READY ;
		                        	setUiState();
		                        	}});
		        }
		        
	            // A missing or empty array is ignored; otherwise every byte is appended to the RX
	            // log in order.
	            if (action.equals("com.enzy.spservice.DATA_AVAILABLE")) {
	                
	                 final byte[] spsval = intent.getByteArrayExtra("com.enzy.spservice.EX_DATA");
	                runOnUiThread(new Runnable() {
	                    public void run() {
	    				    
	    				    try {
	    				    	if(spsval != null && spsval.length > 0){
        				    		TextView hrmtv = (TextView) findViewById(R.id.spsRXValue);
        				    		for (int i = 0; i < spsval.length; i++) {
        				    			// Each byte becomes one character, so 0x41 appends "A".
        				    			// Bytes from 0x80 up are taken unsigned, so 0xE9 appends
        				    			// U+00E9. Multi-byte UTF-8 sequences are not decoded.
        				    			hrmtv.append( String.format("%c",spsval[i] & 0xFF));
        				    			Log.i(TAG, String.format("%c",spsval[i] & 0xFF));
        				    			}
        		
        		        			// Keeps the RX pane scrollable and scrolls it to the end of
        		        			// the text so the latest bytes stay visible.
        		        			hrmtv.setMovementMethod(ScrollingMovementMethod.getInstance());
        				    		ScrollView mScrollView;
        							mScrollView  = (ScrollView)findViewById(R.id.spsRXScroll);
        							mScrollView.smoothScrollTo(0,hrmtv.getBottom());
    				    		}
	    				    }
	    				    	catch (Exception e) {
	    				        Log.e(TAG, e.toString());
	    				    	}}});
	            }

	            // Disconnects from a device without the SPS service; the UI is reset in the
	            // GATT_DISCONNECTED branch.
	            if (action.equals("com.enzy.spservice.DEVICE_DOES_NOT_SUPPORTED")) {
	            	showMessage("Device doesn't support SPS. Disconnecting");
		            mService.disconnect();
	            }
	        }
	    };

}
