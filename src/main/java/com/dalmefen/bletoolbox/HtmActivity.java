/*
 * Shows health-thermometer readings from a Bluetooth LE device by binding HTPService, listening
 * for its local broadcasts and stepping an integer state held in mState through setUiState. The
 * scan button either opens DeviceListActivity, filtered to the thermometer service UUID, or asks
 * the service to disconnect. The chosen address comes back through onActivityResult and is passed
 * to the service's connect. After service discovery, each reply broadcast moves mState on and
 * calls setUiState again, which starts the next read, until indications, notifications and the
 * ready broadcast reach STATE_READY. Measurement broadcasts then fill the temperature, measure
 * type, timestamp and body-location image, and device strings kept in static fields feed the info
 * screen.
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

public class HtmActivity extends Activity {
    /**
     * Used as the log tag by every Log call in this class.
     */
    public static final String TAG = "HTM";
    /**
     * Request codes passed to startActivityForResult and matched by the switch in
     * onActivityResult; each must stay distinct from the others.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_INFO = 3;
    private static final int REQUEST_HELP = 4;
    /**
     * Holds both the connection states and the steps of the read chain, and setUiState switches on
     * it, so a new step needs its own value here and a case there.
     */
    public int mState = HTP_PROFILE_DISCONNECTED;
    public int mContact = 0;
    /**
     * Set to the newest instance in onCreate and used as the Context for the intents started from
     * the touch listeners and onBackPressed; being static, it outlives this instance.
     */
    public static HtmActivity currentActobj;
    /**
     * Static, so values read from one device stay visible to later instances until overwritten;
     * each starts as a single space. Handlers that use getStringExtra store null when the extra is
     * absent, and the info bundle then carries that null.
     */
    public static String manfname_str = " ";
    public static String modelno_str  = " ";
    public static String serialno_str = " ";
    public static String hwrev_str    = " ";
    public static String fwrev_str    = " ";
    public static String swrev_str    = " ";
    public static String systemid_str = " ";
    public static String pnpid_str    = " ";
    
    /**
     * Assigned in onCreate; setUiState writes to the scan and info buttons, so it must not run
     * before these are set.
     */
    Button btn_htm_bckmain;
    Button btn_htm_home;
    Button btn_htm_scan;
    Button btn_htm_inf;
    Button btn_htm_help;

    /**
     * These values share one int with the chain steps below and with nothing else, so they must
     * not collide with 23 or 30 to 38.
     */
    private static final int HTP_PROFILE_CONNECTED = 20;
    private static final int HTP_PROFILE_DISCONNECTED = 21;
    private static final int STATE_READY = 22;
    private static final int STATE_INI_temptypeval = 23;
    
    /**
     * The reply handlers move the chain manfname, serialno, hwrev, fwrev, swrev, pnpid; in this
     * class no transition leads into the modelno, systemid or icdl steps, although their own
     * handlers continue the chain if they are reached.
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
     * Null until onServiceConnected runs, and again after onServiceDisconnected or onDestroy; the
     * receiver, touch listeners and setUiState call it without a null check, so those paths rely
     * on the binding being live.
     */
    private HTPService mService = null;
    /**
     * Set in onActivityResult from the address picked in the device list and cleared when that
     * device's bond is removed; setUiState passes it to each read and reads its name in the
     * connected state.
     */
    private BluetoothDevice mDevice = null;
    /**
     * Null means the platform has no adapter; onCreate then finishes without calling init, and
     * onDestroy uses the same test to decide whether to unbind.
     */
    private BluetoothAdapter mBtAdapter = null;
    
    /**
     * The action is tested against each name in turn with no else, and the names are distinct, so
     * one intent runs one branch. Most work touching views or mState is posted with runOnUiThread,
     * which runs it at once if already on the main thread; the discovery and not-supported
     * branches run directly.
     */
    private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Intent mIntent=intent;
            // The bond change first re-runs setUiState for the current state, which in a
            // read-chain state issues that step's read again. Only when the device losing its bond
            // is mDevice is the device dropped and the view refreshed.
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                BluetoothDevice device = mIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int devState=mIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                Log.d(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
                setUiState();
                if ((device.equals(mDevice)) && devState == BluetoothDevice.BOND_NONE) {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            mDevice=null;
                            setUiState();
                        }
                    });
                }   
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // ERROR is the fallback when the extra is missing. The posted block resets the
                // device and state only when the value equals STATE_READY's value.
                final int state = mIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG,"BluetoothAdapter.ACTION_STATE_CHANGED"+"state is"+state);

                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if(state==STATE_READY){
                            mDevice=null; 
                            mState=HTP_PROFILE_DISCONNECTED;
                            setUiStateForBTOff();
                        }                      
                    }
                });
            }
            // HTP_PROFILE_CONNECTED makes setUiState disable both buttons and show the connecting
            // toast until discovery moves the state on.
            if (action.equals("com.enzy.htpservice.GATT_CONNECTED")) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                            Log.d(TAG, "HTP_CONNECT_MSG");
                            mState = HTP_PROFILE_CONNECTED;
                            setUiState();
                    }
                });
            }
            if (action.equals("com.enzy.htpservice.GATT_DISCONNECTED")) {
                runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d(TAG, "HTP_DISCONNECT_MSG");
                                mState = HTP_PROFILE_DISCONNECTED;
                                setUiState();
                            }
                });
            }
            // Starting the chain here means setUiState asks the service for the temperature type;
            // if that request cannot start, setUiState moves straight to the manufacturer-name
            // step.
            if (action.equals("com.enzy.htpservice.GATT_SERVICES_DISCOVERED")) {

                    mState=STATE_INI_temptypeval;
                    setUiState();
                }
            if (action.equals("com.enzy.htpservice.GET_temptypeval")) {
                // The extra must hold at least one byte, because its first byte is read below to
                // pick the image.
                final byte[] temptypeval = intent.getByteArrayExtra("com.enzy.htpservice.temptypeval");
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                            Log.d(TAG, "GET_temptypeval");
                            // Once STATE_READY is reached, a later type reply only refreshes the
                            // view and does not restart the read chain.
                            if(mState !=STATE_READY)
                            {
                                mState=STATE_INI_manfname;          
                            }
                            // setUiState runs before the image update, so the next read is already
                            // requested when the image changes.
                            setUiState();
                            setTemperatureType(temptypeval[0]);
                    }                });
            }              
            // The manufacturer name arrives as bytes and is decoded as UTF-8; if decoding throws,
            // the error is logged and manfname_str keeps its earlier value. The chain moves on to
            // serialno either way.
            if (action.equals("com.enzy.hrpservice.GET_manfname")) {
                final byte[] manfname = intent.getByteArrayExtra("com.enzy.ble.manfname");
                runOnUiThread(new Runnable() {
                        public void run() {
                                Log.d(TAG, "GET_manfname");
                                mState=STATE_INI_serialno;
                                setUiState();
                                if(manfname!=null)
                                {
                                    try {
                                        manfname_str = new String(manfname,"UTF-8");
                                        Log.i(TAG,"manfname ="+manfname_str);
                                    } 
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, e.toString());
                                    }                               
                                }
                         }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_modelno")) {
                // Stored before the post, so the static field already holds the new value (or
                // null) when the posted block runs; the block only logs it after moving to
                // serialno.
                modelno_str = intent.getStringExtra("com.enzy.ble.modelstring");
                runOnUiThread(new Runnable() {
                        public void run() {
                                Log.d(TAG, "GET_modelno");
                                mState=STATE_INI_serialno;
                                setUiState();
                                
                                if(modelno_str!=null)
                                {
                                    try {
                                        Log.i(TAG,"modelno ="+modelno_str);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, e.toString());
                                    }                                   
                                }
                         }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_serialno")) {
                // The serial reply moves the chain to the hardware-revision step.
                serialno_str = intent.getStringExtra("com.enzy.ble.serialstring");
                runOnUiThread(new Runnable() {
                        public void run() {
                                Log.d(TAG, "GET_serialno");
                                mState=STATE_INI_hwrev;
                                setUiState();
                                if(serialno_str!=null)
                                {
                                    try {
                                        Log.i(TAG,"serialno ="+serialno_str);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, e.toString());
                                    }                                 
                                }
                         }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_hwrev")) {
                // The hardware reply moves the chain to the firmware-revision step.
                hwrev_str = intent.getStringExtra("com.enzy.ble.hwrevstring");
                runOnUiThread(new Runnable() {
                        public void run() {
                                Log.d(TAG, "GET_hwrev");
                                mState=STATE_INI_fwrev;
                                setUiState();
                                if(hwrev_str!=null)
                                {
                                    try {
                                        Log.i(TAG,"hwrev ="+hwrev_str);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, e.toString());
                                    }                                  
                                }
                         }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_fwrev")) {
                // The firmware reply moves the chain to the software-revision step.
                fwrev_str = intent.getStringExtra("com.enzy.ble.fwrevstring");
                runOnUiThread(new Runnable() {
                        public void run() {
                                Log.d(TAG, "GET_fwrev");
                                mState=STATE_INI_swrev;
                                setUiState();
                                if(fwrev_str!=null)
                                {
                                    try {
                                        Log.i(TAG,"fwrev ="+fwrev_str);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, e.toString());
                                    }   
                                }
                         }
                });
            }                
            if (action.equals("com.enzy.hrpservice.GET_swrev")) {
                // The software reply jumps straight to the pnpid step, which is the last read in
                // the chain.
                swrev_str = intent.getStringExtra("com.enzy.ble.swrevstring");
                runOnUiThread(new Runnable() {
                        public void run() {
                                Log.d(TAG, "GET_swrev");
                                mState=STATE_INI_pnpid;
                                setUiState();
                                if(swrev_str!=null)
                                {
                                    try {
                                        Log.i(TAG,"swrev ="+swrev_str);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, e.toString());
                                    }                               
                                }
                         }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_systemid")) {
                // The systemid reply moves the chain to the icdl step.
                systemid_str = intent.getStringExtra("com.enzy.ble.systemidstring");
                runOnUiThread(new Runnable() {
                        public void run() {
                                Log.d(TAG, "GET_systemid");
                                mState=STATE_INI_icdl;
                                setUiState();
                                if(systemid_str!=null)
                                {
                                    try {
                                        Log.i(TAG,"systemid ="+systemid_str);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, e.toString());
                                    }                               
                                }
                         }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_icdl")) {
                final byte[] icdl = intent.getByteArrayExtra("com.enzy.ble.icdl");
                runOnUiThread(new Runnable() {
                        public void run() {
                                Log.d(TAG, "GET_icdl");
                                mState=STATE_INI_pnpid;
                                setUiState();
                                if(icdl !=null)
                                {
                                    try {
                                        // Concatenating a byte array logs its type and identity
                                        // hash, not its contents.
                                        Log.i(TAG,"icdl ="+icdl);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, e.toString());
                                    }                               
                                }
                         }
                });
            }    
            // The last read of the chain: instead of setting a new state it enables the
            // indication, leaving mState at the pnpid step until the ready broadcast. setUiState
            // takes the same path when this read cannot be started.
            if (action.equals("com.enzy.hrpservice.GET_pnpid")) {
                pnpid_str = intent.getStringExtra("com.enzy.ble.pnpidstring");
                runOnUiThread(new Runnable() {
                        public void run() {
                                Log.d(TAG, "GET_pnpid");
                                mService.enableHT2A1CIndication();
                                if(pnpid_str!=null)
                                {
                                    try {
                                        Log.i(TAG,"pnpid ="+pnpid_str);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, e.toString());
                                    }                               
                                }
                         }
                });
            }    
            if (action.equals("com.enzy.htpservice.IND_RDY")) {
              runOnUiThread(new Runnable() {
                      public void run() {
                              Log.d(TAG, "IND_RDY");
                              // The indication being ready triggers enabling the notification, the
                              // next step before the service reports ready.
                              mService.enableHT2A1ENotification();
                         }
              });
            }
            if (action.equals("com.enzy.htpservice.SRV_RDY")) {
                      runOnUiThread(new Runnable() {
                          public void run() {
                                  Log.d(TAG, "SPS_RDY");
                                  
                                  // STATE_READY makes setUiState enable both the scan button, now
                                  // acting as disconnect, and the info button.
                                  mState = STATE_READY;
                                  setUiState();
                              }
                        });
            }    
            // Each extra is read with a default before posting: flags and type fall back to 0, the
            // value to 0.0, and the timestamp list to null.
            if (action.equals("com.enzy.htpservice.DATA_AVAILABLE")) {
                final byte htmfval;
                final float htmval;
                final ArrayList<Integer> timestampVal;
                final byte temptype;
                htmfval = intent.getByteExtra("com.enzy.htpservice.htmfval", (byte) 0x00);
                htmval = intent.getFloatExtra("com.enzy.htpservice.htmval", 0.0f);
                timestampVal = intent.getIntegerArrayListExtra("com.enzy.htpservice.timestampval");
                temptype=intent.getByteExtra("com.enzy.htpservice.temptypeval", (byte) 0x00);                
                

                runOnUiThread(new Runnable() {
                    public void run() {

                        // Keeps the low four bits for the log only; for example flags 0x85 log as
                        // 5.
                        String mhtmfval=""+(htmfval & 0x0F);
                        Log.i(TAG,"htmfval ="+mhtmfval);
                        
                        Log.i(TAG,"htmval ="+htmval);
                        
                        Log.i(TAG,"timestampVal ="+String.valueOf(timestampVal));
                        
                        Log.i(TAG,"temptype ="+temptype);
                        
                       // A negative value leaves the previous text on screen; the 0.0 default is
                       // shown as 0.0.
                       if(htmval>=0.0f)
                        {
                            TextView htmtv = (TextView) findViewById(R.id.TemperatureValue);
                            htmtv.setText("" + htmval);
                        }
                        TextView htmmeasuretyoetv = (TextView) findViewById(R.id.MeasureTypeValue);
                        // Bit 0x80 picks the label: flags 0x85 show Real Time, 0x05 show Final.
                        if ((htmfval & 0x80)==0x80)
                        {
                            htmmeasuretyoetv.setText("Real Time");
                        }
                        else
                        {
                            htmmeasuretyoetv.setText("Final");
                        }
                        TextView htmtimetv = (TextView)findViewById(R.id.TimeStampValue);
                        // A non-empty list needs at least six entries, printed as 0/1/2-3:4:5
                        // without padding; for example [1,2,3,4,5,6] shows 1/2/3-4:5:6. A null or
                        // empty list blanks the label.
                        if(timestampVal!=null && !timestampVal.isEmpty())
                        {
                            htmtimetv.setText(""+timestampVal.get(0)+"/"+timestampVal.get(1)+"/"+timestampVal.get(2)+"-"+timestampVal.get(3)+":"+timestampVal.get(4)+":"+timestampVal.get(5));
                        }
                        else
                        {
                            htmtimetv.setText("");
                        }
                        setTemperatureType(temptype);
                        }
                });                
            }
            if (action.equals("com.enzy.htpservice.DEVICE_DOES_NOT_SUPPORTED")) {
                // Runs on the receiving thread without runOnUiThread; it shows a toast and asks
                // the service to drop the link.
                showMessage("Device doesn't support HTP. Disconnecting");
                mService.disconnect();
            }
        }
    };
    
    /**
     * The binder is cast to HTPService.LocalBinder, which works only because the service is bound
     * in the same process. If initialize fails, the activity finishes; mService stays set until
     * onServiceDisconnected or onDestroy clears it.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService =  ((HTPService.LocalBinder)rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            if (!mService.initialize())
            {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }                
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };
/**
 * Checks for BLE support and an adapter, binds the service, seeds the timestamp label, then
 * attaches touch listeners to the five buttons. finish only schedules the close, so the lines
 * after each finish call still run; the adapter check decides whether init and the listener setup
 * happen.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_htm);
	currentActobj=this;
	mContact = 0;
	
	  if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
      {
          Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
          finish();
      }
      final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      mBtAdapter = bluetoothManager.getAdapter();

      if (mBtAdapter == null) {
          Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
          finish();
      }
      else
      {
          init();
          // Seeds the timestamp label with the current time as year/month/day-hour:minute:second;
          // the US locale keeps the digits ASCII. java.sql.Date is used here only as a
          // java.util.Date.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss",Locale.US);
          String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));
          TextView htmtimetv = (TextView) findViewById(R.id.TimeStampValue);
          htmtimetv.setText(currentDateandTime);
          
          btn_htm_scan = (Button) findViewById(R.id.btn_htm_scan);
          btn_htm_bckmain = (Button) findViewById(R.id.btn_htm_bckmain);
          btn_htm_home = (Button) findViewById(R.id.btn_htm_home);
          btn_htm_inf = (Button) findViewById(R.id.btn_htm_inf);
          btn_htm_help = (Button) findViewById(R.id.btn_htm_help);
          
          // The info button stays disabled until setUiState reaches STATE_READY.
          btn_htm_inf.setEnabled(false);
          ((Button) findViewById(R.id.btn_htm_scan)).setOnTouchListener(new View.OnTouchListener() {
              public boolean onTouch(View v, MotionEvent event) {
              boolean bool = true;
              switch(event.getAction()) {
                  case  MotionEvent.ACTION_DOWN:         
                      {
                         // Boolean | evaluates both sides but gives the same result as ||;
                         // connected or ready shows the disconnect image while pressed.
                         if(mState==HTP_PROFILE_CONNECTED | mState==STATE_READY)
                          {
                              v.setBackgroundResource(R.drawable.but_disconnect_pressed);
                              
                          }
                         else
                         {
                             v.setBackgroundResource(R.drawable.but_scan_pressed);
                          }
                        break;
                      }
                case  MotionEvent.ACTION_UP:
                    {
                        // With Bluetooth off, the release only asks to enable it; the answer
                        // arrives under REQUEST_ENABLE_BT, and a refusal finishes the activity.
                        if (!mBtAdapter.isEnabled()) {
                               Log.i(TAG, "onClick - BT not enabled yet");
                               Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                               startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                               v.setBackgroundResource(R.drawable.but_scan);
                              }
                        else
                        { 
                            // While connected or ready the release disconnects; in the read-chain
                            // states it does nothing.
                            if(mState==HTP_PROFILE_CONNECTED |mState==STATE_READY){
                                v.setBackgroundResource(R.drawable.but_scan);                              
                                mService.disconnect();
                                btn_htm_inf.setEnabled(false);                      
                            }
                            else if(mState == HTP_PROFILE_DISCONNECTED)
                            {
                                // The device list receives a one-element array holding the service
                                // UUID as a string, under the key it reads, to limit the scan.
                                Intent newIntent = new Intent(HtmActivity.currentActobj, DeviceListActivity.class);
                                Bundle mBundle = new Bundle();                             
                                String[] SCANUUID = {HTPService.HTP_SERVICE.toString()};
                                mBundle.putStringArray("com.ble.spservice.SRV_UUID", SCANUUID);
                                newIntent.putExtras(mBundle);
                                startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);               
                                v.setBackgroundResource(R.drawable.but_scan_pressed);
                                // Scan stays disabled until setUiState runs in the disconnected or
                                // ready state; onResume, which runs on return from the list even
                                // if it was cancelled, re-enables it while the state is still
                                // disconnected.
                                btn_htm_scan.setEnabled(false);                            
                            }  
                        }
                        break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    { 
                        v.setBackgroundResource(R.drawable.but_scan);
                        break;
                    }
                // Unhandled actions such as moves return false so they are not consumed.
                default:
                    {
                        bool = false;
                        break;
                    }
              }
             return bool;
              }
          });           
        ((Button) findViewById(R.id.btn_htm_bckmain)).setOnTouchListener(new View.OnTouchListener() { 
            public boolean onTouch(View v, MotionEvent event) {
            boolean bool = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                {
                    v.setBackgroundResource(R.drawable.icon_home_g2x);
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    v.setBackgroundResource(0);
                    
                    onBackPressed();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                {
                    v.setBackgroundResource(0);
                    break;
                }
                default:
                    bool = false;
              }
              return bool;
            }
          });
        ((Button) findViewById(R.id.btn_htm_home)).setOnTouchListener(new View.OnTouchListener() { 
                  public boolean onTouch(View v, MotionEvent event) {
                  boolean bool = true;
                  switch (event.getAction()) {
                      case MotionEvent.ACTION_DOWN:
                      {
                          v.setBackgroundResource(R.drawable.icon_htm_g2x);
                          break;
                      }
                      case MotionEvent.ACTION_UP:
                       {
                          v.setBackgroundResource(0);
                          break;
                      }
                      case MotionEvent.ACTION_CANCEL:
                      case MotionEvent.ACTION_OUTSIDE:
                      {
                          v.setBackgroundResource(0);
                          break;
                      }
                      default:
                          bool = false;
                    }
                    return bool;
                  }
        });
        ((Button) findViewById(R.id.btn_htm_inf)).setOnTouchListener(new View.OnTouchListener() { 
            public boolean onTouch(View v, MotionEvent event) {
            boolean bool = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                {
                    v.setBackgroundResource(R.drawable.icon_info_g2x);
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    v.setBackgroundResource(0);
                    Intent intent = new Intent(currentActobj, HtmInfActivity.class);
                    Bundle bundle=new Bundle();
                    if(mDevice!=null)
                    {
                        bundle.putString("com.enzy.ble.modelstring",mDevice.getName());
                    }
                    else
                    {
                        bundle.putString("com.enzy.ble.modelstring", " ");
                    }
                    bundle.putString("com.enzy.ble.manfname", manfname_str);
                    bundle.putString("com.enzy.ble.serialstring", serialno_str);                    
                    bundle.putString("com.enzy.ble.hwrevstring", hwrev_str);                    
                    bundle.putString("com.enzy.ble.fwrevstring", fwrev_str);                    
                    bundle.putString("com.enzy.ble.swrevstring", swrev_str);
                    bundle.putString("com.enzy.ble.pnpidstring", pnpid_str);                        
                    intent.putExtras(bundle);
                    currentActobj.startActivity(intent);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                {
                    v.setBackgroundResource(0);
                    break;
                }
                default:
                    bool = false;
              }
              return bool;
            }
          });
        ((Button) findViewById(R.id.btn_htm_help)).setOnTouchListener(new View.OnTouchListener() { 
            public boolean onTouch(View v, MotionEvent event) {
            boolean bool = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                {
                    v.setBackgroundResource(R.drawable.icon_help_g2x);
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    v.setBackgroundResource(0);
                    // CLEAR_TOP reuses an existing help activity in the task by removing the
                    // activities above it.
                    Intent intent = new Intent(currentActobj, HtmHelpActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    currentActobj.startActivity(intent);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                {
                    v.setBackgroundResource(0);
                    break;
                }
                default:
                    bool = false;
              }
              return bool;
            }
          });
          
    }
}

/**
 * Maps the type code to an image. Codes 0, 1 and any unknown value show the armpit image.
 */
private void setTemperatureType(byte temptypeValue) {
    // The image view is looked up on every call, so this works from any state once the layout is
    // set.
    ImageView img = (ImageView) findViewById(R.id.TempType);
    switch (temptypeValue) {
        case (byte)0:
            img.setImageResource(R.drawable.health_type_armpit);
            break;
        case (byte)1:
            img.setImageResource(R.drawable.health_type_armpit);
            break;
        case (byte)2:
            img.setImageResource(R.drawable.health_type_body);
            break;
        case (byte)3:
            img.setImageResource(R.drawable.health_type_ear);
            break;
        case (byte)4:
            img.setImageResource(R.drawable.heart_location_finger);
            break;
        case (byte)5:
            img.setImageResource(R.drawable.health_type_tract);
            break;
        case (byte)6:
            img.setImageResource(R.drawable.health_type_mouth);
            break;
        case (byte)7:
            img.setImageResource(R.drawable.health_type_rectum);
            break;
        case (byte)8:
            img.setImageResource(R.drawable.health_type_toe);
            break;
        case (byte)9:
            img.setImageResource(R.drawable.health_type_eardrum);
            break;
        default:
            img.setImageResource(R.drawable.health_type_armpit);
            break;
    }
}
/**
 * Only device selection changes the connection: the returned extra holds the address, which is
 * turned into mDevice and passed to connect. setUiState then runs while the state is still
 * disconnected, so it re-enables scan until the connected broadcast arrives.
 */
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case REQUEST_SELECT_DEVICE:
        if (resultCode == Activity.RESULT_OK && data != null) {   
            String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
            Log.d(TAG, "... onActivityResultdevice.address==" + mDevice+ "mserviceValue" + mService);
            mService.connect(deviceAddress);
            setUiState();
        }
    break;
    case REQUEST_ENABLE_BT:
        if (resultCode == Activity.RESULT_OK) {
            Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();  
        } else {
            Log.d(TAG, "BT not enabled");
            Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
            // Without Bluetooth the screen cannot work, so a refusal closes the activity.
            finish();
         }
    break;
    case REQUEST_INFO:
    {
        Log.i(TAG, "REQUEST_INFO");
        // finishActivity closes any activity this one started with the given request code.
        finishActivity(REQUEST_INFO);
        break;
    }
    case REQUEST_HELP:
    {
        Log.i(TAG, "REQUEST_HELP");
        finishActivity(REQUEST_HELP);
        break;
    }
    default:
    {
        Log.e(TAG, "wrong requst Code");
        break;
    }
       
    }
}
/**
 * Runs only when an adapter exists. BIND_AUTO_CREATE creates the service if needed; the receiver
 * is registered with LocalBroadcastManager, so only broadcasts sent through it in this process
 * reach it. onDestroy undoes both.
 */
private void init() {
    Log.d(TAG, "init() mService= "+ mService);
    Intent bindIntent = new Intent(this, HTPService.class);
    bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
   
    LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateListener, makeGattUpdateIntentFilter());
 }

/**
 * Every action the receiver tests must be listed here or its branch never runs; the names must
 * match character for character, including the two different prefixes.
 */
private static IntentFilter makeGattUpdateIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();
   
    intentFilter.addAction("com.enzy.htpservice.GATT_CONNECTED");
    intentFilter.addAction("com.enzy.htpservice.GATT_DISCONNECTED");
    intentFilter.addAction("com.enzy.htpservice.GATT_SERVICES_DISCOVERED");
    intentFilter.addAction("com.enzy.htpservice.DATA_AVAILABLE");
    intentFilter.addAction("com.enzy.htpservice.DEVICE_DOES_NOT_SUPPORTED");
    intentFilter.addAction("com.enzy.htpservice.SRV_RDY");
    intentFilter.addAction("com.enzy.htpservice.IND_RDY");
    intentFilter.addAction("com.enzy.htpservice.GET_temptypeval");
    intentFilter.addAction("com.enzy.hrpservice.GET_manfname");
    intentFilter.addAction("com.enzy.hrpservice.GET_modelno");
    intentFilter.addAction("com.enzy.hrpservice.GET_serialno");
    intentFilter.addAction("com.enzy.hrpservice.GET_hwrev");
    intentFilter.addAction("com.enzy.hrpservice.GET_fwrev");
    intentFilter.addAction("com.enzy.hrpservice.GET_swrev");
    intentFilter.addAction("com.enzy.hrpservice.GET_systemid");
    intentFilter.addAction("com.enzy.hrpservice.GET_icdl");
    intentFilter.addAction("com.enzy.hrpservice.GET_pnpid");
    
    return intentFilter;
 }

@Override
public void onStart() {
    super.onStart();
    Log.d(TAG, "onStart() mService= " + mService);
}

/**
 * Unregistering is wrapped because it may throw; unbinding is guarded by the adapter test because
 * init binds only when an adapter exists. stopSelf is asked of the service before the reference is
 * dropped.
 */
@Override
public void onDestroy() {
    Log.d(TAG, "onDestroy()");   
    try {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateListener);
    } catch (Exception ignore) {
        Log.e(TAG, ignore.toString());
    } 
    // the service is only bound when a Bluetooth adapter was found
    if (mBtAdapter != null) {
    unbindService(mServiceConnection);
    }
    if (mService != null) {
    mService.stopSelf();
    }
    mService= null;      
    super.onDestroy();
    // After the activity is torn down, background drawables are detached from their views and the
    // layout tree is emptied.
    unbindDrawables(findViewById(R.id.linearLayoutHtmDataMain));
    System.gc();
 }

/**
 * Clears each background's callback so the drawable no longer holds its view, then recurses into
 * children. AdapterView is skipped because its removeAllViews throws
 * UnsupportedOperationException.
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
    // Relies on mBtAdapter from onCreate. A refusal arrives in onActivityResult and finishes the
    // activity.
    if (!mBtAdapter.isEnabled()) {
        Log.i(TAG, "onResume - BT not enabled yet");
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }
    // Runs on every resume; in a read-chain state this issues the current step's read again.
    setUiState();
    
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
}

// State machine: after service discovery the device information characteristics
// are read one by one; a read that cannot be started moves on to the next step.
private void setUiState() {
    // Each chain case asks the service to start a read; a false return means the read did not
    // start, so the state moves on and the method calls itself. For example, if the type request
    // and the manfname read both return false, one call passes through three states and stops at
    // serialno once that read starts. Depth is bounded by the chain length.
    Log.d(TAG, "... setUiState.mState "+mState);
    switch(mState){
        case HTP_PROFILE_CONNECTED:
        {
            // Reads mDevice's name, so this state needs a chosen device.
            Log.i(TAG, "setUiState STATE_CONNECTED::device name"+mDevice.getName());
            btn_htm_scan.setBackgroundResource(R.drawable.but_disconnect);
            btn_htm_scan.setEnabled(false);
            btn_htm_inf.setEnabled(false);
            showMessage("connecting ...");
            break;
        }
          
        case HTP_PROFILE_DISCONNECTED:
        {
            Log.i(TAG, "setUiState disconnected");
            btn_htm_scan.setBackgroundResource(R.drawable.but_scan);
            // Disconnecting resets the image to code 0 and re-enables scan.
            setTemperatureType((byte) 0x00);
            btn_htm_scan.setEnabled(true);
            btn_htm_inf.setEnabled(false);
            break;
        }
        case STATE_READY:
        {
            Log.i(TAG, "setUiState STATE_READY");
            btn_htm_scan.setEnabled(true);
            btn_htm_inf.setEnabled(true);
            break;
        }
        case STATE_INI_temptypeval:
        {
            Log.i(TAG, "setUiState STATE_INI_temptypeval");
            if(!mService.getTempType()){
                mState=STATE_INI_manfname;
                setUiState();
            }
            break;
        }
        case STATE_INI_manfname:
        {
            Log.i(TAG, "setUiState STATE_INI_manfname");
            if(!mService.read_uuid_read_29(mDevice)){
                mState=STATE_INI_serialno;
                setUiState();
            }
            break;
        }  
        case STATE_INI_modelno:
        {
            Log.i(TAG, "setUiState STATE_INI_modelno");
            if(!mService.read_uuid_read_24(mDevice)){
                mState=STATE_INI_serialno;
                setUiState();
                }
            break;
        }
        case STATE_INI_serialno:
        {
            Log.i(TAG, "setUiState STATE_INI_serialno");
            if(!mService.read_uuid_read_25(mDevice)){
                mState=STATE_INI_hwrev;
                setUiState();
                }
            break;
        }
        case STATE_INI_hwrev:
        {
            Log.i(TAG, "setUiState STATE_INI_hwrev");
            if(!mService.read_uuid_read_27(mDevice)){
                mState=STATE_INI_fwrev;
                setUiState();
                }
            break;
        }
        case STATE_INI_fwrev:
        {
            Log.i(TAG, "setUiState STATE_INI_fwrev");
            if(!mService.read_uuid_read_26(mDevice)){
                mState=STATE_INI_swrev;
                setUiState();
                }
            break;
        }
        case STATE_INI_swrev:
        {
            Log.i(TAG, "setUiState STATE_INI_swrev");
            if(!mService.read_uuid_read_28(mDevice)){
                mState=STATE_INI_pnpid;
                setUiState();
                }
            break;
        }
        case STATE_INI_systemid:
        {
            Log.i(TAG, "setUiState STATE_INI_systemid");
            if(!mService.read_uuid_read_23(mDevice)){
                mState=STATE_INI_icdl;
                setUiState();
                }
            break;
        }
        case STATE_INI_icdl:
        {
            Log.i(TAG, "setUiState STATE_INI_icdl");
            if(!mService.read_uuid_read_2A(mDevice)){
                mState=STATE_INI_pnpid;
                setUiState();
                }
            break;
        }
        case STATE_INI_pnpid:
        {
            Log.i(TAG, "setUiState STATE_INI_pnpid");
            // When the last read cannot start, the indication is enabled at once so the chain
            // still reaches the ready broadcast.
            if(!mService.read_uuid_read_50(mDevice)){
                mService.enableHT2A1CIndication();
                }
            break;
        }
        default:
            Log.e(TAG, "wrong mState");
    }

}
private void setUiStateForBTOff()
{

}

@Override
public void onBackPressed() {
    {
        // Asks the service to disconnect only when a device was chosen. The main toolbox activity
        // is brought forward, reused if it is already in the task, before super finishes this one.
        if(mDevice !=null)
        {
            mService.disconnect();
        }
        Intent intent = new Intent(currentActobj, BleToolboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        currentActobj.startActivity(intent);
        super.onBackPressed();
    }
    
}

/**
 * Shows the text as a short toast.
 */
private void showMessage(String msg) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();        
}
}
