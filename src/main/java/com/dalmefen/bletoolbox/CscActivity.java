/*
 * Connects to a cycling speed and cadence sensor through CSCService, reads its setup values one at
 * a time, and then shows live wheel and crank counts with their timestamps. init() binds the
 * service and registers deviceStateListener with LocalBroadcastManager. Each service broadcast has
 * a handler that moves mState to a new step and calls setUiState, which sends the request for that
 * step, so every request waits for the previous reply. The chain runs through sensor location,
 * feature value, the device information reads, control point indication, control point reset and
 * notifications, and ends in STATE_READY. The device information strings are static fields passed
 * to CscInfActivity, and the scan button acts as connect or disconnect depending on mState.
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

/**
 * The screen class: all GATT work goes to the bound CSCService, and this class only orders the
 * requests and shows the replies on the UI thread.
 */
public class CscActivity extends Activity  {
    public static final String TAG = "CSC";
    Button btn_csc_scan;
    Button btn_csc_home;
    Button btn_csc_bckmain;
    Button btn_csc_help;
    Button btn_csc_inf;

    /**
     * Static handle on the most recently created instance, set in onCreate; the scan and back
     * handlers use it as the Context for their intents.
     */
    static public CscActivity currentActobj = null;
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * The mState codes only need to be distinct. The init chain follows the order set by the
     * broadcast handlers and setUiState, not numeric order, so STATE_INI_CP (25) comes after the
     * pnpid step.
     */
    private static final int STATE_READY = 22;
    private static final int CSC_PROFILE_CONNECTED = 20;
    private static final int CSC_PROFILE_DISCONNECTED = 21;
    private static final int STATE_INI_cscslval = 23; private static final int STATE_INI_cscfeatureval = 24; private static final int STATE_INI_CP = 25;
    private static final int STATE_INI_manfname = 30; private static final int STATE_INI_modelno = 31; private static final int STATE_INI_serialno = 32;
    private static final int STATE_INI_hwrev =33; private static final int STATE_INI_fwrev =34; private static final int STATE_INI_swrev =35;
    private static final int STATE_INI_systemid =36;private static final int STATE_INI_icdl =37;private static final int STATE_INI_pnpid =38;
    /**
     * Holds either a link state (connected, disconnected, ready) or the init step whose reply is
     * awaited. The broadcast handlers write it, and setUiState and the scan button read it.
     */
    public int mState = CSC_PROFILE_DISCONNECTED;
    /**
     * Flags value of the last DATA_AVAILABLE packet. It starts at 0, so when cscfeatureval is not
     * 3 the first packet with nonzero flags always redraws the sensor location image.
     */
    public int mcscfval = 0;
    /**
     * Sensor location byte from the GET_slval reply, reused as the image when the data flags are
     * not 1, 2 or 3.
     */
    public byte mcscslval = 0;

    /**
     * Static, so the values outlive this activity and are shared by every instance. A single space
     * means not yet read. The GET_ handlers overwrite them, with null when the service sent no
     * such extra.
     */
    public static String manfname_str=" ";public static String modelno_str=" ";public static String serialno_str=" ";
    public static String hwrev_str=" "; public static String fwrev_str=" "; public static String swrev_str=" ";
    public static String systemid_str=" "; public static String pnpid_str=" ";

    /**
     * Set in onServiceConnected and cleared in onDestroy; every request from setUiState and from
     * the handlers goes through it.
     */
    private CSCService  mService = null;
    /**
     * The chosen sensor, built from the address DeviceListActivity returns. The device information
     * reads take it as their argument.
     */
    private BluetoothDevice mDevice = null;
    /**
     * Adapter from BluetoothManager; onDestroy also checks it to know whether init ran and the
     * service was bound.
     */
    private BluetoothAdapter mBtAdapter = null;
    /**
     * First byte of the feature value, widened from a signed byte, so a first byte above 127
     * becomes negative. DATA_AVAILABLE tests it for exactly 3.
     */
    public int cscfeatureval = 0;

    /**
     * One receiver handles every service broadcast. Each action is tested in its own if, so the
     * branches are independent; a reply moves mState one step, then setUiState sends the next
     * request.
     */
    private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final Intent mIntent = intent;
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                BluetoothDevice device = mIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int devState = mIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                Log.i(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
                setUiState();
                if (device.equals(mDevice) && (devState == BluetoothDevice.BOND_NONE)) {
                    //device disconnected, remove unbonded  device
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mDevice = null;
                            setUiState();
                        }
                    });
                }}
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                final int state = mIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.i(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED" + "state is" +state);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (state == STATE_READY) {
                            mDevice = null;
                            mState =  CSC_PROFILE_DISCONNECTED;
                            setUiStateForBTOff();
                        }
                    }
                });
            }
            // Link is up: setUiState resets the readouts and disables scan and info until the init
            // chain finishes.
            if (action.equals("com.enzy.cscservice.GATT_CONNECTED")){
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "CSC_CONNECT_MSG");
                        mState = CSC_PROFILE_CONNECTED;
                        setUiState();
                    }
                });
            }
            // Link lost: the disconnected case restores the scan image, enables scan, disables
            // info and shows the location 1 image. mDevice is kept as it was.
            if (action.equals("com.enzy.cscservice.GATT_DISCONNECTED")){
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "CSC_DISCONNECT_MSG");
                        mState = CSC_PROFILE_DISCONNECTED;
                        setUiState();
                    }
                });
            }
            // Start of the init chain. The handler sets the first step, and setUiState then asks
            // the service for the sensor location.
            if (action.equals("com.enzy.cscservice.GATT_SERVICES_DISCOVERED")){
                mState = STATE_INI_cscslval;
                setUiState();
            }
            // Reply to the sensor location request. Once STATE_READY is reached, a repeated reply
            // only updates the image and does not restart the chain; before that, the next step is
            // the feature read.
            if (action.equals("com.enzy.cscservice.GET_slval")){
                byte[] tempcscslval = intent.getByteArrayExtra("com.enzy.cscservice.cscslval");
                mcscslval = tempcscslval[0];
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_slval" + mcscslval);
                        if(mState != STATE_READY)
                        {
                            mState = STATE_INI_cscfeatureval;
                        }
                        setUiState();
                        setCSCSensorLocation(mcscslval);
                    }
                });
            }
            // Reply to the feature request, keeping only the first byte of the array. Outside
            // STATE_READY the chain moves on to the STATE_INI_manfname step.
            if (action.equals("com.enzy.cscservice.GET_featureval")){
                byte[] tempFeature = intent.getByteArrayExtra("com.enzy.cscservice.cscfeatureval");
                cscfeatureval = tempFeature[0];
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_featureval");
                        if(mState != STATE_READY)
                        {
                            mState = STATE_INI_manfname;
                        }
                        setUiState();
                    }
                });
            }
            // The manufacturer reply arrives as raw bytes. setUiState sends the serial number
            // request before the bytes are decoded as UTF-8 into manfname_str, and the chain goes
            // straight to STATE_INI_serialno.
            if (action.equals("com.enzy.cscservice.GET_manfname")){
                final byte[] manfname = intent.getByteArrayExtra("com.enzy.ble.manfname");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_manfname");
                        mState = STATE_INI_serialno;
                        setUiState();
                        if (manfname != null) {
                            try {
                                manfname_str = new String(manfname,"UTF-8");
                                Log.i(TAG,"manfname =" + manfname_str);
                            } catch (Exception e) {Log.e(TAG, e.toString());}
                        }
                    }
                });
            }
            // The model reply also continues with the serial number step, so it joins the same
            // chain as the manufacturer reply.
            if (action.equals("com.enzy.cscservice.GET_modelno")){
                modelno_str  = intent.getStringExtra("com.enzy.ble.modelstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_modelno");
                        mState = STATE_INI_serialno;
                        setUiState();
                        if (modelno_str != null) {
                            try {
                                Log.i(TAG,"modelno =" + modelno_str);
                            } catch (Exception e) {Log.e(TAG, e.toString());}
                        }
                    }
                });
            }

            // Each string reply stores its value in the static field, names the next step and lets
            // setUiState send that read. The order is serial number, hardware, firmware, then
            // software revision.
            if (action.equals("com.enzy.cscservice.GET_serialno")){
                serialno_str  = intent.getStringExtra("com.enzy.ble.serialstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_serialno");
                        mState = STATE_INI_hwrev;
                        setUiState();
                        if (serialno_str != null) {
                            try {
                                Log.i(TAG,"serialno =" + serialno_str);
                            } catch (Exception e) {Log.e(TAG, e.toString());}
                        }
                    }
                });
            }

            if (action.equals("com.enzy.cscservice.GET_hwrev")){
                hwrev_str  = intent.getStringExtra("com.enzy.ble.hwrevstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_hwrev");
                        mState = STATE_INI_fwrev;
                        setUiState();
                        if (hwrev_str != null) {
                            try {
                                Log.i(TAG,"hwrev =" + hwrev_str);
                            } catch (Exception e) {Log.e(TAG, e.toString());}
                        }
                    }
                });
            }

            if (action.equals("com.enzy.cscservice.GET_fwrev")){
                fwrev_str  = intent.getStringExtra("com.enzy.ble.fwrevstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_fwrev");
                        mState = STATE_INI_swrev;
                        setUiState();
                        if (fwrev_str != null) {
                            try {
                                Log.i(TAG,"fwrev =" + fwrev_str);
                            } catch (Exception e) {Log.e(TAG, e.toString());}
                        }
                    }
                });
            }

            // After the software revision the chain goes straight to STATE_INI_pnpid. The systemid
            // and icdl steps only follow one another from their own handlers and setUiState cases.
            if (action.equals("com.enzy.cscservice.GET_swrev")){
                swrev_str  = intent.getStringExtra("com.enzy.ble.swrevstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_swrev");
                        mState = STATE_INI_pnpid;
                        setUiState();
                        if (swrev_str != null) {
                            try {
                                Log.i(TAG,"swrev =" + swrev_str);
                            } catch (Exception e) {Log.e(TAG, e.toString());}
                        }
                    }
                });
            }
            if (action.equals("com.enzy.cscservice.GET_systemid")){
                systemid_str  = intent.getStringExtra("com.enzy.ble.systemidstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_systemid");
                        mState = STATE_INI_icdl;
                        setUiState();
                        if (systemid_str != null) {
                            try {
                                Log.i(TAG,"systemid =" + systemid_str);
                            } catch (Exception e) {Log.e(TAG, e.toString());}
                        }
                    }
                });
            }
            // Reached after the systemid step; like the software revision reply, it continues with
            // the pnpid step.
            if (action.equals("com.enzy.cscservice.GET_icdl")){
                final byte[] icdl = intent.getByteArrayExtra("com.enzy.ble.icdl");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_icdl");
                        mState = STATE_INI_pnpid;
                        setUiState();
                        if (icdl != null) {
                            try {
                                Log.i(TAG,"icdl =" + icdl );
                            } catch (Exception e) {Log.e(TAG, e.toString());}
                        }
                    }
                });
            }

            // Last device information reply. Instead of changing mState, it asks the service to
            // turn on control point indications, and mState stays STATE_INI_pnpid until CP_RDY
            // arrives.
            if (action.equals("com.enzy.cscservice.GET_pnpid")){
                pnpid_str  = intent.getStringExtra("com.enzy.ble.pnpidstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_pnpid");
                        mService.enableCSCCPIndication(true);
                        if (pnpid_str != null) {
                            try {
                                Log.i(TAG,"pnpid =" +pnpid_str );
                            } catch (Exception e) {Log.e(TAG, e.toString());}
                        }
                    }
                });
            }

            // Indications are on; STATE_INI_CP makes setUiState reset the control point.
            if (action.equals("com.enzy.cscservice.CP_RDY")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "CP_RDY");
                        mState = STATE_INI_CP;
                        setUiState();
                    }
                });
            }


            // Reply to the control point reset: CSC notifications are turned on next, and SRV_RDY
            // then ends the chain.
            if (action.equals("com.enzy.cscservice.RST_CP")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "RST_CP");
                        mService.enableCSCNotification();
                    }
                });
            }

            // End of the init chain: the STATE_READY case enables the scan button, which now
            // disconnects, and the info button.
            if (action.equals("com.enzy.cscservice.SRV_RDY")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "SPS_RDY");
                        mState = STATE_READY;
                        setUiState();
                    }
                });
            }

            // Measurement packet. The flags say which counter pairs are valid, and any missing
            // extra reads as 0.
            if (action.equals("com.enzy.cscservice.DATA_AVAILABLE")) {
                final int cscfval = intent.getIntExtra("com.enzy.cscservice.cscfval",0);
                final int wheelval = intent.getIntExtra("com.enzy.cscservice.cscwheelval",0);
                final int wheeltimeval = intent.getIntExtra("com.enzy.cscservice.cscwheeltimeval",0);
                final int crankval = intent.getIntExtra("com.enzy.cscservice.csccrankval",0);
                final int cranktimeval = intent.getIntExtra("com.enzy.cscservice.csccranktimeval",0);
                runOnUiThread(new Runnable() {
                    public void run() {

                        // flag 1 = wheel data, 2 = crank data, 3 = both
                        if(cscfeatureval == 3)
                        {
                            // When the feature value is 3, every packet shows the location 11
                            // image whatever its flags are.
                            setCSCSensorLocation((byte) 11);
                        }
                        else { if(mcscfval != cscfval)
                            {
                                // Otherwise the image changes only when the flags differ from the
                                // last packet. Flags 1 shows image 12, 2 shows 6, 3 shows 11, and
                                // any other value falls back to the sensor location read earlier.
                                // For example, packets with flags 2, 2, 3 redraw on the first and
                                // third only.
                                mcscfval = cscfval;
                                switch (cscfval)
                                {
                                    case 1:
                                        setCSCSensorLocation((byte) 12);
                                        break;
                                    case 2:
                                        setCSCSensorLocation((byte) 6);
                                        break;
                                    case 3:
                                        setCSCSensorLocation((byte) 11);
                                        break;
                                    default:
                                        setCSCSensorLocation(mcscslval);
                                        break;
                                }
                            }
                        }

                        Log.i(TAG,"wheelval =" + wheelval);
                        Log.i(TAG,"wheeltimeStamp =" + wheeltimeval);

                        Log.i(TAG,"crankval =" + crankval);
                        Log.i(TAG,"craktimeval =" + cranktimeval);

                        TextView wheeltv = (TextView) findViewById(R.id.WheelValue);
                        TextView wheeltimetv = (TextView) findViewById(R.id.WheelTimeStamp);
                        TextView cranktv = (TextView) findViewById(R.id.CrankValue);
                        TextView cranktimetv = (TextView) findViewById(R.id.CrankTimeStamp);

                        // These are bit tests, so flags 3 updates both pairs. Timestamps are
                        // divided by 1024 and shown with three decimals: wheeltimeval 1536 shows
                        // as 1.500, and 2048 as 2.000.
                        if ((cscfval & 1) == 1) {
                            wheeltv.setText("" + wheelval);
                            wheeltimetv.setText("" + String.format("%.3f" , wheeltimeval/1024.0));
                        }

                        if ((cscfval & 2) == 2) {
                            cranktv.setText("" + crankval);
                            cranktimetv.setText("" + String.format("%.3f" , cranktimeval/1024.0));
                        }
                    }
                });
            }
            // The sensor lacks the CSC service: the user sees a toast and the service is told to
            // disconnect.
            if (action.equals("com.enzy.cscservice.DEVICE_DOES_NOT_SUPPORTED")) {
                showMessage("Device doesn't support CSC. Disconnecting");
                mService.disconnect();
            }
        }
    };
    //CSC service connected/disconnected
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Binding is done: the service reference the whole screen relies on is stored here, and a
        // failed initialize closes the activity.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((CSCService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }
        // The system calls this only when the service is lost unexpectedly, not on unbindService;
        // it clears the reference.
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };
    /**
     * Builds the screen, checks for BLE and an adapter, binds the service and registers the
     * receiver through init, then sets up the touch handlers. A missing adapter returns before
     * init, so nothing is bound or registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csc);

        currentActobj = this;

        // Reset so the first data packet is compared against 0 and the image is drawn afresh.
        mcscfval = 0;
        mcscslval = 0;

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

        init();

        btn_csc_scan = (Button) findViewById(R.id.btn_csc_scan);
        btn_csc_bckmain = (Button) findViewById(R.id.btn_csc_bckmain);
        btn_csc_home  = (Button) findViewById(R.id.btn_csc_home);
        btn_csc_inf = (Button) findViewById(R.id.btn_csc_inf);
        btn_csc_help = (Button) findViewById(R.id.btn_csc_help);
        // Info stays disabled until STATE_READY, once the device information has been read.
        btn_csc_inf.setEnabled(false);

        // A touch listener rather than a click listener. DOWN shows a pressed image that matches
        // what UP will do, UP acts, CANCEL and OUTSIDE restore the image, and any other action
        // returns false.
        findViewById(R.id.btn_csc_scan).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean retVal = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Non-short-circuit | of two booleans: true when the state is connected or
                        // ready, which means UP will disconnect.
                        if(((mState == CSC_PROFILE_CONNECTED)?true:false) | ((mState == STATE_READY)?true:false) )
                        {v.setBackgroundResource(R.drawable.but_disconnect_pressed);}
                        else {v.setBackgroundResource(R.drawable.but_scan_pressed);}
                        break;
                    case MotionEvent.ACTION_UP:
                        // With Bluetooth off, UP only asks the system to turn it on; the answer
                        // comes back in onActivityResult as REQUEST_ENABLE_BT.
                        if (!mBtAdapter.isEnabled()) {
                            Log.i(TAG, "onClick - BT not enabled yet");
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                            v.setBackgroundResource(R.drawable.but_scan);
                        } else {
                            // Only the connected, ready and disconnected states act here; during
                            // the init steps UP changes nothing.
                            if (((mState == CSC_PROFILE_CONNECTED)?true:false) | ((mState == STATE_READY)?true:false) )
                            {
                                v.setBackgroundResource(R.drawable.but_scan);
                                mService.disconnect();
                                btn_csc_inf.setEnabled(false);
                            } else if (mState == CSC_PROFILE_DISCONNECTED) {
                                //Connect button pressed, open DeviceListActivity class, with popup windows that scans for devices
                                Intent newIntent = new Intent(currentActobj, DeviceListActivity.class);
                                // The CSC service UUID is passed to DeviceListActivity as a
                                // one-element string array under this key.
                                Bundle mBundle = new Bundle();
                                String [] SCANUUID = {CSCService.CSC_SERVICE.toString()};
                                mBundle.putStringArray("com.ble.spservice.SRV_UUID", SCANUUID);
                                newIntent.putExtras(mBundle);
                                startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                                v.setBackgroundResource(R.drawable.but_scan_pressed);
                                // Disabled so a second device list cannot open. onActivityResult
                                // and onResume both call setUiState, whose disconnected case
                                // enables it again.
                                btn_csc_scan.setEnabled(false);


                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setBackgroundResource(R.drawable.but_scan);
                        break;
                    default:
                        retVal = false;
                        break;
                }
                return retVal;
            }
        });



        // Back-to-main button: same touch pattern as scan, but UP goes through onBackPressed, so a
        // chosen sensor is disconnected first.
        findViewById(R.id.btn_csc_bckmain).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean retVal = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.icon_home_g2x);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(0);
                        onBackPressed();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setBackgroundResource(0);
                        break;
                    default:
                        retVal = false;
                        break;
                }
                return retVal;
            }
        });

        // The home button only toggles its pressed image; UP does nothing else.
        findViewById(R.id.btn_csc_home).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean retVal = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.icon_csc_g2x);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(0);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setBackgroundResource(0);
                        break;
                    default:
                        retVal = false;
                        break;
                }
                return retVal;
            }
        });

        findViewById(R.id.btn_csc_inf).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean retVal = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.icon_info_g2x);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(0);
                        // The info screen gets a snapshot of the static device information
                        // strings. Its model entry is mDevice's getName, not modelno_str, or a
                        // single space when no device was chosen.
                        Intent intent = new Intent(CscActivity.this, CscInfActivity.class);
                        Bundle bundle = new Bundle();
                        if (mDevice != null) {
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
                        bundle.putInt("com.enzy.cscservice.cscfeatureval", cscfeatureval);
                        intent.putExtras(bundle);
                        //Open Csc_inf activity class
                        startActivity(intent);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setBackgroundResource(0);
                        break;
                    default:
                        retVal = false;
                        break;
                }
                return retVal;
            }
        });



        findViewById(R.id.btn_csc_help).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean retVal = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.icon_help_g2x);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(0);
                        Intent intent = new Intent(CscActivity.this, CscHelpActivity.class);
                        // CLEAR_TOP reuses a help screen already in the task by closing everything
                        // above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setBackgroundResource(0);
                        break;
                    default:
                        retVal = false;
                        break;
                }
                return retVal;
            }
        });
    }

    /**
     * Maps a sensor location code to an image. Codes 0 and 1 share the top-of-shoe image, and 14
     * and every unknown code show the chest image. The parameter is a signed byte, so codes above
     * 127 arrive negative and take the default branch. Callers pass either the sensor's own
     * location or a code picked from the data flags.
     */
    private void setCSCSensorLocation(byte CSCSensorLocationValue)
    {
        Log.i(TAG,"setCSCSensorLocation" + CSCSensorLocationValue);
        ImageView img = (ImageView)  findViewById(R.id.CSCSensorLocation);
        switch (CSCSensorLocationValue)
        {
            case 0:
                Log.i(TAG,"setCSCSensorLocation = Other");

                img.setImageResource(R.drawable.csc_location_top_of_shoe);
                break;

            case 1:
                Log.i(TAG,"setCSCSensorLocation = Top of shoe");
                img.setImageResource(R.drawable.csc_location_top_of_shoe);
                break;

            case 2:
                Log.i(TAG,"setCSCSensorLocation = In shoe");
                img.setImageResource(R.drawable.csc_location_in_shoe);
                break;

            case 3:
                Log.i(TAG,"setCSCSensorLocation = Hip");
                img.setImageResource(R.drawable.csc_location_hip);
                break;

            case 4:
                Log.i(TAG,"setCSCSensorLocation = Front Wheel");
                img.setImageResource(R.drawable.csc_location_front_wheel);
                break;

            case 5:
                Log.i(TAG,"setCSCSensorLocation = Left Crank");
                img.setImageResource(R.drawable.csc_location_left_crank);
                break;

            case 6:
                Log.i(TAG,"setCSCSensorLocation = Right Crank");
                img.setImageResource(R.drawable.csc_location_right_crank);
                break;

            case 7:
                Log.i(TAG,"setCSCSensorLocation = Left Pedal");
                img.setImageResource(R.drawable.csc_location_left_pedal);
                break;

            case 8:
                Log.i(TAG,"setCSCSensorLocation = Right Pedal");
                img.setImageResource(R.drawable.csc_location_right_pedal);
                break;

            case 9:
                Log.i(TAG,"setCSCSensorLocation = Front Hub");
                img.setImageResource(R.drawable.csc_location_front_hub);
                break;

            case 10:
                Log.i(TAG,"setCSCSensorLocation = Rear Dropout");
                img.setImageResource(R.drawable.csc_location_rear_dropout);
                break;

            case 11:
                Log.i(TAG,"setCSCSensorLocation = Chainstay");
                img.setImageResource(R.drawable.csc_location_chain_stay);
                break;

            case 12:
                Log.i(TAG,"setCSCSensorLocation = Rear Wheel");
                img.setImageResource(R.drawable.csc_location_rear_wheel);
                break;

            case 13:
                Log.i(TAG,"setCSCSensorLocation = Rear Hub");
                img.setImageResource(R.drawable.csc_location_rear_hub);
                break;

            case 14:
                Log.i(TAG,"setCSCSensorLocation = Chest");
                img.setImageResource(R.drawable.heart_location_chest);
                break;

            default:
                Log.i(TAG,"setCSCSensorLocation = reserved for future use");
                img.setImageResource(R.drawable.heart_location_chest);
                break;
        }
    }

    /**
     * Handles the two requests this screen starts. For device selection, the address comes back as
     * a String under EXTRA_DEVICE; it becomes the BluetoothDevice kept in mDevice for the device
     * information reads, and the service connects by address. Refusing to turn Bluetooth on closes
     * the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                //When the DeviceListActivity return, with the selected device address String
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                    Log.d(TAG, "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);
                    mService.connect(deviceAddress);
                    // mState is still disconnected at this point, so this call re-enables the scan
                    // button; GATT_CONNECTED switches the UI later.
                    setUiState();
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.i(TAG, "BT not enabled");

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
     * BIND_AUTO_CREATE creates the service if needed, but mService is only set later in
     * onServiceConnected, so nothing here may use it. The receiver is registered before any
     * connect request can be made.
     */
    private void init() {
        Log.d(TAG, "init() mService= " + mService);
        Intent bindIntent = new Intent(this, CSCService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateListener, makeGattUpdateIntentFilter());
    }
    /**
     * Lists the service actions deviceStateListener handles; a new action needs an entry here as
     * well as a branch in the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.enzy.cscservice.GATT_CONNECTED");
        intentFilter.addAction("com.enzy.cscservice.GATT_DISCONNECTED");
        intentFilter.addAction("com.enzy.cscservice.GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.enzy.cscservice.DATA_AVAILABLE");
        intentFilter.addAction("com.enzy.cscservice.DEVICE_DOES_NOT_SUPPORTED");
        intentFilter.addAction("com.enzy.cscservice.SRV_RDY");
        intentFilter.addAction("com.enzy.cscservice.CP_RDY");
        intentFilter.addAction("com.enzy.cscservice.RST_CP");
        intentFilter.addAction("com.enzy.cscservice.GET_slval");
        intentFilter.addAction("com.enzy.cscservice.GET_featureval");
        intentFilter.addAction("com.enzy.cscservice.GET_manfname");
        intentFilter.addAction("com.enzy.cscservice.GET_modelno");
        intentFilter.addAction("com.enzy.cscservice.GET_serialno");
        intentFilter.addAction("com.enzy.cscservice.GET_hwrev");
        intentFilter.addAction("com.enzy.cscservice.GET_fwrev");
        intentFilter.addAction("com.enzy.cscservice.GET_swrev");
        intentFilter.addAction("com.enzy.cscservice.GET_systemid");
        intentFilter.addAction("com.enzy.cscservice.GET_icdl");
        intentFilter.addAction("com.enzy.cscservice.GET_pnpid");
        return intentFilter;
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart() mService= " + mService);
    }
    /**
     * Tears down in reverse of setup: the receiver first so no late broadcast reaches the screen,
     * then the binding, then the service is asked to stop itself.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateListener);
        } catch (Exception e) {
            Log.e(TAG, e.toString());}
        // the service is only bound when a Bluetooth adapter was found
        if (mBtAdapter != null) {
        unbindService(mServiceConnection);
        }
        if (mService != null) {
        mService.stopSelf();
        }
        mService = null;
        super.onDestroy();
        // After super.onDestroy, unbindDrawables releases drawable callbacks and child views of
        // the main layout.
        unbindDrawables(findViewById(R.id.linearLayoutCscDataMain));
        System.gc();


    }
    /**
     * Walks the view tree depth first, detaching each background's callback and then removing the
     * children of each group. AdapterView is skipped because it does not support removeAllViews.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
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
     * Runs after onActivityResult when returning from another screen, so setUiState here brings
     * the buttons back in line with mState. setUiState is more than a redraw, though: in an init
     * step it sends that step's request again, and in the connected state it shows the toast
     * again.
     */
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
     * Acts on mState: the link states set the buttons, and each init step asks the service for one
     * value. When a request call returns false, no reply is awaited, so the step advances and
     * setUiState recurses at once. On true the state stays and the matching broadcast moves it on.
     * For example, if the serial and hardware reads both return false, one call at
     * STATE_INI_serialno runs straight through to the firmware read.
     */
    private void setUiState() {
        Log.i(TAG, "... setUiState.mState " + mState);
        switch(mState) {
            case CSC_PROFILE_CONNECTED:
                // Reads mDevice's name, so this case relies on a device having been chosen in
                // onActivityResult.
                Log.i(TAG, "setUiState STATE_CONNECTED::device name" + mDevice.getName());
                btn_csc_scan.setBackgroundResource(R.drawable.but_disconnect);
                btn_csc_scan.setEnabled(false);
                btn_csc_inf.setEnabled(false);


                TextView wheeltv = (TextView) findViewById(R.id.WheelValue);
                TextView wheeltimetv = (TextView) findViewById(R.id.WheelTimeStamp);
                TextView cranktv = (TextView) findViewById(R.id.CrankValue);
                TextView cranktimetv = (TextView) findViewById(R.id.CrankTimeStamp);

                // The readouts return to their placeholder strings so values from an earlier
                // sensor are not shown.
                wheeltv.setText(R.string.WheelValue);
                wheeltimetv.setText(R.string.WheelTimeStampValue);
                cranktv.setText(R.string.CrankValue);
                cranktimetv.setText(R.string.CrankTimeStampValue);

                showMessage("connecting ...");
                break;
            case CSC_PROFILE_DISCONNECTED:
                Log.i(TAG, "setUiState disconnected");
                btn_csc_scan.setBackgroundResource(R.drawable.but_scan);
                // The disconnected state always shows the location 1 image.
                setCSCSensorLocation((byte) 1);
                btn_csc_scan.setEnabled(true);
                btn_csc_inf.setEnabled(false);
                break;
            case STATE_READY:
                Log.i(TAG, "setUiState STATE_READY");
                btn_csc_scan.setEnabled(true);
                btn_csc_inf.setEnabled(true);
                break;
            //first  read cscsensor location value (byte) from ble cycling speed and cadence sensor
            case STATE_INI_cscslval:
                Log.i(TAG, "setUiState STATE_INI_cscslval");
                if(mService.getCSCSensorLoc() == false) {
                    mState = STATE_INI_cscfeatureval;
                    setUiState();
                }
                break;
            //Second  read cscfeatureval Value (byte) from ble cycling speed and cadence sensor
            case STATE_INI_cscfeatureval:
                Log.i(TAG, "setUiState STATE_INI_cscfeatureval");
                if(mService.getCSCFeature() == false) {
                    mState = STATE_INI_manfname;
                    setUiState();
                }
                break;
            // finally reset the control point, falling back to enabling notifications
            case STATE_INI_CP :

                Log.i(TAG, "setUiState STATE_INI_CP");

                if(mService.ResetControlPoint() == false )
                {
                    mService.enableCSCNotification();
                }

                break;

            //Thirdly read the device information values from ble cycling speed and cadence sensor
            case STATE_INI_manfname:
                Log.i(TAG, "setUiState STATE_INI_manfname");
                if(mService.read_uuid_read_29(mDevice) == false) {
                    mState = STATE_INI_serialno;
                    setUiState();
                }
                break;

            case STATE_INI_modelno:
                Log.i(TAG, "setUiState STATE_INI_modelno");
                if(mService.read_uuid_read_24(mDevice) == false) {
                    mState = STATE_INI_serialno;
                    setUiState();
                }
                break;
            case STATE_INI_serialno:
                Log.i(TAG, "setUiState STATE_INI_serialno");
                if(mService.read_uuid_read_25(mDevice) == false) {
                    mState = STATE_INI_hwrev;
                    setUiState();
                }
                break;
            case STATE_INI_hwrev:
                Log.i(TAG, "setUiState STATE_INI_hwrev");
                if(mService.read_uuid_read_27(mDevice) == false) {
                    mState = STATE_INI_fwrev;
                    setUiState();
                }
                break;
            case STATE_INI_fwrev:
                Log.i(TAG, "setUiState STATE_INI_fwrev");
                if(mService.read_uuid_read_26(mDevice) == false) {
                    mState = STATE_INI_swrev;
                    setUiState();
                }
                break;

            case STATE_INI_swrev:
                Log.i(TAG, "setUiState STATE_INI_swrev");
                if(mService.read_uuid_read_28(mDevice) == false) {
                    mState = STATE_INI_pnpid;
                    setUiState();
                }
                break;

            case STATE_INI_systemid:
                Log.i(TAG, "setUiState STATE_INI_systemid");
                if(mService.read_uuid_read_23(mDevice) == false) {
                    mState = STATE_INI_icdl;
                    setUiState();
                }
                break;

            case STATE_INI_icdl:
                Log.i(TAG, "setUiState STATE_INI_icdl");
                if(mService.read_uuid_read_2A(mDevice) == false) {
                    mState = STATE_INI_pnpid;
                    setUiState();
                }
                break;

            case STATE_INI_pnpid:
                Log.i(TAG, "setUiState STATE_INI_pnpid");
                // Without a PnP ID the control point indications go on here, as the GET_pnpid
                // handler does; CP_RDY then leads to STATE_INI_CP.
                if(mService.read_uuid_read_50(mDevice) == false) {
                    mService.enableCSCCPIndication(true);
                }
                break;
            default:
                Log.e(TAG, "wrong mState");
                break;
        }
    }

    private void setUiStateForBTOff()
    {


    }

    /**
     * Disconnects only when a device was chosen. It then brings BleToolboxActivity forward with
     * REORDER_TO_FRONT, reusing an instance already in the task, and lets super finish this
     * screen.
     */
    @Override
    public void onBackPressed() {
        //Disconnect from Ble Cycling Speed and Cadence sensor if pressed back button
        if (mDevice != null) {
            mService.disconnect();
        }
        Intent intent = new Intent(currentActobj, BleToolboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        currentActobj.startActivity(intent);
        super.onBackPressed();
    }
    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


}
