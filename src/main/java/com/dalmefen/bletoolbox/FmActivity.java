/*
 * Runs the Find Me screen: it checks for BLE support, binds FMPService, and registers
 * deviceStateListener for the service's local broadcasts. The scan button opens DeviceListActivity
 * filtered to three service UUIDs, and the chosen address is passed to mService.connect. After
 * that the service's broadcasts drive mState through a chain: connected, services discovered, a
 * TPS/IAS/LLS check, a series of device-info reads, then STATE_READY. Each step calls setUiState,
 * which asks the service for the next check or read. In READY the alert buttons write alert
 * levels, and a timer reads Tx power every 5 s, with each reply triggering an RSSI read. mState,
 * mService, mDevice and the static info strings are the state shared between the listeners, the
 * receiver and setUiState.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class FmActivity extends Activity
{
	public static final String TAG = "FM";
	
	/**
	 * Set in onCreate and used by the listeners as the Context for new Intents and for
	 * startActivity.
	 */
	public static FmActivity currentActobj;
    /**
     * Holds both the connection states and the current step of the check/read chain, and
     * setUiState switches on it; every state change must be followed by setUiState for the UI and
     * the next request to happen.
     */
    public int mState = FMP_PROFILE_DISCONNECTED;//record disconnected state
    /**
     * Keeps only the first byte of the GET_tpval payload, shown as a signed decimal in
     * TXPowerValue.
     */
    public byte mTxPower = 0;	//Transmit Power attribute
    /**
     * Set from GET_rssival, falling back to 0 when the extra is absent.
     */
    public int mRssi = 0;	//Signal strength
    /**
     * Null until onServiceConnected runs, and reset to null on service loss and in onDestroy;
     * every handler that calls it assumes the binding has completed.
     */
    private FMPService mService = null;	//Findme's service
    /**
     * Set from the device list result; the alert click handlers and onBackPressed test it against
     * null to decide whether a device was chosen.
     */
    private BluetoothDevice mDevice = null;//bluetooth device
    
    //If Bt not opend in device to start BT
    private BluetoothAdapter mBtAdapter = null;

    //Button
    Button btn_fm_scan;					//Findme Scan or Disconect
    Button btn_fm_bckmain;				//Findme back to main menu
    Button btn_fm_home;					//Findme home ( but not used )
    Button btn_fm_inf;					//Findme Info
    Button btn_fm_help;					//Findme Help
    Button btn_ia_high, btn_ia_mild, btn_ia_no;	//Findme Immediate Alert 
    Button btn_ll_high, btn_ll_mild, btn_ll_no;	//Findme Link Loss  		  

    //Timer for Tran Power
    private Timer mRssiTimer = null;
    /**
     * Created lazily by startRssiTimer and nulled by stopRssiTimer, because a cancelled TimerTask
     * cannot be scheduled again.
     */
    private TimerTask mRssiTimerTask = null;
    /**
     * First Tx power read in milliseconds after the timer starts.
     */
    private static int Rssidelay = 1000;
    /**
     * Repeat interval in milliseconds: with a 1000 delay, reads happen at 1 s, 6 s, 11 s and so
     * on.
     */
    private static int Rssiperiod = 5000;
    
    
    //Alert level  
    private static final byte ALERT_NO 	 	= 0x00;
    /**
     * setIAS_AL and setLLS_AL match these values with the literals 0x00, 0x01 and 0x02, so
     * changing a value here means changing those cases too.
     */
    private static final byte ALERT_MIDDLE 	= 0x01;
    private static final byte ALERT_HIGH 	= 0x02;
    
    //Request Code for BT
    private static final int REQUEST_SELECT_DEVICE = 1;
    /**
     * onActivityResult tells the two launched activities apart by these codes.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    
    //Connection STATE 
    private static final int FMP_PROFILE_CONNECTED = 20;//Connected
    /**
     * The 20s are connection and service-check steps; the 30s below are info-read steps;
     * setUiState only needs each value to be distinct.
     */
    private static final int FMP_PROFILE_DISCONNECTED = 21;//Disconnected
    private static final int STATE_READY = 22; //Ready
    private static final int STATE_CHKTPS = 23; //Check TPS Profile
    private static final int STATE_CHKIAS = 24; //Check IAS Profile
    private static final int STATE_CHKLLS = 25; //Check LLS Profile
    //Reading Value State
    private static final int STATE_INI_manfname = 30;
    /**
     * Each STATE_INI_ value selects one read call in setUiState; the matching GET_ broadcast then
     * moves mState to the next value.
     */
    private static final int STATE_INI_modelno = 31;
    private static final int STATE_INI_serialno = 32;
    private static final int STATE_INI_hwrev = 33;
    private static final int STATE_INI_fwrev = 34;
    private static final int STATE_INI_swrev = 35;
    private static final int STATE_INI_systemid = 36;
    private static final int STATE_INI_icdl = 37;
    private static final int STATE_INI_pnpid = 38;
    


    /**
     * Static, so the values outlive this activity instance; they start as " " so FmInfActivity
     * gets a placeholder before any read, and the string ones can become null when a GET_
     * broadcast lacks its extra.
     */
    public static String manfname_str = " ";//Manufactures
    public static String modelno_str = " ";	//Model No
    public static String serialno_str = " ";//Serial No
    public static String hwrev_str = " ";	//H/W Revision
    public static String fwrev_str = " ";	//F/W revision
    public static String swrev_str = " ";	//S/W revision
    public static String systemid_str = " ";//Systemd REV
    public static String pnpid_str = " ";	//PnP ID
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fm);//Set Findme UI
		// Assigned before the listeners are built, since they use it as their Context.
		currentActobj = this;
		// Check to ensure this device has BLE hardware. Return if missing
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // finish() only schedules the close, so the rest of onCreate still runs after this
            // branch.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        
        //Bluetooth Start or not & check that device support Bluetooth 
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();
		// Returning here skips init(), so neither the service binding nor the receiver
		// registration happens; onDestroy relies on this with its mBtAdapter check.
		if (mBtAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }  
		else
		{
			//Bind the service and register the broadcast receiver
			init();
			
			//Stting every button click event to starting Findme
			btn_fm_scan = (Button)findViewById(R.id.btn_fm_scan);
			// These references are kept so setUiState can change the enabled state and images
			// later.
			btn_fm_bckmain = (Button)findViewById(R.id.btn_fm_bckmain);
			btn_fm_home = (Button)findViewById(R.id.btn_fm_home);
			btn_fm_inf = (Button)findViewById(R.id.btn_fm_inf);
			btn_fm_help = (Button)findViewById(R.id.btn_fm_help);
			
			//At first Info Button can't move because of device disconnected (Prevent)
			btn_fm_inf.setEnabled(false);
			
			//Scan or Disconnect Button Touch event
			((Button) findViewById(R.id.btn_fm_scan)).setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            // Touch events are handled directly rather than via click so the background image
	            // follows the press; returning true consumes the event.
	            switch (event.getAction()) {
	            // Shows the disconnect image while connected or ready, otherwise the scan image;
	            // the non-short-circuit | yields the same truth value as || here.
	            case MotionEvent.ACTION_DOWN: {
	            	//if device connected Show disconnect Button
	    			if (mState == FMP_PROFILE_CONNECTED | mState == STATE_READY )
	    			    v.setBackgroundResource(R.drawable.but_disconnect_pressed);
	    			else
	    			{
	    			    v.setBackgroundResource(R.drawable.but_scan_pressed);
	    			}
	                return true;
	            }
	            case MotionEvent.ACTION_UP: 
	            {
	                // With Bluetooth off, the press only asks the user to enable it; the answer
	                // arrives in onActivityResult under REQUEST_ENABLE_BT.
	                if (!mBtAdapter.isEnabled()) {
	                    Log.i(TAG, "onClick - BT not enabled yet");
	                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	                    v.setBackgroundResource(R.drawable.but_scan);
	                }
	                else 
	                {
	        			// While connected or ready, the button acts as a disconnect button.
	        			if (mState == FMP_PROFILE_CONNECTED | mState == STATE_READY ) 
	        			{
	                        //Disconnect button pressed
	        			    
	        			    //Change image of this button
                            v.setBackgroundResource(R.drawable.but_scan);
	        				// mState is not changed here; the GATT_DISCONNECTED broadcast sets it
	        				// and calls setUiState.
	        				mService.disconnect();
	        				
	        				//Disable ability of Info menu
	        				btn_fm_inf.setEnabled(false);
	        			}
	        			else 
	        			{
	        				// Scanning starts only from the disconnected state; in a check or read
	        				// step (for example STATE_CHKIAS, 24) the release does nothing but
	        				// consume the event.
	        				if (mState == FMP_PROFILE_DISCONNECTED)
	        				{
	        					//Scan Button pressed
	        					{
	        						Intent newIntent = new Intent(currentActobj, DeviceListActivity.class);
	        						Bundle mBundle = new Bundle();
	        						String [] SCANUUID = {FMPService.IAS_SERVICE.toString(), 
												 FMPService.LLS_SERVICE.toString(), 
												 FMPService.TPS_SERVICE.toString()};// Add More UUID if searching need
	        						// DeviceListActivity reads this key to limit the scan to
	        						// devices advertising the IAS, LLS or TPS service.
	        						mBundle.putStringArray("com.ble.spservice.SRV_UUID", SCANUUID);//add UUD in searching list
	        						newIntent.putExtras(mBundle);
	        	    	            startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);

	        	    	            // To Find me Scan 
	        	    	            //Scan Button Touch Event
	        	                    v.setBackgroundResource(R.drawable.but_scan_pressed);
	        	    	            // Kept disabled until setUiState re-enables it in the
	        	    	            // disconnected or ready case.
	        	    	            btn_fm_scan.setEnabled(false);
	        					}
	        		        }
	        			}
	                }
	            	return true;
	            }
	            case MotionEvent.ACTION_CANCEL: 
	            // Cancel or outside restores the scan image whatever mState is.
	            case MotionEvent.ACTION_OUTSIDE: 
	            {
	                v.setBackgroundResource(R.drawable.but_scan);
	                return true; 
	            }
	            }

	            // Other actions, such as move, are not consumed.
	            return false;
	            }
	        });
			// Find me Back to MainMenu Event
			( (Button) findViewById(R.id.btn_fm_bckmain) )
			.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundResource(R.drawable.icon_home_g2x);	//home on
	                return true;
	            }
	            case MotionEvent.ACTION_UP: 
	            {
                    v.setBackgroundResource(0);	//home off
	        		// onBackPressed disconnects any chosen device and brings the main screen
	        		// forward.
	        		onBackPressed();
	            	return true;
	            }
	            case MotionEvent.ACTION_CANCEL: 
	            case MotionEvent.ACTION_OUTSIDE: 
	            {
                    v.setBackgroundResource(0);	//home off
	                return true; 
	            }
	            }

	            return false;
	            }
	        });

			// Find me Home - Not used
			( (Button) findViewById(R.id.btn_fm_home) )
			.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
                    // This button only toggles its image; its release starts nothing.
                    v.setBackgroundResource(R.drawable.icon_findme_g2x);
	                return true;
	            }
	            case MotionEvent.ACTION_UP: 
	            {
                    v.setBackgroundResource(0);
	            	return true;
	            }
	            case MotionEvent.ACTION_CANCEL: 
	            case MotionEvent.ACTION_OUTSIDE: 
	            {
                    v.setBackgroundResource(0);
	                return true;
	            }
	            }
	            return false;
	            }
	        });

			// Find me Info on
			( (Button) findViewById(R.id.btn_fm_inf) )
			.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundResource(R.drawable.icon_info_g2x);	//info on
	                return true;
	            }
	            case MotionEvent.ACTION_UP: 
	            {
                    // The release opens FmInfActivity with a snapshot of the static info strings
                    // taken at this moment.
                    v.setBackgroundResource(0);							//info off
	                //Info on(Find me Info on screen)
	                {
	                	Intent intent = new Intent(currentActobj, FmInfActivity.class);
	                	Bundle bundle = new Bundle();	// Copy Bundle/String value to next screen
	                	// The modelstring key carries the device's advertised name, or " " when no
	                	// device has been chosen; modelno_str is not sent.
	                	if ( mDevice != null )
	                		bundle.putString("com.enzy.ble.modelstring", mDevice.getName());
	                	else
	                		bundle.putString("com.enzy.ble.modelstring", " ");
	        			bundle.putString("com.enzy.ble.manfname", manfname_str);//Manufactures
	        			bundle.putString("com.enzy.ble.serialstring", serialno_str);//Serial No
	        			bundle.putString("com.enzy.ble.hwrevstring", hwrev_str);// H/W Revision	
	        			bundle.putString("com.enzy.ble.fwrevstring", fwrev_str);// F/W revision
	        			bundle.putString("com.enzy.ble.swrevstring", swrev_str);// S/W revision
	        			bundle.putString("com.enzy.ble.pnpidstring", pnpid_str);// PnP ID
	        			intent.putExtras(bundle);
	                	currentActobj.startActivity(intent);
	                }
	            	return true;
	            }
	            case MotionEvent.ACTION_CANCEL: 
	            case MotionEvent.ACTION_OUTSIDE: 
	            {
                    v.setBackgroundResource(0);
	                return true;
	            }
	            }
	            return false;
	            }
	        });

			// Find me Help on
			( (Button) findViewById(R.id.btn_fm_help) )
			.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundResource(R.drawable.icon_help_g2x );
	                return true;
	            }
	            case MotionEvent.ACTION_UP: 
	            {
                    v.setBackgroundResource(0);
	                //Help on
	                {
	                	Intent intent = new Intent(currentActobj, FmHelpActivity.class);
	            		// CLEAR_TOP reuses an existing help activity in the task and finishes the
	            		// activities above it, rather than stacking another copy.
	            		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                	currentActobj.startActivity(intent);
	                }
	            	return true;
	            }
	            case MotionEvent.ACTION_CANCEL: 
	            case MotionEvent.ACTION_OUTSIDE: 
	            {
                    v.setBackgroundResource(0);
	                return true;
	            }
	            }
	            return false;
	            }
	        });

			//Alert level Immediate Alert
			//High
			btn_ia_high = (Button) findViewById(R.id.btn_fm_iaalhigh);
			// All six alert buttons start disabled; they are enabled by the
			// GATT_CHKIAS/GATT_CHKLLS handlers or by STATE_READY.
			btn_ia_high.setEnabled(false);//Initial state of Immediate Alert High Button(Disable)
			//Middle
			btn_ia_mild = (Button) findViewById(R.id.btn_fm_iaalmid);
			btn_ia_mild.setEnabled(false);//Initial state of Immediate Alert Middle Button(Disable)
			
			//No
			btn_ia_no = (Button) findViewById(R.id.btn_fm_iaalno);
			btn_ia_no.setEnabled(false);//Initial state of Immediate Alert No Button(Disable)
			
			//Alert level Link Loss
			//High
			btn_ll_high = (Button) findViewById(R.id.btn_fm_llalhigh);
			btn_ll_high.setEnabled(false);//Initial state of Link Loss High Button(Disable)
			
			//Middle
			btn_ll_mild = (Button) findViewById(R.id.btn_fm_llalmid);
			btn_ll_mild.setEnabled(false);//Initial state of Link Loss Middle Button(Disable)
			
			//No
			btn_ll_no = (Button) findViewById(R.id.btn_fm_llalno);
			btn_ll_no.setEnabled(false);//Initial state of Link Loss No Button(Disable)
			
		    //Immedi Alert button enable or Disable
			IABtnOnOff( false );
		    //Link Loss button enable or Disble
			LLBtnOnOff( false );
			
			/**
			 * Find me Immediate Alert high level button
			 */
			( (Button) findViewById(R.id.btn_fm_iaalhigh) ).setOnClickListener(new View.OnClickListener() 
			{
				// The six alert handlers share one pattern: highlight the level locally, then send
				// the write to the service without waiting for a reply.
				@Override
				public void onClick(View v) 
				{
					//Only device connected
					if ( mDevice != null )
					{
						Log.d(TAG, "btn_fm_iaalhigh pressed");
						// The highlight is changed before the write, so the screen shows the
						// requested level at once.
						setIAS_AL( ALERT_HIGH );
						mService.Write_IAS_AL_CHARC(ALERT_HIGH);//Write data to Immediate Alet
					}
				}//onClick
			});

			//Find me Immediate Alert mild level button
			( (Button) findViewById(R.id.btn_fm_iaalmid) ).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					//Only device connected
					if ( mDevice != null )
					{
						Log.d(TAG, "btn_fm_iaalmid pressed");
						setIAS_AL( ALERT_MIDDLE );
						// Same flow as the high button, with the mild level 0x01.
						mService.Write_IAS_AL_CHARC(ALERT_MIDDLE);
					}
				}//onClick
			});

			//Find me Immediate Alert No level button
			( (Button) findViewById(R.id.btn_fm_iaalno) ).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					//Only device connected
					if ( mDevice != null )
					{
						Log.d(TAG, "btn_fm_iaalno pressed");
						setIAS_AL( ALERT_NO );
						// Same flow with level 0x00.
						mService.Write_IAS_AL_CHARC(ALERT_NO);
					}
				}//onClick
			});

			//Find me Link Loss high level button
			( (Button) findViewById(R.id.btn_fm_llalhigh) ).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					//Only device connected
					if ( mDevice != null )
					{
						Log.d(TAG, "btn_fm_llalhigh pressed");
						setLLS_AL( ALERT_HIGH );
						// Link Loss writes go to a separate service call from the Immediate Alert
						// writes, but they follow the same highlight-then-write order.
						mService.Write_LLS_AL_CHARC(ALERT_HIGH);
					}
				}//onClick
			});

			//Find me Link Loss mild level button
			( (Button) findViewById(R.id.btn_fm_llalmid) ).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					//Only device connected
					if ( mDevice != null )
					{
						Log.d(TAG, "btn_fm_llalmid pressed");
						setLLS_AL( ALERT_MIDDLE );
						// Same flow with the mild level.
						mService.Write_LLS_AL_CHARC(ALERT_MIDDLE);
					}
				}//onClick
			});

			//Find me Link Loss No level button
			( (Button) findViewById(R.id.btn_fm_llalno) ).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					//Only device connected
					if ( mDevice != null )
					{
						Log.d(TAG, "btn_fm_llalno pressed");
						setLLS_AL( ALERT_NO );
						// Same flow with level 0x00.
						mService.Write_LLS_AL_CHARC(ALERT_NO);
					}
				}//onClick
			});
		}
    }//onCreate
    
    /**
     * Activate Alert level of Immediate Alert 
     * @param alertlevel
     * ALERT_NO		- No alert 
	 * ALERT_MIDDLE	- Mild alert 
	 * ALERT_HIGH	- Hight alert 	
     */
    private void setIAS_AL( byte alertlevel )
    {
    	Log.d(TAG, "setIAS_AL" + alertlevel);
		// All three buttons are reset to their normal images first, so at most one appears pressed
		// after the switch.
		btn_ia_no.setBackgroundResource(R.drawable.findme_but_no_resize);//BG image shows No Button mormal state
		btn_ia_mild.setBackgroundResource(R.drawable.findme_but_mid_resize);//BG image shows mild Button mormal state
		btn_ia_high.setBackgroundResource(R.drawable.findme_but_high_resize );//BG image shows hight Button mormal state
		// For example, alertlevel 0x01 leaves No and High normal and shows Mild pressed; a value
		// outside 0x00 to 0x02 leaves all three normal.
		switch( alertlevel )
    	{
		    //No Alert
    		case 0x00:
    		{
    			Log.d(TAG, "setIAS_AL = Other");
				btn_ia_no.setBackgroundResource(R.drawable.findme_but_no_pressed_resize);
    			break;
    		}
    		//Mild level Alert
    		case 0x01:
    		{
    			Log.d(TAG, "setIAS_AL = Armpit");
				btn_ia_mild.setBackgroundResource(R.drawable.findme_but_mid_pressed_resize);
    			break;
    		}
    		//High level Alert
    		case 0x02:
    		{
    			Log.d(TAG, "setIAS_AL = Body");
				btn_ia_high.setBackgroundResource(R.drawable.findme_but_high_pressed_resize );
    			break;
    		}
    		default:
    		{
    			Log.d(TAG, "setIAS_AL = reserved for future use");
    			break;
    		}
    	}
    }

    /**
     * Active Alert Level of Link Loss
     * @param alertlevel
     * ALERT_NO		- No alert 
	 * ALERT_MIDDLE	- Mild alert 
	 * ALERT_HIGH	- Hgh alert 	
     */
    private void setLLS_AL( byte alertlevel )
    {
    	Log.d(TAG, "setLLS_AL" + alertlevel );
		// Same reset-then-highlight scheme as setIAS_AL, applied to the Link Loss buttons.
		btn_ll_no.setBackgroundResource(R.drawable.findme_but_no_resize);
		btn_ll_mild.setBackgroundResource(R.drawable.findme_but_mid_resize);
		btn_ll_high.setBackgroundResource(R.drawable.findme_but_high_resize );
		
    	// For example, 0x02 shows only High pressed; any other byte beyond 0x02 reaches default
    	// and leaves all three normal.
    	switch( alertlevel )
    	{
    		//No Alert
    		case 0x00:
    		{
    			Log.d(TAG, "setLLS_AL = No");
				btn_ll_no.setBackgroundResource(R.drawable.findme_but_no_pressed_resize);
    			break;
    		}
    		//Mild level alert
    		case 0x01:
    		{
    			Log.d(TAG, "setLLS_AL = Mild");
				btn_ll_mild.setBackgroundResource(R.drawable.findme_but_mid_pressed_resize);
    			break;
    		}
    		//High level Alert
    		case 0x02:
    		{
    			Log.d(TAG, "setLLS_AL = High");
				btn_ll_high.setBackgroundResource(R.drawable.findme_but_high_pressed_resize );
    			break;
    		}
    		default:
    		{
    			Log.d(TAG, "setLLS_AL = reserved for future use");
    			break;
    		}
    	}
    }

    /**
     * Immediate Alert button On/Off
     * @param OnOff
     * Immediate Alert On = true
     * Immediate Alert off = false
     */
    private void IABtnOnOff( boolean OnOff)
    {
    	// Sets the enabled state of the three Immediate Alert buttons together; disabled buttons
    	// receive no clicks, which keeps writes from being sent before the service is confirmed.
    	if ( OnOff )
    	{
    		btn_ia_high.setEnabled(true);// Immediate Alert High Button 
    		btn_ia_mild.setEnabled(true);// Immediate Alert Mild Button 
    		btn_ia_no.setEnabled(true);	 // Immediate Alert No Button 
    	}
    	else
    	{
    		btn_ia_high.setEnabled(false); // Immediate Alert High Button 
    		btn_ia_mild.setEnabled(false); // Immediate Alert Mild Button 
    		btn_ia_no.setEnabled(false);   // Immediate Alert No Button 
    	}
    }
    
    /**
     * Link Loss button On/Off
     * @param OnOff
     * Link Loss On = true
     * Link Loss off = false
     */
    private void LLBtnOnOff( boolean OnOff)
    {
    	// Sets the enabled state of the three Link Loss buttons together.
    	if ( OnOff )
    	{
    		btn_ll_high.setEnabled(true); // Link Loss High Button 
    		btn_ll_mild.setEnabled(true); // Link Loss Mild Button 
    		btn_ll_no.setEnabled(true);   // Link Loss No Button 
    	}
    	else
    	{
    		btn_ll_high.setEnabled(false); // Link Loss High Button
    		btn_ll_mild.setEnabled(false); // Link Loss Mild Button 
    		btn_ll_no.setEnabled(false);   // Link Loss No Button  
    	}    	
    }
    
    
    
    /**
     * Starting RSSI Timer
     * Periodic Active ( per 5 sec at first 1 sec )
     */
    private void startRssiTimer()
    {
    	// setUiState calls this only when mRssiTimer is null, which keeps a second schedule of the
    	// same task from happening; java.util.Timer rejects a task that is already scheduled.
    	if (mRssiTimer == null) 
    	{
    	    mRssiTimer = new Timer();
        }

        if (mRssiTimerTask == null) 
        {
        	mRssiTimerTask = new TimerTask() 
        	{
                public void run() 
                {
                	// Runs on the Timer's own thread; the reply comes back as a GET_tpval
                	// broadcast, and its handler then requests RSSI.
                	mService.Read_TxPower();
            	  	
                }
        	};
        }

        // Schedules at a fixed delay: first read after Rssidelay, then one every Rssiperiod.
        if (mRssiTimer != null && mRssiTimerTask != null )    
        	mRssiTimer.schedule( mRssiTimerTask, Rssidelay, Rssiperiod);

    }

    /**
     * Stop RSSI Timer
     */
    private void stopRssiTimer()
    {
        // A cancelled Timer cannot be reused, so both references are nulled to let startRssiTimer
        // build fresh ones on the next READY.
        if (mRssiTimer != null) {
        	mRssiTimer.cancel();
        	mRssiTimer = null;
        }

        if (mRssiTimerTask != null ) {
        	mRssiTimerTask.cancel();
        	mRssiTimerTask = null;
        }
    }

    
    
    /**
     *Get Activity Result from DeviceListActivity or BT Result
     * 
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        switch (requestCode) {
	        case REQUEST_SELECT_DEVICE:
	        	// A cancelled or empty result leaves mState and mDevice unchanged.
	        	if (resultCode == Activity.RESULT_OK && data != null) 
	        	{
	        		// The device list returns the address string under EXTRA_DEVICE, not a
	        		// BluetoothDevice parcel.
	        		String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
					// getRemoteDevice throws IllegalArgumentException for an address that is not a
					// valid Bluetooth address.
					mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress); 
					Log.d(TAG, "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);
					mService.connect(deviceAddress);//Connecting
					// mState is still FMP_PROFILE_DISCONNECTED here, so this re-enables the scan
					// button and stops the timer until GATT_CONNECTED arrives.
					setUiState();//UI update
	        	}
	            break;	                	        
	        case REQUEST_ENABLE_BT:
	            // When the request to enable Bluetooth returns
	            if (resultCode == Activity.RESULT_OK) {
	                Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
	            } 
	            else 
	            {
	                // User did not enable Bluetooth or an error occurred
	            	Log.d(TAG, "BT not enabled");
	                Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
	                // Refusing to turn Bluetooth on closes the screen, whether the request came
	                // from onResume or from the scan button.
	                finish();
	            }
	            break;
	        default:
	            Log.e(TAG, "wrong requst Code");
	            break;
        }
     }

   
    /**
     * Starting Service for Find me( BLE
     */
    private void init(){
        // bindService connects asynchronously, so mService is still null when init returns and is
        // set later in onServiceConnected.
        Log.d(TAG, "init() mService= " + mService);
        //FmService 
        Intent bindIntent = new Intent(this, FMPService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);        
        
		// Registered with LocalBroadcastManager, so it only receives broadcasts sent through the
		// same in-process manager.
		LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateListener, makeGattUpdateIntentFilter());

    }

    /**
     * registerReceiver by IntentFilter
     * all of value updated by reading Characteristic UUID or others func
     * @return
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Only the actions added here are delivered to deviceStateListener.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.enzy.fmpservice.GATT_CONNECTED");	//GATT Profile Connected
        intentFilter.addAction("com.enzy.fmpservice.GATT_DISCONNECTED");//GATT Profile Disconnected
        intentFilter.addAction("com.enzy.fmpservice.GATT_SERVICES_DISCOVERED");//Service discover 
        intentFilter.addAction("com.enzy.fmpservice.DATA_AVAILABLE");
        intentFilter.addAction("com.enzy.fmpservice.DEVICE_DOES_NOT_SUPPORTED");// WHen not support Finde me device 
        
        //Service checks ( UI Update )
        intentFilter.addAction("com.enzy.fmpservice.GATT_CHKIAS"); 
        intentFilter.addAction("com.enzy.fmpservice.GATT_CHKLLS"); 
        intentFilter.addAction("com.enzy.fmpservice.GATT_CHKTPS"); 
        
        intentFilter.addAction("com.enzy.fmpservice.GET_ialval"); 
        intentFilter.addAction("com.enzy.fmpservice.GET_llsval"); 
        intentFilter.addAction("com.enzy.fmpservice.GET_tpval"); 
        intentFilter.addAction("com.enzy.fmpservice.GET_rssival"); 
        
        intentFilter.addAction("com.enzy.fmpservice.GET_manfname"); 
        intentFilter.addAction("com.enzy.fmpservice.GET_modelno"); 
        intentFilter.addAction("com.enzy.fmpservice.GET_serialno"); 
        intentFilter.addAction("com.enzy.fmpservice.GET_hwrev"); 
        intentFilter.addAction("com.enzy.fmpservice.GET_fwrev"); 
        intentFilter.addAction("com.enzy.fmpservice.GET_swrev"); 
        intentFilter.addAction("com.enzy.fmpservice.GET_systemid"); 
        intentFilter.addAction("com.enzy.fmpservice.GET_icdl"); 
        intentFilter.addAction("com.enzy.fmpservice.GET_pnpid"); 
        
        return intentFilter;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only logs; binding and registration happen once, in onCreate.
        Log.d(TAG, "onStart() mService= " + mService);
    }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        
        try 
        {
        	// Any exception is logged, so teardown still reaches the unbind and stopSelf steps.
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateListener);
        } 
        catch (Exception e) 
        {
            Log.e(TAG, e.toString());
        } 
        // the service is only bound when a Bluetooth adapter was found
        if (mBtAdapter != null) {
        unbindService(mServiceConnection);
        }
        if (mService != null) {
        // stopSelf is requested in addition to unbinding, and mService is then dropped.
        mService.stopSelf();
        }
        mService= null;
        super.onDestroy();

		//Lifecycle - Views/Controls use Drawables , Release resource
		unbindDrawables( findViewById(R.id.linearLayoutFmDataMain) );
		
		System.gc();
    }

    /**
     * Works depth-first: each child's background callback is cleared before its parent's children
     * are removed.
     */
    private void unbindDrawables(View view) {
    	if ( view.getBackground() != null )
    		view.getBackground().setCallback(null);
    	// AdapterView is skipped because it does not support removeAllViews and would throw
    	// UnsupportedOperationException.
    	if (view instanceof ViewGroup && !(view instanceof AdapterView) ) {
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
    	// Checked on every resume, so turning Bluetooth off while away triggers the enable prompt
    	// again on return.
    	if (!mBtAdapter.isEnabled()) {
    		Log.i(TAG, "onResume - BT not enabled yet");
    		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    	}		
    	// Brings the buttons back in line with mState after returning from another screen.
    	setUiState();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Findme UI Update
     * Checking enable or disable button state and services enable
     */
    private void setUiState(){
    	// This is the central step function: in each check or read case, a true return means a
    	// request started and its broadcast will advance mState, while false advances mState
    	// immediately and recurses. For example, a device without TPS goes CHKTPS, then CHKIAS in
    	// the same call.
    	Log.d(TAG, "... setUiState.mState " + mState);
    	switch(mState)
    	{
    		// Disconnect is shown but disabled, and info stays off, until the service checks
    		// finish and READY re-enables them.
    		case FMP_PROFILE_CONNECTED:
    		{
    			Log.i(TAG, "setUiState STATE_CONNECTED::device name" + mDevice.getName());
        		//Enable Findme Scan as Disconnect
                btn_fm_scan.setBackgroundResource(R.drawable.but_disconnect);
                btn_fm_scan.setEnabled(false);
                
                //Info button disable during discovering service
                btn_fm_inf.setEnabled(false);
                showMessage("connecting ...");
    			break;
    		}
    		case FMP_PROFILE_DISCONNECTED:
    		{
    			Log.i(TAG, "setUiState disconnected");
        		//All UI update when device disconnected
                btn_fm_scan.setBackgroundResource(R.drawable.but_scan);
                btn_fm_scan.setEnabled(true);
                // Info is enabled after a disconnect, so the last values read stay viewable.
                btn_fm_inf.setEnabled(true);
                
                //Alert level buttons deable
        		IABtnOnOff(false);
        		LLBtnOnOff(false);
                
                //Stop to Read RSSI Value
        		stopRssiTimer();
    			break;
    		}
    		// The GET_tpval and GET_rssival handlers call setUiState while READY, so this case
    		// runs every few seconds; the null check keeps the timer from being started twice.
    		case STATE_READY:
    		{
    			//Read TX from every 5sec and then readRSSI Value from service 
    			btn_fm_scan.setEnabled(true);
    			btn_fm_inf.setEnabled(true);
    			
    			//Enable each ALERT button
    			IABtnOnOff(true);
        		LLBtnOnOff(true);

        		//Starting Read RSSI Value
				if (mRssiTimer == null) 
				{
				    startRssiTimer();
				}
    			break;
    		}

    		case STATE_CHKTPS:
    		{
    			//Check Tx power service when discovered state
    			Log.i(TAG, "setUiState STATE_CHKTPS");
    			// Check_TPS, Check_IAS and Check_LLS run in that order before any info read.
    			if ( !mService.Check_TPS() )
    			{
           			mState = STATE_CHKIAS;
           			setUiState();
    			}
    			break;
    		}
    		
    		case STATE_CHKIAS:
    		{
    			//Check Immediate Alert when discovered state
    			Log.i(TAG, "setUiState STATE_CHKIAS");
    			if ( !mService.Check_IAS() )
    			{
           			mState = STATE_CHKLLS;
           			setUiState();
    			}
    			break;
    		}
    		
    		case STATE_CHKLLS:
    		{
    			//Check Link Loss Service when discovered state
    			Log.i(TAG, "setUiState STATE_CHKLLS");
    			if ( !mService.Check_LLS() )
    			{
           			mState = STATE_INI_manfname;
           			setUiState();
    			}
    			break;
    		}

    		// Info reads run in the order manfname, serialno, hwrev, fwrev, swrev, pnpid, then
    		// READY; a false return skips straight to the next one.
    		case STATE_INI_manfname:
    		{
    			Log.i(TAG, "setUiState STATE_INI_manfname");
    			if ( !mService.read_uuid_read_29( mDevice ) )
    			{
           			// A false return from the manfname read skips straight to the serialno read.
           			mState = STATE_INI_serialno;
           			setUiState();
    			}
    			break;
    		}

    		case STATE_INI_modelno:
    		{
    			Log.i(TAG, "setUiState STATE_INI_modelno");
    			if ( !mService.read_uuid_read_24( mDevice ) )
    			{
           			mState = STATE_INI_serialno;
           			setUiState();
    			}
    			break;
    		}

    		case STATE_INI_serialno:
    		{
    			Log.i(TAG, "setUiState STATE_INI_serialno");
    			if ( !mService.read_uuid_read_25( mDevice ) )
    			{
           			mState = STATE_INI_hwrev;
           			setUiState();
    			}
    			break;
    		}

    		case STATE_INI_hwrev:
    		{
    			Log.i(TAG, "setUiState STATE_INI_hwrev");
    			if ( !mService.read_uuid_read_27( mDevice ) )
    			{
           			mState = STATE_INI_fwrev;
           			setUiState();
    			}
    			break;
    		}

    		case STATE_INI_fwrev:
    		{
    			Log.i(TAG, "setUiState STATE_INI_fwrev");
    			// Each failed read jumps to the state its GET_ handler would have set, so the
    			// chain ends in READY whether or not the reads succeed.
    			if ( !mService.read_uuid_read_26( mDevice ) )
    			{
           			mState = STATE_INI_swrev;
           			setUiState();
    			}
    			break;
    		}

    		case STATE_INI_swrev:
    		{
    			Log.i(TAG, "setUiState STATE_INI_swrev");
    			if ( !mService.read_uuid_read_28( mDevice ) )
    			{
           			mState = STATE_INI_pnpid;
           			setUiState();
    			}
    			break;
    		}

    		case STATE_INI_systemid:
    		{
    			Log.i(TAG, "setUiState STATE_INI_systemid");
    			if ( !mService.read_uuid_read_23( mDevice ) )
    			{
           			mState = STATE_INI_icdl;
           			setUiState();
    			}
    			break;
    		}

    		case STATE_INI_icdl:
    		{
    			Log.i(TAG, "setUiState STATE_INI_icdl");
    			if ( !mService.read_uuid_read_2A( mDevice ) )
    			{
           			mState = STATE_INI_pnpid;
           			setUiState();
    			}
    			break;
    		}

    		case STATE_INI_pnpid:
    		{
    			Log.i(TAG, "setUiState STATE_INI_pnpid");
    			if ( !mService.read_uuid_read_50( mDevice ) )
    			{
           			// A pnpid read that cannot start moves straight to READY.
           			mState = STATE_READY;
           			setUiState();
    			}
    			break;
    		}
    		default:
    		{
    			// An unknown mState only logs and leaves every control as it is.
    			Log.e(TAG, "wrong mState");
    		}
    	}
    }
    
    //UI change when bt off state
    private void setUiStateForBTOff(){
    }

    
	/**
	 * Broadcast receiver for BT and FMP service state
	 *  
	 */
	private BroadcastReceiver deviceStateListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The checks below are independent ifs; each action string matches at most one of
			// them.
			String action = intent.getAction();
			//When Device status chaged in BT Bonded
			if( action.equals( BluetoothDevice.ACTION_BOND_STATE_CHANGED )) {
                
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final int devState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                Log.d(TAG,"BluetoothDevice.ACTION_BOND_STATE_CHANGED");
                setUiState();
                
                if (device.equals(mDevice)  && devState == BluetoothDevice.BOND_NONE) // Device no longer bonded
                {
                
                	runOnUiThread(new Runnable() {
                		public void run() {
                			mDevice = null;
                			setUiState();                                                           
                		}
                	});          
                } 
             
            }
			//when BT state changed 
			if(action.equals( BluetoothAdapter.ACTION_STATE_CHANGED)) {
                
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG,"BluetoothAdapter.ACTION_STATE_CHANGEDstate is" + state);

                                        
                runOnUiThread(new Runnable() {
                	
                	
                	public void run() {
                        
                		if (state == STATE_READY) 
                		{
                			mDevice = null;
                			mState = FMP_PROFILE_DISCONNECTED;
                			setUiStateForBTOff();
                			
                 		}
                	}         
                });
            }
			// Connection only sets the UI to connecting; the checks wait for
			// GATT_SERVICES_DISCOVERED.
			if (action.equals("com.enzy.fmpservice.GATT_CONNECTED")) {
	 	            runOnUiThread(new Runnable() {
	                public void run() {
	                	Log.d(TAG, "FMP_CONNECT_MSG");
                        
	                    mState = FMP_PROFILE_CONNECTED;
	                    setUiState();
	                }
	            });
	        }
	      //*********************//
	        if (action.equals("com.enzy.fmpservice.GATT_DISCONNECTED")) {
	 	            runOnUiThread(new Runnable() {
	                public void run() {
	                	Log.d(TAG, "FMP_DISCONNECT_MSG");
	                    mState = FMP_PROFILE_DISCONNECTED;
	                    setUiState();
	                   
	                }
	            });
	        }
	      //*********************//
            if (action.equals("com.enzy.fmpservice.GATT_SERVICES_DISCOVERED")) {
            	Log.d(TAG, "GATT_SERVICES_DISCOVERED");
  
            	// Discovery starts the service-check chain at the TPS step.
            	mState = STATE_CHKTPS;//Check Out each service
                setUiState();
            }
            if (action.equals("com.enzy.fmpservice.GATT_CHKTPS")) {
            	Log.d(TAG, "GATT_CHKTPS");
  
            	// The TPS reply moves to the IAS check.
            	mState = STATE_CHKIAS;
                setUiState();
            }
            if (action.equals("com.enzy.fmpservice.GATT_CHKIAS")) {
            	Log.d(TAG, "GATT_CHKIAS");
            	// The Immediate Alert buttons are enabled as soon as IAS is confirmed, before
            	// READY enables both groups.
            	IABtnOnOff( true );		//Update Im Alert BTN				
            	mState = STATE_CHKLLS;
                setUiState();
            }
            if (action.equals("com.enzy.fmpservice.GATT_CHKLLS")) {
            	Log.d(TAG, "GATT_CHKLLS");
            	// The Link Loss buttons are enabled once LLS is confirmed, and the info reads
            	// begin.
            	LLBtnOnOff( true );		//Update Link loss BTN		
            	mState = STATE_INI_manfname;
            	setUiState();
            }
            //*********************//
            if (action.equals("com.enzy.fmpservice.GET_manfname")) {
                // The manufacturer name arrives as raw bytes and is decoded to text below; the
                // other info values arrive as Strings.
                final byte[] manfname = intent.getByteArrayExtra("com.enzy.ble.manfname");	//getting Byte arrary

                 runOnUiThread(new Runnable() {
             	    public void run()
                	{
                       	Log.d(TAG, "GET_manfname");
                       	mState = STATE_INI_serialno;
                       	
                       	// setUiState issues the next read before this value is decoded, so the
                       	// decoding does not delay the chain.
                       	setUiState();
                       	if ( manfname != null )
                    	{
                    		try
                    		{
                    			// new String(byte[], String) declares
                    			// UnsupportedEncodingException, which is why it sits in a try.
                    			manfname_str = new String( manfname, "UTF-8");	// Convert Byte array to String
                    			Log.i(TAG, "manfname =" + manfname_str);
                    		}
                    		catch( Exception e )
                    		{
                                Log.e(TAG, e.toString());
                    		}
                    	}
                     }
                });
            }
            //*********************//
            if (action.equals("com.enzy.fmpservice.GET_modelno")) {//Getting Model No
            	
            	// Stored before the Runnable is posted; the Runnable then moves on to the serialno
            	// read.
            	modelno_str = intent.getStringExtra("com.enzy.ble.modelstring");	//getting String
            	
            	 runOnUiThread(new Runnable() {
                     public void run() 
                     {
                    	Log.d(TAG, "GET_modelno");
                    	mState = STATE_INI_serialno;
                        	
                        setUiState();
                        if ( modelno_str != null )
                    	{
                    		try
                    		{
                    			Log.i(TAG, "modelno =" + modelno_str);
                    		}
                    		catch( Exception e )
                    		{
                                Log.e(TAG, e.toString());
                    		}
                    	}
                     }
            	 });
            }
          //*********************//
            if (action.equals("com.enzy.fmpservice.GET_serialno")) {//Getting Serial No
            	
            	// The serial number advances the chain to the hardware revision read.
            	serialno_str = intent.getStringExtra("com.enzy.ble.serialstring");	//getting String
            	
            	runOnUiThread(new Runnable() {
            		public void run() 
            		{
            			Log.d(TAG, "GET_serialno");
            			mState = STATE_INI_hwrev;
            			setUiState();
                        if ( serialno_str != null )
                    	{
                    		try
                    		{
                    			Log.i(TAG, "serialno =" + serialno_str);
                    		}
                    		catch( Exception e )
                    		{
                                Log.e(TAG, e.toString());
                    		}
                    	}
            		}
             	});
             }
             //*********************//
            if (action.equals("com.enzy.fmpservice.GET_hwrev")) //Getting H/W Revision
            {
                // The hardware revision advances the chain to the firmware revision read.
                hwrev_str = intent.getStringExtra("com.enzy.ble.hwrevstring");	//getting String
                
                runOnUiThread(new Runnable() {
                	public void run() 
                	{
                		Log.d(TAG, "GET_hwrev");
                		mState = STATE_INI_fwrev;
                		setUiState();
                        if ( hwrev_str != null )
                    	{
                    		try
                    		{
                    			Log.i(TAG, "hwrev =" + hwrev_str);
                    		}
                    		catch( Exception e )
                    		{
                                Log.e(TAG, e.toString());
                    		}
                    	}
                	}
            	});
          }
          //*********************//
            if (action.equals("com.enzy.fmpservice.GET_fwrev")) {
            	
            	// The firmware revision advances the chain to the software revision read.
            	fwrev_str = intent.getStringExtra("com.enzy.ble.fwrevstring");	//getting String
            	runOnUiThread(new Runnable() {
            	    public void run()
            	    {
            	    	Log.d(TAG, "GET_fwrev");
            	    	mState = STATE_INI_swrev;
            	    	setUiState();
            	    	if ( fwrev_str != null )
            	    	{
            	    		try
            	    		{
            	    			Log.i(TAG, "fwrev =" + fwrev_str);
            	    		}
            	    		catch( Exception e )
            	    		{
            	                Log.e(TAG, e.toString());
            	    		}
            	    	}
            	    }
            	});
            }

          //*********************//
            if (action.equals("com.enzy.fmpservice.GET_swrev")) {
            	// The software revision advances the chain to the PnP ID read.
            	swrev_str = intent.getStringExtra("com.enzy.ble.swrevstring");	//getting String
            	runOnUiThread(new Runnable() {
            	    public void run()
            	    {
            	    	Log.d(TAG, "GET_swrev");
            	    	mState = STATE_INI_pnpid;
            	    	setUiState();
            	    	if ( swrev_str != null )
            	    	{
            	    		try
            	    		{
            	    			Log.i(TAG, "swrev =" + swrev_str);
            	    		}
            	    		catch( Exception e )
            	    		{
            	                Log.e(TAG, e.toString());
            	    		}
            	    	}
            	    }
            	});
            }

            //*********************//
            if (action.equals("com.enzy.fmpservice.GET_systemid")) 
            {
                // The system ID advances the chain to the icdl read.
                systemid_str = intent.getStringExtra("com.enzy.ble.systemidstring");	//getting String
            	runOnUiThread(new Runnable() {
            	    public void run()
            	    {
            	    	Log.d(TAG, "GET_systemid");
                    	mState = STATE_INI_icdl;
                    	setUiState();
                    	if ( systemid_str != null )
                    	{
                    		try
                    		{
                    			Log.i(TAG, "systemid =" + systemid_str);
                    		}
                    		catch( Exception e )
                    		{
                                Log.e(TAG, e.toString());
                    		}
                    	}
                     }
            	});
            }
            //*********************//
            if (action.equals("com.enzy.fmpservice.GET_icdl")) {
            	// The icdl bytes are only logged, not stored in a field.
            	final byte[] icdl = intent.getByteArrayExtra("com.enzy.ble.icdl");

            	 runOnUiThread(new Runnable() {
                     public void run() {
                    	Log.d(TAG, "GET_icdl");
                    	mState = STATE_INI_pnpid;
                    	setUiState();
                    	if ( icdl != null )
                    	{
                    		try
                    		{
                    			Log.i(TAG, "icdl =" + icdl);
                    		}
                    		catch( Exception e )
                    		{
                                Log.e(TAG, e.toString());
                    		}
                    	}
                     }
            	 });
            }
            //*********************//
            if (action.equals("com.enzy.fmpservice.GET_pnpid")) {
                // The PnP ID is the last read; its handler sets READY, which enables the alert
                // buttons and starts the timer.
                pnpid_str = intent.getStringExtra("com.enzy.ble.pnpidstring");

            	runOnUiThread(new Runnable() {
                	public void run() 
                	{
                    	Log.d(TAG, "GET_pnpid");
                		mState = STATE_READY;
                		setUiState();
                        if ( pnpid_str != null )
                    	{
                    		try
                    		{
                    			Log.i(TAG, "pnpid =" + pnpid_str);
                    		}
                    		catch( Exception e )
                    		{
                                Log.e(TAG, e.toString());
                    		}
                    	}
                	}
            	});
            }
            //*********************//
            if (action.equals("com.enzy.fmpservice.GET_tpval")) {
    			//Tx Power attribute reeived    		
    			byte[] tempTxPower = intent.getByteArrayExtra("com.enzy.ble.fmpservice.tpval");
    			// Only index 0 is read, so the payload is expected to carry at least one byte.
    			mTxPower = tempTxPower[0];// Fixed value

    			runOnUiThread(new Runnable() {
	            	public void run() 
	            	{
	                    //Get Tx Power value(fixed) and share to next Info Menu
	                    TextView tptv = (TextView) findViewById(R.id.TXPowerValue);
	                    // Concatenating with "" prints the signed byte in decimal, for example -4.
	                    tptv.setText("" + mTxPower);
	    				setUiState();
	    				// Each timer tick therefore makes two requests: Tx power, then RSSI once
	    				// the Tx power reply arrives.
	    				mService.Read_Rssi();	//Reading RSSI Value in BLE Service state
	            	}
	        	});
            }            
            //*********************//
            if (action.equals("com.enzy.fmpservice.GET_rssival")) {
    			//RSSI received
    			mRssi = intent.getIntExtra("com.enzy.ble.fmpservice.RSSI", 0);
    			
            	runOnUiThread(new Runnable() {
	            	public void run() 
	            	{
	                    //Share RSSI Value to ruturn next Info Menu
	                    TextView tptv = (TextView) findViewById(R.id.RssiValue);
	                    // Shown as the integer dBm value the service sent, or 0 when the extra was
	                    // missing.
	                    tptv.setText("" + mRssi);
	    				setUiState();
	            	}
	        	});
            }            
            //*********************//
            if (action.equals("com.enzy.fmpservice.DEVICE_DOES_NOT_SUPPORTED")) {
                showMessage("Device doesn't support FMP. Disconnecting");
                // The disconnect produces GATT_DISCONNECTED, whose handler resets mState and the
                // buttons.
                mService.disconnect();
            }
            
			
		}

	};

	/**
	 * Connecting to FMPService on running
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
	        // The cast to LocalBinder requires the service to run in this process.
	        mService = ((FMPService.LocalBinder) rawBinder).getService();
	        Log.d(TAG, "onServiceConnected mService= " + mService);
	        if (!mService.initialize()) {
	            Log.e(TAG, "Unable to initialize Bluetooth");
	            // If initialize fails, the screen closes; mService stays assigned until onDestroy
	            // clears it.
	            finish();
	        }

	    }

	    public void onServiceDisconnected(ComponentName classname) {
	    	// Called when the connection is lost, not when this activity unbinds.
	    	mService = null;
	    }
	};
	
	
	
	/**
	 * when back key pressed ( back to main )
	 */
	@Override
	public void onBackPressed() 
	{
		// A device is disconnected only if one was chosen; mService must already be bound.
		if ( mDevice != null )
			mService.disconnect();// disconnect when leaving
      	Intent intent = new Intent(currentActobj, BleToolboxActivity.class);
        // REORDER_TO_FRONT brings an existing main activity forward rather than creating another
        // one; super.onBackPressed then finishes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        currentActobj.startActivity(intent);
        super.onBackPressed();//Back to main
	}
	
	private void showMessage(String msg) {
	    // Short toast used for the connecting and unsupported-device notices.
	    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}	    
}
