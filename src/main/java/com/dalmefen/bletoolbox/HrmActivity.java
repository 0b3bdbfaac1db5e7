/*
 * Drives a heart rate sensor screen through a state machine held in mState. init binds HRPService
 * and registers deviceStateListener for its local broadcasts; the scan button opens
 * DeviceListActivity, and onActivityResult connects to the chosen address. Each service broadcast
 * updates mState on the UI thread and calls setUiState, which starts the next GATT read, so steps
 * advance one reply at a time until SRV_RDY marks the screen ready. Measurement broadcasts then
 * update the heart rate, energy expended and contact images, and the device information strings
 * kept in static fields feed the info screen.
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

import java.util.ArrayList;

/**
 * Screen for one heart rate sensor. It binds HRPService, listens for the service's local
 * broadcasts, and walks through a read sequence after connecting: body sensor location, the
 * device information strings, then the energy expended reset before the measurement
 * notification. It shows the heart rate, the energy expended, the sensor contact and the body
 * sensor location, and it offers scan/disconnect, info, help and back buttons.
 */
public class HrmActivity extends Activity {
    public static final String TAG = "HRM";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them and logs any
     * other code.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_INFO = 3;
    private static final int REQUEST_HELP = 4;
    /**
     * Holds one of the profile or read-step constants below. setUiState switches on it.
     */
    public int mState = HRP_PROFILE_DISCONNECTED;
    /**
     * Sensor contact status from flag bits 1-2: 0 and 1 not supported, 2 supported but not
     * detected, 3 supported and detected.
     */
    public int mContact = 0;
    /**
     * Set in onCreate; the touch listeners and onBackPressed use it as the Context for new intents
     * and to start activities.
     */
    public static HrmActivity currentActobj;
    /**
     * Static device information strings, passed to the info screen. They start as a single space.
     */
    public static String manfname_str = " ";
    public static String modelno_str  = " ";
    public static String serialno_str = " ";
    public static String hwrev_str    = " ";
    public static String fwrev_str    = " ";
    public static String swrev_str    = " ";
    public static String systemid_str = " ";
    public static String pnpid_str    = " ";

    Button btn_hrm_bckmain;
    Button btn_hrm_home;
    Button btn_hrm_scan;
    Button btn_hrm_inf;
    Button btn_hrm_help;

    /**
     * Profile states and read steps share one int space; the values must stay distinct because
     * setUiState switches on them, and nothing in the code depends on their numeric order.
     */
    private static final int HRP_PROFILE_CONNECTED = 20;
    private static final int HRP_PROFILE_DISCONNECTED = 21;
    private static final int STATE_READY = 22;
    private static final int STATE_INI_bslval = 23;
    private static final int STATE_INI_RST = 24;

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
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy; the receiver
     * and buttons call it directly.
     */
    private HRPService mService = null;
    /**
     * The device picked in the device list; cleared when its bond is removed. onBackPressed and
     * the info button test it.
     */
    private BluetoothDevice mDevice = null;
    private BluetoothAdapter mBtAdapter = null;

    /**
     * Each action is tested in its own if, so exactly one branch runs per intent. Branches that
     * change views or mState post their work to the UI thread.
     */
    private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Intent mIntent = intent;
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = mIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int devState = mIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                Log.d(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
                setUiState();
                // Only losing the bond of the selected device clears mDevice; other devices' bond
                // changes just redraw the UI.
                if ((device.equals(mDevice)) && devState == BluetoothDevice.BOND_NONE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDevice = null;
                            setUiState();
                        }
                    });
                }
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = mIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED" + "state is" + state);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (state == STATE_READY) {
                            mDevice = null;
                            mState = HRP_PROFILE_DISCONNECTED;
                            setUiStateForBTOff();
                        }
                    }
                });
            }
            // A connection alone only shows the connecting state; reads wait for the service
            // discovery broadcast.
            if (action.equals("com.enzy.hrpservice.GATT_CONNECTED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "HRP_CONNECT_MSG");
                        mState = HRP_PROFILE_CONNECTED;
                        setUiState();
                    }
                });
            }
            // A disconnect returns to the disconnected state from any read step, and setUiState
            // then re-enables scanning and disables the info button.
            if (action.equals("com.enzy.hrpservice.GATT_DISCONNECTED")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "HRP_DISCONNECT_MSG");
                        mState = HRP_PROFILE_DISCONNECTED;
                        setUiState();
                    }
                });
            }
            // Service discovery starts the read sequence with the body sensor location.
            if (action.equals("com.enzy.hrpservice.GATT_SERVICES_DISCOVERED")) {
                // Runs directly rather than posted; LocalBroadcastManager delivers its broadcasts
                // on the main thread, so setUiState still runs on the UI thread here.
                mState = STATE_INI_bslval;
                setUiState();
            }
            if (action.equals("com.enzy.hrpservice.GET_bslval")) {
                // Only the first byte is used, as the location code passed to
                // setBodySensorLocation.
                final byte[] bslval = intent.getByteArrayExtra("com.enzy.hrpservice.bslval");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "GET_bslval");
                        // A late location reply after STATE_READY only updates the image.
                        if (mState != STATE_READY) {
                            mState = STATE_INI_manfname;
                        }
                        setUiState();
                        // The image is updated after setUiState has already started the next read,
                        // so the next request goes out before the view update.
                        setBodySensorLocation(bslval[0]);
                    }
                });
            }
            // Each reply stores its value and sets mState to the next step: manufacturer name,
            // serial number, hardware, firmware and software revision, then PnP ID.
            if (action.equals("com.enzy.hrpservice.GET_manfname")) {
                // Unlike the other information replies, the name comes as a byte array under its
                // own key and is decoded below.
                final byte[] manfname = intent.getByteArrayExtra("com.enzy.ble.manfname");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_manfname");
                        mState = STATE_INI_serialno;
                        setUiState();
                        if (manfname != null) {
                            try {
                                // The manufacturer name arrives as raw bytes and is decoded as
                                // UTF-8.
                                manfname_str = new String(manfname, "UTF-8");
                                Log.i(TAG, "manfname =" + manfname_str);
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_modelno")) {
                // The string is stored on the receiver thread before posting; a missing extra
                // leaves the static field null, and the null check below only guards the log line.
                modelno_str = intent.getStringExtra("com.enzy.ble.modelstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_modelno");
                        mState = STATE_INI_serialno;
                        setUiState();
                        if (modelno_str != null) {
                            Log.i(TAG, "modelno =" + modelno_str);
                        }
                    }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_serialno")) {
                serialno_str = intent.getStringExtra("com.enzy.ble.serialstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_serialno");
                        // As in every reply handler, the next step is set before setUiState, and
                        // setUiState starts that read; its reply re-enters this receiver.
                        mState = STATE_INI_hwrev;
                        setUiState();
                        if (serialno_str != null) {
                            Log.i(TAG, "serialno =" + serialno_str);
                        }
                    }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_hwrev")) {
                hwrev_str = intent.getStringExtra("com.enzy.ble.hwrevstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_hwrev");
                        mState = STATE_INI_fwrev;
                        setUiState();
                        if (hwrev_str != null) {
                            Log.i(TAG, "hwrev =" + hwrev_str);
                        }
                    }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_fwrev")) {
                fwrev_str = intent.getStringExtra("com.enzy.ble.fwrevstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_fwrev");
                        mState = STATE_INI_swrev;
                        setUiState();
                        if (fwrev_str != null) {
                            Log.i(TAG, "fwrev =" + fwrev_str);
                        }
                    }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_swrev")) {
                swrev_str = intent.getStringExtra("com.enzy.ble.swrevstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_swrev");
                        // The software revision step goes straight to the PnP ID step.
                        mState = STATE_INI_pnpid;
                        setUiState();
                        if (swrev_str != null) {
                            Log.i(TAG, "swrev =" + swrev_str);
                        }
                    }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_systemid")) {
                systemid_str = intent.getStringExtra("com.enzy.ble.systemidstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_systemid");
                        mState = STATE_INI_icdl;
                        setUiState();
                    }
                });
            }
            if (action.equals("com.enzy.hrpservice.GET_icdl")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_icdl");
                        mState = STATE_INI_pnpid;
                        setUiState();
                    }
                });
            }
            // The PnP ID reply ends the read sequence. The energy expended reset comes next, and
            // its RST_ENG broadcast turns on the measurement notification.
            if (action.equals("com.enzy.hrpservice.GET_pnpid")) {
                pnpid_str = intent.getStringExtra("com.enzy.ble.pnpidstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_pnpid");
                        mState = STATE_INI_RST;
                        setUiState();
                        if (pnpid_str != null) {
                            Log.i(TAG, "pnpid =" + pnpid_str);
                        }
                    }
                });
            }
            if (action.equals("com.enzy.hrpservice.RST_ENG")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "RST_ENG");
                        mService.enableHRMNotification();
                    }
                });
            }
            // Only this broadcast moves the screen to STATE_READY.
            if (action.equals("com.enzy.hrpservice.SRV_RDY")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "SRV_RDY");
                        // Reaching STATE_READY enables both the scan and info buttons through
                        // setUiState.
                        mState = STATE_READY;
                        setUiState();
                    }
                });
            }
            if (action.equals("com.enzy.hrpservice.DATA_AVAILABLE")) {
                // A missing rate or flags extra shows as 0; energy defaults to -1 instead so its
                // absence can be told apart from a real zero.
                final int hrmfval = intent.getIntExtra("com.enzy.hrpservice.hrmfval", 0);
                final int hrmval = intent.getIntExtra("com.enzy.hrpservice.hrmval", 0);
                final int eeval = intent.getIntExtra("com.enzy.hrpservice.eeval", -1);
                // The RR intervals are only logged; no view shows them.
                final ArrayList<Integer> rrval = intent.getIntegerArrayListExtra("com.enzy.hrpservice.rrval");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i(TAG, "hrmfval =" + hrmfval);
                        Log.i(TAG, "hrmval =" + hrmval);
                        Log.i(TAG, "eeval =" + eeval);
                        Log.i(TAG, "rrval =" + String.valueOf(rrval));

                        // Views are looked up on each measurement rather than cached in fields.
                        TextView hrmtv = (TextView) findViewById(R.id.HeartRateValue);
                        hrmtv.setText("" + hrmval);
                        // -1 marks an absent energy expended field; the shown value stays.
                        if (eeval != -1) {
                            TextView eetv = (TextView) findViewById(R.id.EnergyExpended);
                            eetv.setText("" + eeval);
                        }
                        // Bits 1 and 2 of the flags, as HRPService computes them.
                        mContact = (hrmfval & 6) / 2;
                        setContact(mContact);
                    }
                });
            }
            // A device reported as unsupported is disconnected. The disconnect broadcast then
            // resets the screen.
            if (action.equals("com.enzy.hrpservice.DEVICE_DOES_NOT_SUPPORTED")) {
                showMessage("Device doesn't support HRP. Disconnecting");
                mService.disconnect();
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast requires the service to run in this process and return its
            // HRPService.LocalBinder.
            mService = ((HRPService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            // If initialize fails the screen closes, since every later step calls into the
            // service.
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        // Android calls this when the connection is lost, not on unbind, so onDestroy clears
        // mService itself as well.
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hrm);
        currentActobj = this;
        // Contact starts as not supported until the first measurement arrives.
        mContact = 0;

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();

        // Returning before init means the service is never bound in this case; onDestroy checks
        // mBtAdapter before unbinding for that reason.
        if (mBtAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Binding and receiver registration come before the buttons are looked up; since
        // broadcasts are delivered on the main thread, none is handled before onCreate returns and
        // the button fields are set.
        init();

        btn_hrm_scan = (Button) findViewById(R.id.btn_hrm_scan);
        btn_hrm_bckmain = (Button) findViewById(R.id.btn_hrm_bckmain);
        btn_hrm_home = (Button) findViewById(R.id.btn_hrm_home);
        btn_hrm_inf = (Button) findViewById(R.id.btn_hrm_inf);
        btn_hrm_help = (Button) findViewById(R.id.btn_hrm_help);

        // The info button stays disabled until the read sequence reaches STATE_READY.
        btn_hrm_inf.setEnabled(false);
        ((Button) findViewById(R.id.btn_hrm_scan)).setOnTouchListener(new View.OnTouchListener() {
            // Touch listeners are used instead of click listeners so each button can swap to a
            // pressed image on down and act on up; returning true consumes the gesture.
            public boolean onTouch(View v, MotionEvent event) {
                boolean bool = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Uses the non-short-circuit |; both sides are plain int comparisons, so
                        // the result is the same as with ||.
                        if (mState == HRP_PROFILE_CONNECTED | mState == STATE_READY) {
                            v.setBackgroundResource(R.drawable.but_disconnect_pressed);
                        } else {
                            v.setBackgroundResource(R.drawable.but_scan_pressed);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        // With Bluetooth off, a press asks the system to enable it instead of
                        // scanning, and the result arrives as REQUEST_ENABLE_BT.
                        if (!mBtAdapter.isEnabled()) {
                            Log.i(TAG, "onClick - BT not enabled yet");
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                            v.setBackgroundResource(R.drawable.but_scan);
                        } else {
                            // While connected or ready, a press disconnects. While disconnected,
                            // it opens the device list. During the read steps it does nothing.
                            if (mState == HRP_PROFILE_CONNECTED | mState == STATE_READY) {
                                // The image changes at once, but mState stays until the
                                // GATT_DISCONNECTED broadcast arrives.
                                v.setBackgroundResource(R.drawable.but_scan);
                                mService.disconnect();
                                btn_hrm_inf.setEnabled(false);
                            } else if (mState == HRP_PROFILE_DISCONNECTED) {
                                Intent newIntent = new Intent(HrmActivity.currentActobj, DeviceListActivity.class);
                                Bundle mBundle = new Bundle();
                                // The device list is asked to show only devices advertising the
                                // HRP service UUID.
                                String[] SCANUUID = {HRPService.HRP_SERVICE.toString()};
                                mBundle.putStringArray("com.ble.spservice.SRV_UUID", SCANUUID);
                                newIntent.putExtras(mBundle);
                                startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                                v.setBackgroundResource(R.drawable.but_scan_pressed);
                                // The scan button stays disabled while the list is open; on
                                // return, onResume calls setUiState, whose disconnected case
                                // enables it again.
                                btn_hrm_scan.setEnabled(false);
                            }
                        }
                        break;
                    }
                    // Cancel or outside only restores the idle image without acting.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    {
                        v.setBackgroundResource(R.drawable.but_scan);
                        break;
                    }
                    default:
                    {
                        // Other actions, such as moves, are not consumed.
                        bool = false;
                        break;
                    }
                }
                return bool;
            }
        });
        ((Button) findViewById(R.id.btn_hrm_bckmain)).setOnTouchListener(new View.OnTouchListener() {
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
                        // Resource id 0 clears the background, removing the pressed image.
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
        ((Button) findViewById(R.id.btn_hrm_home)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean bool = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // The home button only toggles its pressed image; no action runs on
                        // release.
                        v.setBackgroundResource(R.drawable.icon_hrm_g2x);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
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
        ((Button) findViewById(R.id.btn_hrm_inf)).setOnTouchListener(new View.OnTouchListener() {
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
                        Intent intent = new Intent(currentActobj, HrmInfActivity.class);
                        Bundle bundle = new Bundle();
                        // The model field passed to the info screen is the device name, not
                        // modelno_str; a blank space is sent when no device is selected.
                        if (mDevice != null) {
                            bundle.putString("com.enzy.ble.modelstring", mDevice.getName());
                        } else {
                            bundle.putString("com.enzy.ble.modelstring", " ");
                        }
                        // The static strings start as a single space, so values never read show as
                        // blank; a reply whose extra was missing leaves null here.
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
        ((Button) findViewById(R.id.btn_hrm_help)).setOnTouchListener(new View.OnTouchListener() {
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
                        Intent intent = new Intent(currentActobj, HrmHelpActivity.class);
                        // CLEAR_TOP brings an existing help screen in this task forward and closes
                        // anything above it, instead of stacking a new copy.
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

    /**
     * Maps the body sensor location code to an image: 1 chest, 2 wrist, 3 finger, 4 hand, 5 ear
     * lobe, 6 foot. Other codes show the chest image.
     */
    private void setBodySensorLocation(byte bslValue) {
        ImageView img = (ImageView) findViewById(R.id.BodySensorLocation);
        // Switches on the signed byte, so any code outside 2 to 6, including values above 127 that
        // arrive negative, shows the chest image.
        switch (bslValue) {
            case (byte) 2:
                img.setImageResource(R.drawable.heart_location_wrist);
                break;
            case (byte) 3:
                img.setImageResource(R.drawable.heart_location_finger);
                break;
            case (byte) 4:
                img.setImageResource(R.drawable.heart_location_hand);
                break;
            case (byte) 5:
                img.setImageResource(R.drawable.heart_location_earlobe);
                break;
            case (byte) 6:
                img.setImageResource(R.drawable.heart_location_foot);
                break;
            default:
                img.setImageResource(R.drawable.heart_location_chest);
                break;
        }
    }

    /**
     * 0 and 1: contact not supported; 2: supported, not detected; 3: supported and detected.
     */
    private void setContact(int contact) {
        ImageView imgSupported = (ImageView) findViewById(R.id.ContactSupported);
        ImageView imgDetected = (ImageView) findViewById(R.id.ContactDetected);
        // Example: 3 shows supported and detected; 2 shows supported and undetected; 0 or 1 show
        // unsupported and undetected.
        if (contact >= 2) {
            imgSupported.setImageResource(R.drawable.heart_contact_supported);
        } else {
            imgSupported.setImageResource(R.drawable.heart_contact_unsupported);
        }
        if (contact == 3) {
            imgDetected.setImageResource(R.drawable.heart_contact_detected);
        } else {
            imgDetected.setImageResource(R.drawable.heart_contact_undetected);
        }
    }

    /**
     * Only REQUEST_SELECT_DEVICE and REQUEST_ENABLE_BT are started for a result in this file; a
     * cancelled device list returns no data and is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Rebuilds the device from the address string returned by DeviceListActivity.
                    mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                    Log.d(TAG, "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);
                    // The connect outcome arrives later as a broadcast; until then mState stays
                    // disconnected, so the setUiState call below only redraws the disconnected UI.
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
                    // Refusing to enable Bluetooth closes the screen.
                    finish();
                }
                break;
            case REQUEST_INFO:
                Log.i(TAG, "REQUEST_INFO");
                finishActivity(REQUEST_INFO);
                break;
            case REQUEST_HELP:
                Log.i(TAG, "REQUEST_HELP");
                finishActivity(REQUEST_HELP);
                break;
            default:
                Log.e(TAG, "wrong requst Code");
                break;
        }
    }

    /**
     * Called once from onCreate after the adapter check. mService stays null until
     * onServiceConnected runs, which happens after onCreate returns.
     */
    private void init() {
        Log.d(TAG, "init() mService= " + mService);
        Intent bindIntent = new Intent(this, HRPService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateListener, makeGattUpdateIntentFilter());
    }

    /**
     * Every action handled in deviceStateListener must be listed here, or LocalBroadcastManager
     * never delivers it to the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.enzy.hrpservice.GATT_CONNECTED");
        intentFilter.addAction("com.enzy.hrpservice.GATT_DISCONNECTED");
        intentFilter.addAction("com.enzy.hrpservice.GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.enzy.hrpservice.DATA_AVAILABLE");
        intentFilter.addAction("com.enzy.hrpservice.DEVICE_DOES_NOT_SUPPORTED");
        intentFilter.addAction("com.enzy.hrpservice.SRV_RDY");
        intentFilter.addAction("com.enzy.hrpservice.RST_ENG");
        intentFilter.addAction("com.enzy.hrpservice.GET_bslval");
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
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Failures are logged and ignored so the rest of the teardown still runs.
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
        // Cleared so no later callback on this instance reaches the stopped service.
        mService = null;
        super.onDestroy();
        // Runs after super.onDestroy; detaches drawable callbacks and empties the view tree under
        // the main layout.
        unbindDrawables(findViewById(R.id.linearLayoutHrmDataMain));
        System.gc();
    }

    /**
     * Recursive: clears each background drawable's callback so it no longer refers to its view,
     * then removes the children. AdapterView subclasses are skipped because their removeAllViews
     * throws.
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
        // Asks again for Bluetooth each time the screen resumes while it is off; the result
        // arrives as REQUEST_ENABLE_BT.
        if (!mBtAdapter.isEnabled()) {
            Log.i(TAG, "onResume - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        // Redraws from mState on every resume; while in a read step this starts that step's read
        // again.
        setUiState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // State machine: after service discovery the body sensor location and the device information
    // characteristics are read one by one; a read that cannot be started moves on to the next
    // step. The energy expended reset comes last, before the notification is enabled.
    private void setUiState() {
        Log.d(TAG, "... setUiState.mState " + mState);
        // Read steps call setUiState again when a read cannot be started, so several steps can be
        // skipped in one call; the chain always ends at STATE_INI_RST, which does not recurse.
        switch (mState) {
            case HRP_PROFILE_CONNECTED:
            {
                Log.i(TAG, "setUiState STATE_CONNECTED::device name" + mDevice.getName());
                btn_hrm_scan.setBackgroundResource(R.drawable.but_disconnect);
                btn_hrm_scan.setEnabled(false);
                btn_hrm_inf.setEnabled(false);
                showMessage("connecting ...");
                break;
            }
            case HRP_PROFILE_DISCONNECTED:
            {
                Log.i(TAG, "setUiState disconnected");
                btn_hrm_scan.setBackgroundResource(R.drawable.but_scan);
                // Code 0 falls to the default case, resetting the location image to the chest.
                setBodySensorLocation((byte) 0x00);
                btn_hrm_scan.setEnabled(true);
                btn_hrm_inf.setEnabled(false);
                break;
            }
            case STATE_READY:
            {
                Log.i(TAG, "setUiState STATE_READY");
                btn_hrm_scan.setEnabled(true);
                btn_hrm_inf.setEnabled(true);
                break;
            }
            case STATE_INI_bslval:
            {
                Log.i(TAG, "setUiState STATE_INI_bslval");
                if (!mService.getBodySensorLoc()) {
                    mState = STATE_INI_manfname;
                    setUiState();
                }
                break;
            }
            case STATE_INI_manfname:
            {
                Log.i(TAG, "setUiState STATE_INI_manfname");
                // A false return means no read was started, so no reply will come; the machine
                // therefore moves straight to the next step.
                if (!mService.read_uuid_read_29(mDevice)) {
                    mState = STATE_INI_serialno;
                    setUiState();
                }
                break;
            }
            case STATE_INI_modelno:
            {
                Log.i(TAG, "setUiState STATE_INI_modelno");
                if (!mService.read_uuid_read_24(mDevice)) {
                    mState = STATE_INI_serialno;
                    setUiState();
                }
                break;
            }
            case STATE_INI_serialno:
            {
                Log.i(TAG, "setUiState STATE_INI_serialno");
                if (!mService.read_uuid_read_25(mDevice)) {
                    mState = STATE_INI_hwrev;
                    setUiState();
                }
                break;
            }
            case STATE_INI_hwrev:
            {
                Log.i(TAG, "setUiState STATE_INI_hwrev");
                if (!mService.read_uuid_read_27(mDevice)) {
                    mState = STATE_INI_fwrev;
                    setUiState();
                }
                break;
            }
            case STATE_INI_fwrev:
            {
                Log.i(TAG, "setUiState STATE_INI_fwrev");
                if (!mService.read_uuid_read_26(mDevice)) {
                    mState = STATE_INI_swrev;
                    setUiState();
                }
                break;
            }
            case STATE_INI_swrev:
            {
                Log.i(TAG, "setUiState STATE_INI_swrev");
                if (!mService.read_uuid_read_28(mDevice)) {
                    mState = STATE_INI_pnpid;
                    setUiState();
                }
                break;
            }
            case STATE_INI_systemid:
            {
                Log.i(TAG, "setUiState STATE_INI_systemid");
                if (!mService.read_uuid_read_23(mDevice)) {
                    mState = STATE_INI_icdl;
                    setUiState();
                }
                break;
            }
            case STATE_INI_icdl:
            {
                Log.i(TAG, "setUiState STATE_INI_icdl");
                if (!mService.read_uuid_read_2A(mDevice)) {
                    mState = STATE_INI_pnpid;
                    setUiState();
                }
                break;
            }
            case STATE_INI_pnpid:
            {
                Log.i(TAG, "setUiState STATE_INI_pnpid");
                // Last information step; whether the read starts or not, STATE_INI_RST follows,
                // here or in the GET_pnpid handler.
                if (!mService.read_uuid_read_50(mDevice)) {
                    mState = STATE_INI_RST;
                    setUiState();
                }
                break;
            }
            // If the reset cannot be started, the notification is enabled directly. Otherwise the
            // RST_ENG broadcast enables it.
            case STATE_INI_RST:
            {
                Log.i(TAG, "setUiState STATE_INI_RST");
                if (!mService.ResetEnergyExpended()) {
                    mService.enableHRMNotification();
                }
                break;
            }
            default:
                Log.e(TAG, "wrong mState");
        }
    }

    private void setUiStateForBTOff() {

    }

    @Override
    public void onBackPressed() {
        // A selected device is disconnected before leaving.
        if (mDevice != null) {
            mService.disconnect();
        }
        Intent intent = new Intent(currentActobj, BleToolboxActivity.class);
        // REORDER_TO_FRONT brings an existing main screen forward instead of creating another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        currentActobj.startActivity(intent);
        // super.onBackPressed then finishes this screen, which runs onDestroy and unbinds the
        // service.
        super.onBackPressed();
    }

    /**
     * Short toast, used for the connecting notice and the unsupported-device warning.
     */
    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
