/*
 * Runs a Bluetooth LE measurement screen. It binds GLPService, opens a device picker, connects,
 * and then walks the connected device through a fixed chain of reads before it enables the info
 * button and shows incoming readings. Control passes among three parts. Touch listeners start
 * scans, disconnects and sub-screens. The service reports progress through local broadcasts, which
 * deviceStateListener handles. setUiState, keyed on the shared mState int, issues the next service
 * call for each setup step. Each GET_ broadcast moves mState to the next step and calls setUiState
 * again, so only one read is outstanding at a time. The device strings live in static fields and
 * are handed to GlmInfActivity.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("unused")
public class GlmActivity extends Activity {
	public static final String TAG = "GLM";

	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_INFO=3;
	private static final int REQUEST_HELP=4;
	
	/**
	 * Set in onCreate and used as the Context for intents built inside the anonymous listeners.
	 * Being static, it points at the most recently created instance.
	 */
	public static GlmActivity currentActobj;
	
	Button btn_glm_bckmain,btn_glm_home,btn_glm_scan, btn_glm_inf,btn_glm_help;


	/**
	 * Holds both the profile connection states and the setup-chain steps in one int. The scan
	 * button and setUiState branch on its value.
	 */
	public int mState = GLP_PROFILE_DISCONNECTED;
	/**
	 * Filled from the GET_featureval broadcast and passed to the info screen as an int. Stays 0
	 * until that broadcast arrives.
	 */
	public int mFeature = 0x00;
	private static final int GLP_PROFILE_CONNECTED = 20;
	private static final int GLP_PROFILE_DISCONNECTED = 21;

	/**
	 * These step values must stay distinct from the profile states above, because the scan-button
	 * tests and the switch in setUiState compare them directly.
	 */
	private static final int STATE_READY = 22;
	private static final int STATE_INI_featureval = 23;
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
	 * Each starts as a single space, so the info bundle has a value before any read. Broadcasts
	 * overwrite them, with null if the extra is absent. Being static, the values outlive this
	 * activity instance.
	 */
	public static String manfname_str=" ",modelno_str=" ",serialno_str=" ", hwrev_str=" ",fwrev_str=" ",swrev_str=" "
			, systemid_str=" "	,pnpid_str=" ";

	/**
	 * Null until onServiceConnected runs. bindService in init is asynchronous, so it is still null
	 * when onCreate returns.
	 */
	private GLPService mService = null;
	/**
	 * Set from the picked address in onActivityResult. A non-null value makes back press
	 * disconnect and lets the info screen show the device name.
	 */
	private BluetoothDevice mDevice = null;
	private BluetoothAdapter mBtAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glm);
		
		currentActobj=this;

		// Without BLE support the activity is told to finish, but execution continues into the
		// adapter lookup below.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}


		final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		mBtAdapter = bluetoothManager.getAdapter();
		
		// Returning here skips init, so no service is bound and no receiver is registered.
		// onDestroy depends on this when it tests mBtAdapter.
		if (mBtAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}    		
		
		init();
		
        // Seeds the time field with the current local time, for example "yyyy/MM/dd-HH:mm:ss"
        // filled in with US digits. A DATA_AVAILABLE timestamp later replaces it.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss",Locale.US);
        final String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));
        TextView htmtimetv = (TextView) this.findViewById(R.id.GlmTimeValue);
        htmtimetv.setText(currentDateandTime);

        
		btn_glm_scan= (Button) this.findViewById(R.id.btn_glm_scan);
		btn_glm_bckmain= (Button) this.findViewById(R.id.btn_glm_bckmain);
		btn_glm_home= (Button) this.findViewById(R.id.btn_glm_home);
		btn_glm_inf= (Button) this.findViewById(R.id.btn_glm_inf);
		btn_glm_help= (Button) this.findViewById(R.id.btn_glm_help);

		// A disabled view does not pass touches to its OnTouchListener. The info screen therefore
		// stays unreachable until setUiState reaches STATE_READY.
		btn_glm_inf.setEnabled(false);

		
		Button btns = (Button) findViewById(R.id.btn_glm_scan);
		// Acts on ACTION_UP instead of a click listener. The action fires whenever the finger
		// lifts, even off the button.
		btns.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean buttonhit=true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					 // DOWN
					if(mState == GLP_PROFILE_CONNECTED | mState == STATE_READY) {
		    			v.setBackgroundResource(R.drawable.but_disconnect_pressed);
					}
					else {
		    			v.setBackgroundResource(R.drawable.but_scan_pressed);
					}
		    		break;
				case MotionEvent.ACTION_UP:
					 // UP
		    		if (!mBtAdapter.isEnabled()) {
		    			Log.i(TAG, "onClick - BT not enabled yet");
		    			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		    			v.setBackgroundResource(R.drawable.but_scan);
		    		}
		    		else {
		    			// Disconnecting only asks the service to drop the link. mState stays as it
		    			// is until the GATT_DISCONNECTED broadcast resets it.
		    			if (mState == GLP_PROFILE_CONNECTED | mState == STATE_READY) {
		    				v.setBackgroundResource(R.drawable.but_scan);
		    				mService.disconnect();
		    				btn_glm_inf.setEnabled(false);
		    			}
		    			else if(mState == GLP_PROFILE_DISCONNECTED) {
		        			Intent newIntent = new Intent(GlmActivity.currentActobj, DeviceListActivity.class);
		        			Bundle mBundle = new Bundle();
		        			// The picker receives the profile's service UUID as a one-element
		        			// string array.
		        			String[] SCANUUID = new String[1];
		        			SCANUUID[0] = GLPService.GLP_SERVICE.toString();

		        			mBundle.putStringArray("com.ble.spservice.SRV_UUID", SCANUUID );
		        			newIntent.putExtras(mBundle);
		        			startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
		    				v.setBackgroundResource(R.drawable.but_scan_pressed);
		    				// Disabling the button stops a second picker from opening. setUiState
		    				// re-enables it in the disconnected and ready states.
		    				btn_glm_scan.setEnabled(false);
		    			}
		    		}
		    		break;
		        case MotionEvent.ACTION_CANCEL:
					 // CANCL
		        	v.setBackgroundResource(R.drawable.but_scan);
					break;
		        case MotionEvent.ACTION_OUTSIDE:
					 // OUTSIDE
		        	v.setBackgroundResource(R.drawable.but_scan);
					break;
				default:
					// Other actions, such as ACTION_MOVE, return false and are left unhandled. The
					// four cases above consume their events.
					buttonhit=false;
				}
		        return buttonhit;	
				}
			});

		
		btns = (Button) findViewById(R.id.btn_glm_bckmain);
		btns.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean buttonhit=true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					 // DOWN
					v.setBackgroundResource(R.drawable.icon_home_g2x);
		    		break;
				case MotionEvent.ACTION_UP:
					 // UP
					v.setBackgroundResource(0);
					// Goes through onBackPressed, so this button also disconnects and reorders the
					// main screen.
					onBackPressed();
		    		break;
		        case MotionEvent.ACTION_CANCEL:
					 // CANCL
					v.setBackgroundResource(0);
					break;
		        case MotionEvent.ACTION_OUTSIDE:
					 // OUTSIDE
					v.setBackgroundResource(0);
					break;
				default:
					buttonhit=false;
				}
		        return buttonhit;	
			}
		});

		btns = (Button) findViewById(R.id.btn_glm_home);
		btns.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean buttonhit=true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					 // DOWN
					v.setBackgroundResource(R.drawable.icon_glm_g2x);
		    		break;
				case MotionEvent.ACTION_UP:
					 // UP
					v.setBackgroundResource(0);
		    		break;
		        case MotionEvent.ACTION_CANCEL:
					 // CANCL
					v.setBackgroundResource(0);
					break;
		        case MotionEvent.ACTION_OUTSIDE:
					 // OUTSIDE
					v.setBackgroundResource(0);
					break;
				default:
					buttonhit=false;
				}
		        return buttonhit;	
			}
		});


		btns = (Button) findViewById(R.id.btn_glm_inf);
        btns.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
				boolean buttonhit=true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					 // DOWN
					v.setBackgroundResource(R.drawable.icon_info_g2x);
					break;
				case MotionEvent.ACTION_UP:
					 // UP
					v.setBackgroundResource(0);
					{
						// The model entry uses the device's advertised name, not modelno_str. A
						// single space stands in when no device has been picked.
						Intent intent = new Intent(GlmActivity.currentActobj, GlmInfActivity.class);
						Bundle bundle = new Bundle();
						if(mDevice != null) {
							bundle.putString("com.enzy.ble.modelstring", mDevice.getName());
						}
						else {
							bundle.putString("com.enzy.ble.modelstring", " ");
						}
						
						bundle.putString("com.enzy.ble.manfname", manfname_str);
						bundle.putString("com.enzy.ble.serialstring", serialno_str);
						bundle.putString("com.enzy.ble.hwrevstring", hwrev_str);
						bundle.putString("com.enzy.ble.fwrevstring", fwrev_str);
						bundle.putString("com.enzy.ble.swrevstring", swrev_str);
						bundle.putString("com.enzy.ble.pnpidstring", pnpid_str);
						// The raw feature bits go along so the info screen can interpret them.
						bundle.putInt("com.enzy.glpservice.featureval", mFeature);
						intent.putExtras(bundle);
						GlmActivity.currentActobj.startActivity(intent);
					}
		    		break;
				case MotionEvent.ACTION_CANCEL:
					 // CANCL
					v.setBackgroundResource(0);
					break;
				case MotionEvent.ACTION_OUTSIDE:
					 // OUTSIDE
					v.setBackgroundResource(0);
					break;
				default:
					buttonhit=false;
				}
				return buttonhit;	
            }
        });
        
        btns = (Button) findViewById(R.id.btn_glm_help);
        btns.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
				boolean buttonhit=true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					 // DOWN
					v.setBackgroundResource(R.drawable.icon_help_g2x);
					break;
				case MotionEvent.ACTION_UP:
					 // UP
					v.setBackgroundResource(0);
					{
						Intent intent = new Intent(GlmActivity.currentActobj, GlmHelpActivity.class);
						// CLEAR_TOP reuses an existing help activity in the task instead of
						// stacking another one.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						GlmActivity.currentActobj.startActivity(intent);
					}
		    		break;
				case MotionEvent.ACTION_CANCEL:
					 // CANCL
					v.setBackgroundResource(0);
					break;
				case MotionEvent.ACTION_OUTSIDE:
					 // OUTSIDE
					v.setBackgroundResource(0);
					break;
				default:
					buttonhit=false;
				}
				return buttonhit;	
            }
        });

	}

	/**
	 * Shows the image for the sample-type code, which the caller takes from the low nibble of the
	 * type byte. Codes 0, 10 and any value outside 0–10 (negatives included) all show the
	 * control-solution image.
	 */
	private void setGlucoseType(byte glmtype) {
            
             Log.d(TAG, "setGlucoseType" + glmtype);
         	
         	ImageView img = (ImageView) this.findViewById(R.id.GlmType);
             switch (glmtype){
             case 0:
            	 img.setImageResource(R.drawable.glucose_type_control_solution);
                 break;
             case 1:
            	 img.setImageResource(R.drawable.glucose_type_cap_whole);
                 break;
             case 2:
            	 img.setImageResource(R.drawable.glucose_type_cap_plasma);
                 break;
             case 3:
            	 img.setImageResource(R.drawable.glucose_type_venous_whole);
                 break;
             case 4:
            	 img.setImageResource(R.drawable.glucose_type_venous_plasma);
                 break;
             case 5:
            	 img.setImageResource(R.drawable.glucose_type_arterial_whole);
                 break;
             case 6:
            	 img.setImageResource(R.drawable.glucose_type_arterial_plasma);
                 break;
             case 7:
            	 img.setImageResource(R.drawable.glucose_type_undet_whole);
                 break;
             case 8:
            	 img.setImageResource(R.drawable.glucose_type_undet_plasma);
                 break;
             case 9:
            	 img.setImageResource(R.drawable.glucose_type_isf);
                 break;
             case 10:
            	 img.setImageResource(R.drawable.glucose_type_control_solution);
                 break;
             default:
            	 img.setImageResource(R.drawable.glucose_type_control_solution);
            	 break;
             }             	                 	
         }

    /**
     * Shows the image for the location code, which the caller takes from the high nibble of the
     * type byte. Codes 0, 0x0F and any unlisted value show the not-available image. Codes 2 and 4
     * share one image.
     */
    private void setGlucoseLoc(byte glmloc) {
             
         Log.d(TAG, "setGlucoseLoc" + glmloc);
     	
     	ImageView img = (ImageView) this.findViewById(R.id.GlmLoc);
         switch (glmloc){
         case 0x0F:
        	 img.setImageResource(R.drawable.glucose_location_value_not_available);
             break;
         case 1:
        	 img.setImageResource(R.drawable.glucose_location_finger);
             break;
         case 2:
        	 img.setImageResource(R.drawable.glucose_location_control_solution);
             break;
         case 3:
        	 img.setImageResource(R.drawable.glucose_location_earlobe);
             break;
         case 4:
        	 img.setImageResource(R.drawable.glucose_location_control_solution);
             break;
         case 0:                 	 
        	 img.setImageResource(R.drawable.glucose_location_value_not_available);
             break;
         default:
        	 img.setImageResource(R.drawable.glucose_location_value_not_available);
        	 break;
         }             	                 	
     }
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SELECT_DEVICE:
			if(resultCode == Activity.RESULT_OK && data != null){
				// The picker returns the address as a string under EXTRA_DEVICE, and a
				// BluetoothDevice is rebuilt from it.
				String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				Log.d(TAG, "... onActivityResultdevice.address==" + mDevice+"mserviceValue"+mService);
				// connect only starts the link. mState becomes GLP_PROFILE_CONNECTED later, from
				// the GATT_CONNECTED broadcast.
				mService.connect(deviceAddress);
				// Runs with the mState current at this moment, usually disconnected, which
				// re-enables the scan button.
				setUiState();
			}
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();

			} else {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
				// The screen cannot work with the radio off, so a refusal closes it.
				finish();
			}
			break;
		case REQUEST_INFO:
			Log.i(TAG, "REQUEST_INFO");
			finishActivity (REQUEST_INFO);
			break;
		case REQUEST_HELP:
			Log.i(TAG, "REQUEST_HELP");
			finishActivity (REQUEST_HELP);
			break;
		default:
			Log.e(TAG, "wrong requst Code");
			break;
		}
	}

	private void init(){
		Log.d(TAG, "init() mService= " + mService);
		Intent bindIntent = new Intent(this, GLPService.class);
		// BIND_AUTO_CREATE creates the service if needed. The result arrives later in
		// mServiceConnection.
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);       
		
		// The receiver gets only the actions listed in makeGattUpdateIntentFilter. A service
		// action missing from that list is never seen here.
		LocalBroadcastManager.getInstance(this).registerReceiver (deviceStateListener, makeGattUpdateIntentFilter());
	}

	/*
	 *  Local	Receiver
	 */ 
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Each action here has a matching branch in deviceStateListener. Add entries on both sides
		// when a step is added.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.enzy.glpservice.GATT_CONNECTED");
		intentFilter.addAction("com.enzy.glpservice.GATT_DISCONNECTED");
		intentFilter.addAction("com.enzy.glpservice.GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.enzy.glpservice.DATA_AVAILABLE");
		intentFilter.addAction("com.enzy.glpservice.DEVICE_DOES_NOT_SUPPORTED");
		intentFilter.addAction("com.enzy.glpservice.SRV_RDY");
		intentFilter.addAction("com.enzy.glpservice.IND_RDY");
		intentFilter.addAction("com.enzy.glpservice.GET_featureval");
		intentFilter.addAction("com.enzy.glpservice.GET_manfname");
		intentFilter.addAction("com.enzy.glpservice.GET_modelno");
		intentFilter.addAction("com.enzy.glpservice.GET_serialno");
		intentFilter.addAction("com.enzy.glpservice.GET_hwrev");
		intentFilter.addAction("com.enzy.glpservice.GET_fwrev");
		intentFilter.addAction("com.enzy.glpservice.GET_swrev");
		intentFilter.addAction("com.enzy.glpservice.GET_systemid");
		intentFilter.addAction("com.enzy.glpservice.GET_icdl");
		intentFilter.addAction("com.enzy.glpservice.GET_pnpid");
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
			// Unregistering is wrapped because it throws if onCreate returned before init
			// registered the receiver.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateListener);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} 
        // the service is only bound when a Bluetooth adapter was found
        if (mBtAdapter != null) {
        unbindService(mServiceConnection);
        }
        if (mService != null) {
        // Stops the service instance after unbinding, then drops the reference so late callbacks
        // see null.
        mService.stopSelf();
        }
        mService= null;
       super.onDestroy();
       
       // Runs after super.onDestroy, once the views are no longer shown. It detaches drawables and
       // empties the layout tree under the root layout.
       unbindDrawables(findViewById(R.id.linearLayoutGlmDataMain));
       // Only a request. The VM may ignore it.
       System.gc();
	}
	
	/**
	 * Recurses depth-first. Each background drawable loses its callback so it stops referring to
	 * its view, and children are handled before their parent is emptied.
	 */
	private void unbindDrawables(View view) {
	     if (view.getBackground() != null) {
	         view.getBackground().setCallback(null);
	     }
	     // AdapterView is skipped entirely because its removeAllViews throws
	     // UnsupportedOperationException.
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

	
	/*******************************************************************
	 * @iface    GlmActivity
	 * @usage    Application state
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Asks again on every resume while Bluetooth is off. A refusal then finishes the activity
		// through onActivityResult.
		if (!mBtAdapter.isEnabled()) {
			Log.i(TAG, "onResume - BT not enabled yet");
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}    
		// Re-applies the buttons and images for the current mState after returning to the screen.
		setUiState();       
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}
		
	/**
	 * Maps mState to button states and, for setup steps, issues the next read. When a read call
	 * returns false, mState advances and the method recurses right away. When it returns true, the
	 * matching GET_ broadcast advances the chain. Order: featureval, manfname, serialno, hwrev,
	 * fwrev, swrev, pnpid, then the indication request.
	 */
	private void setUiState() {
		Log.d(TAG, "... setUiState.mState " + mState);

		switch(mState) {
		case GLP_PROFILE_CONNECTED:
			Log.i(TAG, "setUiState STATE_CONNECTED::device name" + mDevice.getName());
			btn_glm_scan.setBackgroundResource(R.drawable.but_disconnect);
			// Both buttons stay disabled while the setup reads run. STATE_READY enables them.
			btn_glm_scan.setEnabled(false);
			btn_glm_inf.setEnabled(false);
			showMessage("connecting ...");
			break;
		case GLP_PROFILE_DISCONNECTED:
			Log.i(TAG, "setUiState disconnected");
			btn_glm_scan.setBackgroundResource(R.drawable.but_scan);
			// Resets both images to code 0, which shows the control-solution type and the
			// not-available location.
			setGlucoseType((byte) 0);
			setGlucoseLoc((byte) 0);
			btn_glm_scan.setEnabled(true);
			btn_glm_inf.setEnabled(false);
			break;
		case STATE_READY:
			Log.i(TAG, "setUiState STATE_READY");
			btn_glm_scan.setEnabled(true);
			btn_glm_inf.setEnabled(true);
			break;
		case STATE_INI_featureval:
			Log.i(TAG, "setUiState STATE_INI_featureval");
			// getGLPFeature returning true means the request went out. The GET_featureval handler
			// then moves on to manfname.
			if(! mService.getGLPFeature()) {
				mState = STATE_INI_manfname;
				setUiState();
			}
		    break;
		case STATE_INI_manfname:
			Log.i(TAG, "setUiState STATE_INI_manfname");
			// If this read cannot be started, the chain jumps straight to serialno.
			if(! mService.read_uuid_read_29(mDevice)) {
				mState = STATE_INI_serialno;
				setUiState();
			}
		    break;
		case STATE_INI_modelno:
			Log.i(TAG, "setUiState STATE_INI_modelno");
			if(! mService.read_uuid_read_24(mDevice)) {
				mState = STATE_INI_serialno;
				setUiState();
			}
		    break;
		case STATE_INI_serialno:
			Log.i(TAG, "setUiState STATE_INI_serialno");
			if(! mService.read_uuid_read_25(mDevice)) {
				mState = STATE_INI_hwrev;
				setUiState();
			}
		    break;
		case STATE_INI_hwrev:
			Log.i(TAG, "setUiState STATE_INI_hwrev");
			if(! mService.read_uuid_read_27(mDevice)) {
				mState = STATE_INI_fwrev;
				setUiState();
			}
		    break;		    
		case STATE_INI_fwrev:
			Log.i(TAG, "setUiState STATE_INI_fwrev");
			if(! mService.read_uuid_read_26(mDevice)) {
				mState = STATE_INI_swrev;
				setUiState();
			}
		    break;		    		    
		case STATE_INI_swrev:
			Log.i(TAG, "setUiState STATE_INI_swrev");
			// After swrev the chain goes to pnpid. systemid and icdl are entered only from their
			// own broadcasts.
			if(! mService.read_uuid_read_28(mDevice)) {
				mState = STATE_INI_pnpid;
				setUiState();
			}
		    break;	
		case STATE_INI_systemid:
			Log.i(TAG, "setUiState STATE_INI_systemid");
			if(! mService.read_uuid_read_23(mDevice)) {
				mState = STATE_INI_icdl;
				setUiState();
			}
		    break;		 
		case STATE_INI_icdl:
			Log.i(TAG, "setUiState STATE_INI_icdl");
			if(! mService.read_uuid_read_2A(mDevice)) {
				mState = STATE_INI_pnpid;
				setUiState();
			}
		    break;
		case STATE_INI_pnpid:
			Log.i(TAG, "setUiState STATE_INI_pnpid");																							
			// Whether or not pnpid is read, the chain ends by enabling indications. When the read
			// starts, the GET_pnpid handler makes that call instead.
			if(! mService.read_uuid_read_50(mDevice)) {
				mService.enableGL2A18Indication();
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

    	// Disconnects only if a device was picked in this session.
    	if(mDevice != null) {
    		mService.disconnect();
    	}
        Intent intent = new Intent(currentActobj, BleToolboxActivity.class);
        // REORDER_TO_FRONT brings an existing BleToolboxActivity to the front instead of creating
        // a new one. super then finishes this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		currentActobj.startActivity(intent);
        super.onBackPressed();
	}
	
	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	} 
	
	/** 
	 * BroadcastReceiver
	 */   
 	private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
		// Each branch compares the action independently, so one intent can match at most one
		// branch of the listed custom actions. State changes are made inside runOnUiThread so the
		// views are touched on the main thread.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final Intent mIntent = intent;
			// broadcast =>the state of the bond is changed
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) { 	 			 
				BluetoothDevice device = mIntent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
				int devState = mIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				Log.d(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
				setUiState();
				if(device.equals(mDevice) && (devState == BluetoothDevice.BOND_NONE))
				{
					runOnUiThread(new Runnable() {
	    				public void run() {		
							mDevice = null;						
							setUiState();
	    				}
	             	});
				}
			}
			//broadcast =>power state change
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = mIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGEDstate is" + state);
				
				runOnUiThread(new Runnable() {
    				public void run() {						
						if(state == STATE_READY) {
							mDevice = null;						
							mState = GLP_PROFILE_DISCONNECTED;
							setUiStateForBTOff();
						}
    				}
             	});	
			}
			
			
			//broadcast =>the connect is finished
			if (action.equals("com.enzy.glpservice.GATT_CONNECTED")) {
				runOnUiThread(new Runnable() {
    				public void run() {		
    					Log.d(TAG, "GLP_CONNECT_MSG");
    					mState = GLP_PROFILE_CONNECTED;
    					setUiState();
    				}
            	});				
			}
			
			//broadcast =>the disconnect is finished
			if (action.equals("com.enzy.glpservice.GATT_DISCONNECTED")) {
				runOnUiThread(new Runnable() {
    				public void run() {					
						Log.d(TAG, "GLP_DISCONNECT_MSG");
						mState = GLP_PROFILE_DISCONNECTED;
						setUiState();
    				}
            	});	
			}
			
			//broadcast =>services discovered, start reading the feature value
			if (action.equals("com.enzy.glpservice.GATT_SERVICES_DISCOVERED")) {
				// Starts the setup chain by requesting the feature value. This runs directly in
				// onReceive, not through runOnUiThread.
				mState = STATE_INI_featureval;
				setUiState();
			}
			
			if (action.equals("com.enzy.glpservice.GET_featureval")) {
				// The extra must hold at least two bytes. For example, {0x03, 0x84} gives 0x03 |
				// 0x8400 = 0x8403 = 33795, and the masks stop the high byte from sign-extending.
				final byte[] tempFeature = intent.getByteArrayExtra("com.enzy.glpservice.featureval");			
				// The feature is a little-endian 16-bit field, kept unsigned.
				mFeature = (tempFeature[0] & 0xFF) | ((tempFeature[1] & 0xFF) << 8);
				runOnUiThread(new Runnable() {
    				public void run() {	
						Log.d(TAG, "GET_featureval");
						// Once setup has finished, a repeated feature broadcast only refreshes the
						// ready UI and does not restart the reads.
						if(mState != STATE_READY) {
							mState = STATE_INI_manfname;
						}
						setUiState();
    				}
				});	
			}
			
			//broadcast =>manfname
			if (action.equals("com.enzy.glpservice.GET_manfname")) {
				// Unlike the other identifiers, the manufacturer name arrives as raw bytes and is
				// decoded here as UTF-8.
				final byte[] manfname = intent.getByteArrayExtra("com.enzy.ble.manfname");			
				runOnUiThread(new Runnable() {
    				public void run() {	
						Log.d(TAG, "GET_manfname");
						// The next read is issued before the name is stored. The order makes no
						// difference because the string is only used later, by the info button.
						mState = STATE_INI_serialno;
						setUiState();
						if(manfname!=null) {
							try {
								manfname_str = new String(manfname, "UTF-8");  
								Log.i(TAG, "manfname =" + manfname_str);
							}catch(Exception e){
								Log.e(TAG, e.toString());
							}
						}
    				}
				});	
			}
			
			//broadcast =>modelno
			if (action.equals("com.enzy.glpservice.GET_modelno")) {
				// The string is stored in the static field on the receiving thread, before the
				// runnable advances the chain.
				modelno_str = intent.getStringExtra("com.enzy.ble.modelstring");				
				runOnUiThread(new Runnable() {
    				public void run() {	
						Log.d(TAG, "GET_modelno");
						mState = STATE_INI_serialno;
						setUiState();
						if(modelno_str!=null) {
							try {
								Log.i(TAG, "modelno =" + modelno_str);
							}catch(Exception e){
								Log.e(TAG, e.toString());
							}
						}
    				}
				});	
			}
			
			//broadcast =>serialno
			if (action.equals("com.enzy.glpservice.GET_serialno")) {
				serialno_str = intent.getStringExtra("com.enzy.ble.serialstring");				
				runOnUiThread(new Runnable() {
    				public void run() {	
						Log.d(TAG, "GET_serialno");
						mState = STATE_INI_hwrev;
						setUiState();
						if(serialno_str!=null) {
							try {
								Log.i(TAG, "serialno =" + serialno_str);
							}catch(Exception e){
								Log.e(TAG, e.toString());
							}
						}
    				}
				});	
			}
			
			//broadcast =>hwrev
			if (action.equals("com.enzy.glpservice.GET_hwrev")) {
				hwrev_str = intent.getStringExtra("com.enzy.ble.hwrevstring");				
				runOnUiThread(new Runnable() {
    				public void run() {	
						Log.d(TAG, "GET_hwrev");
						mState = STATE_INI_fwrev;
						setUiState();
						if(hwrev_str!=null) {
							try {
								Log.i(TAG, "hwrev =" + hwrev_str);
							}catch(Exception e){
								Log.e(TAG, e.toString());
							}
						}
    				}
				});	
			}
			
			//broadcast =>fwrev
			if (action.equals("com.enzy.glpservice.GET_fwrev")) {
				fwrev_str = intent.getStringExtra("com.enzy.ble.fwrevstring");				
				runOnUiThread(new Runnable() {
    				public void run() {	
						Log.d(TAG, "GET_fwrev");
						mState = STATE_INI_swrev;
						setUiState();
						if(fwrev_str!=null) {
							try {
								Log.i(TAG, "fwrev =" + fwrev_str);
							}catch(Exception e){
								Log.e(TAG, e.toString());
							}
						}
    				}
				});	
			}
			
			//broadcast =>swrev
			if (action.equals("com.enzy.glpservice.GET_swrev")) {
				swrev_str = intent.getStringExtra("com.enzy.ble.swrevstring");				
				runOnUiThread(new Runnable() {
    				public void run() {	
						Log.d(TAG, "GET_swrev");
						// Jumps to pnpid, matching the failure path of swrev in setUiState.
						mState = STATE_INI_pnpid;
						setUiState();
						if(swrev_str!=null) {
							try {
								Log.i(TAG, "swrev =" + swrev_str);
							}catch(Exception e){
								Log.e(TAG, e.toString());
							}
						}
    				}
				});	
			}
			
			//broadcast =>systemid
			if (action.equals("com.enzy.glpservice.GET_systemid")) {
				systemid_str = intent.getStringExtra("com.enzy.ble.systemidstring");				
				runOnUiThread(new Runnable() {
    				public void run() {	
						Log.d(TAG, "GET_systemid");
						mState = STATE_INI_icdl;
						setUiState();
						if(systemid_str!=null) {
							try {
								Log.i(TAG, "systemid =" + systemid_str);
							}catch(Exception e){
								Log.e(TAG, e.toString());
							}
						}
    				}
				});	
			}
			
			//broadcast =>icdl
			if (action.equals("com.enzy.glpservice.GET_icdl")) {
				final byte[] icdl = intent.getByteArrayExtra("com.enzy.ble.icdl");			
				runOnUiThread(new Runnable() {
    				public void run() {	
						Log.d(TAG, "GET_icdl");
						mState = STATE_INI_pnpid;
						setUiState();
						if(icdl!=null) {
							try {
								Log.i(TAG, "icdl =" + icdl);
							}catch(Exception e){
								Log.e(TAG, e.toString());
							}
						}
    				}
				});	
			}
			
			// broadcast =>pnpid
			if (action.equals("com.enzy.glpservice.GET_pnpid")) {
				pnpid_str = intent.getStringExtra("com.enzy.ble.pnpidstring");				
				runOnUiThread(new Runnable() {
    				public void run() {	
						Log.d(TAG, "GET_pnpid");
						// PnP ID is the last read, so its arrival triggers the indication request.
						// IND_RDY follows once that is set.
						mService.enableGL2A18Indication();
						if(pnpid_str!=null) {
							try {
								Log.i(TAG, "pnpid =" + pnpid_str);
							}catch(Exception e){
								Log.e(TAG, e.toString());
							}
						}
    				}
				});	
			}
			

			//broadcast =>indication is set, enable the notification
			if (action.equals("com.enzy.glpservice.IND_RDY")) {
				runOnUiThread(new Runnable() {
    				public void run() {
						Log.d(TAG, "IND_RDY");								
						// Notifications are enabled only after indications report ready, which
						// keeps the two descriptor writes from overlapping.
						mService.enableGL2A34Notification();																								
    				}
            	});					
			}
			
			//broadcast =>config success
			if (action.equals("com.enzy.glpservice.SRV_RDY")) {
				runOnUiThread(new Runnable() {
    				public void run() {
						Log.d(TAG, "SPS_RDY");
						// SRV_RDY marks the end of setup and enables scan (as disconnect) and
						// info.
						mState = STATE_READY;
						setUiState();
    				}
            	});				
			}
			
			//broadcast =>received data
			if (action.equals("com.enzy.glpservice.DATA_AVAILABLE")) {
				
				// Every extra has a default, so a partial intent shows zeros instead of failing.
				// The exception is timestampVal, which may be null.
				final byte glmfval = intent.getByteExtra("com.enzy.glpservice.glmfval",(byte) 0);
				final double glmseqno = intent.getDoubleExtra("com.enzy.glpservice.seqnoval",0);
				final ArrayList<Integer> timestampVal = intent.getIntegerArrayListExtra("com.enzy.glpservice.timestampval");
				final int timeoffset = intent.getIntExtra("com.enzy.glpservice.timeoffsetval",0);
				final float glmval = intent.getFloatExtra("com.enzy.glpservice.glmval",0.0f);
				final byte glmtype = intent.getByteExtra("com.enzy.glpservice.typeval",(byte) 0);
				final double glmstatus = intent.getDoubleExtra("com.enzy.glpservice.statusval",0);		
								
				runOnUiThread(new Runnable() {
    				public void run() {	
    					Log.i(TAG, "glmfval =" + (glmfval & (byte)0x0f));
    					Log.i(TAG, "glmval =" + glmval);
    					Log.i(TAG, "glmseqno =" + glmseqno);
    					Log.i(TAG, "timestampVal =" + String.valueOf(timestampVal));
    					Log.i(TAG, "timeoffset =" + timeoffset);
    					Log.i(TAG, "glmtype =" + glmtype);
    					Log.i(TAG, "glmstatus =" + glmstatus);
    					
    					TextView glmtv = (TextView) GlmActivity.this.findViewById(R.id.GBLevelValue);
    					// Shows the reading multiplied by one million, using Java float
    					// formatting, so the text always includes a decimal part such as ".0".
    					glmtv.setText(""+glmval*1000000);
    					
    					TextView glmtimetv = (TextView) GlmActivity.this.findViewById(R.id.GlmTimeValue);
    					if(timestampVal!=null) {
    						// Needs at least six entries and prints them unpadded, so
    						// [1,2,3,4,5,6] shows as "1/2/3-4:5:6".
    						glmtimetv.setText(""+timestampVal.get(0)+"/"+timestampVal.get(1)+"/"+ timestampVal.get(2)
    								+"-"+timestampVal.get(3)+":"+timestampVal.get(4)+":"+timestampVal.get(5));
    					}
    					else {
    						// Without a timestamp the field falls back to the layout's placeholder
    						// string.
    						glmtimetv.setText(R.string.GlmTimeValue);
    					}
    					
    					TextView glmseqnotv = (TextView) GlmActivity.this.findViewById(R.id.SeqNumValue);
    					glmseqnotv.setText(""+glmseqno);
    					
    					// Splits one byte into two codes. For 0x12, the type is 0x12 & 0x0F = 2
    					// and the location is (0x12 & 0xF0)/16 = 1. For 0xA3, the sign-extended
    					// int masked with 0xF0 is 160, so the location is 10.
    					setGlucoseType((byte) (glmtype & 0x0f));    	           
    					setGlucoseLoc((byte) ((glmtype & 0xf0)/16));    	           
    				}
             	});									
			}
			
			//broadcast =>error!!
			if (action.equals("com.enzy.glpservice.DEVICE_DOES_NOT_SUPPORTED")){
				showMessage("Device doesn't support GLS. Disconnecting");
				// Drops the link. setUiState resets the screen when the service reports
				// GATT_DISCONNECTED.
				mService.disconnect();
			}
		}
	};
	
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
	        // The binder is cast to the service's LocalBinder, which works only for a binding
	        // within the same process.
	        mService = ((GLPService.LocalBinder) rawBinder).getService();
	        Log.d(TAG, "onServiceConnected mService= " + mService);
	        
	        // If the service cannot set up Bluetooth, the screen closes. The binding is released
	        // in onDestroy.
	        if (!mService.initialize()) {
	            Log.e(TAG, "Unable to initialize Bluetooth");
	            finish();
	        }
	        
	    }

	    public void onServiceDisconnected(ComponentName classname) {
	        // Code that calls mService afterwards would hit a null reference until the service is
	        // bound again.
	        mService = null;
	    }
	};
	
}
