/*
 * Drives a blood pressure monitor session from the screen side: onCreate binds BPPService through
 * init and registers one local receiver, and every later step reacts to a broadcast from that
 * service. Each reply sets mState on the UI thread and calls setUiState, which issues the next
 * read. When a read can't start, setUiState advances by itself instead, so the chain never waits
 * on a reply that will not come. The device information strings and the feature bits live in
 * shared fields until the info button copies them into a bundle. The service must be bound before
 * any read step runs, since those steps all dereference mService.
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

import java.util.ArrayList;

/**
 * Screen for one blood pressure monitor. It binds BPPService, listens for the service's local
 * broadcasts, and walks through a read sequence after connecting: the blood pressure feature, the
 * device information strings, then the measurement indication and the intermediate cuff pressure
 * notification. It shows systolic, diastolic, mean arterial pressure, pulse rate, user id, the
 * time stamp and whether the value is real time or final, and it offers scan/disconnect, info,
 * help and back buttons.
 */
public class BpmActivity extends Activity {
    public static final String TAG = "BPM";
    /**
     * Request codes matched in onActivityResult; they only need to be distinct from each other.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_INFO = 3;
    private static final int REQUEST_HELP = 4;
    /**
     * Holds one of the profile or read-step constants below. setUiState switches on it.
     */
    public int mState = BPP_PROFILE_DISCONNECTED;
    /**
     * Blood Pressure Feature bits, sent to the info screen. It stays 0 until the feature is read.
     */
    public int mFeature = 0x00;
    /**
     * Set to the newest instance in onCreate and used as the Context for intents started from the
     * touch listeners and onBackPressed, so it always points at the most recently created screen.
     */
    public static BpmActivity currentActobj;
    /**
     * Static device information strings, passed to the info screen. They start as a single space.
     */
    public static String manfname_str = " ";
    /**
     * Apart from the manufacturer name, these are assigned straight from getStringExtra, so a
     * reply without the extra leaves null here. The handlers check for null only before logging,
     * and the info bundle then carries that null.
     */
    public static String modelno_str  = " ";
    public static String serialno_str = " ";
    public static String hwrev_str    = " ";
    public static String fwrev_str    = " ";
    public static String swrev_str    = " ";
    public static String systemid_str = " ";
    public static String pnpid_str    = " ";

    /**
     * Looked up in onCreate after init; setUiState touches btn_bpm_scan and btn_bpm_inf, so it
     * must not run before onCreate has assigned them.
     */
    Button btn_bpm_bckmain;
    Button btn_bpm_home;
    Button btn_bpm_scan;
    Button btn_bpm_inf;
    Button btn_bpm_help;

    /**
     * The values only have to be distinct because setUiState switches on them. The read order is
     * not the numeric order; each reply handler names the next step explicitly.
     */
    private static final int BPP_PROFILE_CONNECTED = 20;
    private static final int BPP_PROFILE_DISCONNECTED = 21;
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
     * Null until onServiceConnected runs, which happens asynchronously after bindService. The read
     * steps in setUiState and several handlers call into it, so those paths rely on the connection
     * being up before a device is connected.
     */
    private BPPService mService = null;
    /**
     * Set from the device list result and cleared when the bond with it is removed. onBackPressed
     * disconnects only when it is non-null, and the info button falls back to a single space
     * without it.
     */
    private BluetoothDevice mDevice = null;
    private BluetoothAdapter mBtAdapter = null;

    /**
     * Registered with LocalBroadcastManager in init and unregistered in onDestroy. Dispatch is a
     * chain of independent ifs on the action string, so every branch is tested for each intent.
     * Most branches post their work with runOnUiThread; the services-discovered and
     * unsupported-device branches act directly in onReceive.
     */
    private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Intent mIntent = intent;
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = mIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing extra yields -1, which never equals BOND_NONE, so only a real bond
                // removal clears mDevice.
                int devState = mIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                Log.d(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
                setUiState();
                // equals returns false when mDevice is null, so a bond change for any device still
                // refreshes the UI once above, but clears nothing.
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
                // BluetoothAdapter.ERROR is returned when the extra is absent.
                final int state = mIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED" + "state is" + state);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (state == STATE_READY) {
                            mDevice = null;
                            mState = BPP_PROFILE_DISCONNECTED;
                            setUiStateForBTOff();
                        }
                    }
                });
            }
            if (action.equals("com.enzy.bppservice.GATT_CONNECTED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "BPP_CONNECT_MSG");
                        // setUiState then shows "connecting ..." and keeps the scan and info
                        // buttons disabled until discovery and the reads finish.
                        mState = BPP_PROFILE_CONNECTED;
                        setUiState();
                    }
                });
            }
            if (action.equals("com.enzy.bppservice.GATT_DISCONNECTED")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "BPP_DISCONNECT_MSG");
                        // Back in this state setUiState re-enables scan, so the next press opens
                        // the device list again.
                        mState = BPP_PROFILE_DISCONNECTED;
                        setUiState();
                    }
                });
            }
            // Service discovery starts the read sequence with the feature value.
            if (action.equals("com.enzy.bppservice.GATT_SERVICES_DISCOVERED")) {
                // Unlike the other branches this runs setUiState straight from onReceive, which
                // starts the feature read through getBPPFeature.
                mState = STATE_INI_featureval;
                setUiState();
            }
            if (action.equals("com.enzy.bppservice.GET_featureval")) {
                final byte[] tempFeature = intent.getByteArrayExtra("com.enzy.bppservice.featureval");
                // The feature is a little-endian 16-bit field, kept unsigned.
                mFeature = tempFeature[0] & 0xFF;
                // A one-byte reply leaves the high byte 0. For the bytes 0x05, 0x01 the result is
                // 0x05 | (0x01 << 8) = 0x0105, which is 261. The & 0xFF keeps a byte such as 0xFF
                // at 255 instead of sign-extending it to -1.
                if (tempFeature.length > 1) {
                    mFeature |= (tempFeature[1] & 0xFF) << 8;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "GET_featureval " + mFeature);
                        // A late feature reply after STATE_READY does not restart the reads.
                        if (mState != STATE_READY) {
                            mState = STATE_INI_manfname;
                        }
                        setUiState();
                    }
                });
            }
            // Each reply stores its value and sets mState to the next step: manufacturer name,
            // serial number, hardware, firmware and software revision, then PnP ID.
            if (action.equals("com.enzy.bppservice.GET_manfname")) {
                // This extra is read as a byte array, while the other device information replies
                // arrive as strings.
                final byte[] manfname = intent.getByteArrayExtra("com.enzy.ble.manfname");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_manfname");
                        mState = STATE_INI_serialno;
                        // The next read is issued before the name is decoded; the stored string is
                        // only used later, when the info button builds its bundle.
                        setUiState();
                        // With a null extra, manfname_str keeps whatever value it held before.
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
            if (action.equals("com.enzy.bppservice.GET_modelno")) {
                // Stored from the receiver before the UI-thread step runs, so the field changes
                // even if the posted Runnable has not run yet.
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
            if (action.equals("com.enzy.bppservice.GET_serialno")) {
                serialno_str = intent.getStringExtra("com.enzy.ble.serialstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_serialno");
                        mState = STATE_INI_hwrev;
                        setUiState();
                        if (serialno_str != null) {
                            Log.i(TAG, "serialno =" + serialno_str);
                        }
                    }
                });
            }
            if (action.equals("com.enzy.bppservice.GET_hwrev")) {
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
            if (action.equals("com.enzy.bppservice.GET_fwrev")) {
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
            if (action.equals("com.enzy.bppservice.GET_swrev")) {
                swrev_str = intent.getStringExtra("com.enzy.ble.swrevstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_swrev");
                        mState = STATE_INI_pnpid;
                        setUiState();
                        if (swrev_str != null) {
                            Log.i(TAG, "swrev =" + swrev_str);
                        }
                    }
                });
            }
            if (action.equals("com.enzy.bppservice.GET_systemid")) {
                // The system ID string is stored, but the info button does not put it into its
                // bundle.
                systemid_str = intent.getStringExtra("com.enzy.ble.systemidstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_systemid");
                        mState = STATE_INI_icdl;
                        setUiState();
                    }
                });
            }
            if (action.equals("com.enzy.bppservice.GET_icdl")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_icdl");
                        mState = STATE_INI_pnpid;
                        setUiState();
                    }
                });
            }
            // The PnP ID reply ends the read sequence. Turning on the indication here leads to
            // IND_RDY, then to the cuff pressure notification, then to SRV_RDY.
            if (action.equals("com.enzy.bppservice.GET_pnpid")) {
                pnpid_str = intent.getStringExtra("com.enzy.ble.pnpidstring");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "GET_pnpid");
                        // Enabling the indication is the last step issued on the reply path; if
                        // the read could not start, setUiState does the same in STATE_INI_pnpid.
                        mService.enableBP2A35Indication();
                        if (pnpid_str != null) {
                            Log.i(TAG, "pnpid =" + pnpid_str);
                        }
                    }
                });
            }
            if (action.equals("com.enzy.bppservice.IND_RDY")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "IND_RDY");
                        // The cuff pressure notification is enabled only after the indication is
                        // ready, so the two descriptor writes never overlap.
                        mService.enableBP2A36Notification();
                    }
                });
            }
            // Only this broadcast moves the screen to STATE_READY.
            if (action.equals("com.enzy.bppservice.SRV_RDY")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "SRV_RDY");
                        mState = STATE_READY;
                        setUiState();
                    }
                });
            }
            if (action.equals("com.enzy.bppservice.DATA_AVAILABLE")) {
                // Missing extras give 0 or 0.0f, and timeval is null when the service sends no
                // list at all.
                final byte measfval = intent.getByteExtra("com.enzy.bppservice.measfval", (byte) 0x00);
                final float sysval = intent.getFloatExtra("com.enzy.bppservice.sysval", 0.0f);
                final float diaval = intent.getFloatExtra("com.enzy.bppservice.diaval", 0.0f);
                final float mapval = intent.getFloatExtra("com.enzy.bppservice.mapval", 0.0f);
                final float pulserateval = intent.getFloatExtra("com.enzy.bppservice.pulserateval", 0.0f);
                final ArrayList<Integer> timeval = intent.getIntegerArrayListExtra("com.enzy.bppservice.timeval");
                final int useridval = intent.getIntExtra("com.enzy.bppservice.useridval", 0);
                final int meastatusval = intent.getIntExtra("com.enzy.bppservice.meastatusval", 0);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i(TAG, "measfval =" + measfval);
                        Log.i(TAG, "timeval =" + String.valueOf(timeval));
                        Log.i(TAG, "meastatusval =" + meastatusval);

                        TextView systv = (TextView) findViewById(R.id.SystolicValue);
                        // Float concatenation prints one decimal at least, so 120 shows as
                        // "120.0".
                        systv.setText("" + sysval);
                        TextView meastv = (TextView) findViewById(R.id.MeasValue);
                        // 0x80 marks an intermediate cuff pressure, which carries only the cuff
                        // pressure in the systolic field.
                        if ((measfval & 0x80) == 0x80) {
                            meastv.setText("Real Time");
                            return;
                        }
                        meastv.setText("Final");
                        TextView diatv = (TextView) findViewById(R.id.DiastolicValue);
                        diatv.setText("" + diaval);
                        TextView maptv = (TextView) findViewById(R.id.ArterialValue);
                        maptv.setText("" + mapval);
                        TextView pulsetv = (TextView) findViewById(R.id.PulsRateValue);
                        // Bit 0x04 decides whether a pulse rate is shown. With measfval 0x04 the
                        // pulse appears and, by the 0x08 test below, the user id is blanked.
                        // Clearing the text keeps a value from an earlier measurement from staying
                        // on screen.
                        if ((measfval & 0x04) == 0x04) {
                            pulsetv.setText("" + pulserateval);
                        } else {
                            pulsetv.setText("");
                        }
                        TextView useridtv = (TextView) findViewById(R.id.UserIDValue);
                        if ((measfval & 0x08) == 0x08) {
                            useridtv.setText("" + useridval);
                        } else {
                            useridtv.setText("");
                        }
                        TextView timetv = (TextView) findViewById(R.id.BpmTimeValue);
                        // The service sends an empty list when the packet has no time stamp.
                        if (timeval != null && timeval.size() >= 6) {
                            timetv.setText("" + timeval.get(0) + "/" + timeval.get(1) + "/" + timeval.get(2) + "-" + timeval.get(3) + ":" + timeval.get(4) + ":" + timeval.get(5));
                        } else {
                            timetv.setText("");
                        }
                    }
                });
            }
            // A device reported as unsupported is disconnected. The disconnect broadcast then
            // resets the screen.
            if (action.equals("com.enzy.bppservice.DEVICE_DOES_NOT_SUPPORTED")) {
                showMessage("Device doesn't support BLP. Disconnecting");
                // Calls into mService directly from onReceive; no state is changed here.
                mService.disconnect();
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast works only because the service is bound in the same process and hands back
            // its LocalBinder.
            mService = ((BPPService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            // If initialize fails the screen closes, so no read step ever runs against a service
            // that could not set up Bluetooth.
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Cleared so onDestroy skips stopSelf once the connection is gone.
            mService = null;
        }
    };

    /**
     * Order matters: the layout is set before any view lookup, and init binds the service and
     * registers the receiver before the listeners exist. When no adapter is found the method
     * returns before init, so nothing is bound or registered, which onDestroy allows for. Every
     * button uses a touch listener rather than a click listener so it can swap pressed and
     * released backgrounds itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bpm);
        currentActobj = this;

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

        btn_bpm_scan = (Button) findViewById(R.id.btn_bpm_scan);
        btn_bpm_bckmain = (Button) findViewById(R.id.btn_bpm_bckmain);
        btn_bpm_home = (Button) findViewById(R.id.btn_bpm_home);
        btn_bpm_inf = (Button) findViewById(R.id.btn_bpm_inf);
        btn_bpm_help = (Button) findViewById(R.id.btn_bpm_help);

        // The info button stays disabled until the read sequence reaches STATE_READY.
        btn_bpm_inf.setEnabled(false);
        ((Button) findViewById(R.id.btn_bpm_scan)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean bool = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // The non-short-circuit | evaluates both comparisons but gives the same
                        // result as ||; the disconnect look is shown only while connected or
                        // ready.
                        if (mState == BPP_PROFILE_CONNECTED | mState == STATE_READY) {
                            v.setBackgroundResource(R.drawable.but_disconnect_pressed);
                        } else {
                            v.setBackgroundResource(R.drawable.but_scan_pressed);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        // With Bluetooth off, the press asks the system to enable it, and the
                        // answer arrives in onActivityResult under REQUEST_ENABLE_BT.
                        if (!mBtAdapter.isEnabled()) {
                            Log.i(TAG, "onClick - BT not enabled yet");
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                            v.setBackgroundResource(R.drawable.but_scan);
                        } else {
                            // While connected or ready, a press disconnects. While disconnected,
                            // it opens the device list. During the read steps it does nothing.
                            if (mState == BPP_PROFILE_CONNECTED | mState == STATE_READY) {
                                v.setBackgroundResource(R.drawable.but_scan);
                                mService.disconnect();
                                btn_bpm_inf.setEnabled(false);
                            } else if (mState == BPP_PROFILE_DISCONNECTED) {
                                Intent newIntent = new Intent(BpmActivity.currentActobj, DeviceListActivity.class);
                                Bundle mBundle = new Bundle();
                                // The device list gets the service UUID as a one-element string
                                // array under its SRV_UUID key.
                                String[] SCANUUID = {BPPService.BPP_SERVICE.toString()};
                                mBundle.putStringArray("com.ble.spservice.SRV_UUID", SCANUUID);
                                newIntent.putExtras(mBundle);
                                startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                                v.setBackgroundResource(R.drawable.but_scan_pressed);
                                // Scan stays disabled while the list is open. If the user cancels,
                                // onActivityResult does nothing, but onResume calls setUiState,
                                // and the disconnected state enables the button again.
                                btn_bpm_scan.setEnabled(false);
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
                    default:
                    {
                        // Unhandled actions return false so they are not consumed.
                        bool = false;
                        break;
                    }
                }
                return bool;
            }
        });
        ((Button) findViewById(R.id.btn_bpm_bckmain)).setOnTouchListener(new View.OnTouchListener() {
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
        ((Button) findViewById(R.id.btn_bpm_home)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean bool = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        v.setBackgroundResource(R.drawable.icon_bpm_g2x);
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
        ((Button) findViewById(R.id.btn_bpm_inf)).setOnTouchListener(new View.OnTouchListener() {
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
                        // The device's advertised name is sent under the model string key, in
                        // place of modelno_str. Fields not read yet go out as their initial single
                        // space.
                        Intent intent = new Intent(currentActobj, BpmInfActivity.class);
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
                        bundle.putInt("com.enzy.bppservice.featureval", mFeature);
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
        ((Button) findViewById(R.id.btn_bpm_help)).setOnTouchListener(new View.OnTouchListener() {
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
                        Intent intent = new Intent(currentActobj, BpmHelpActivity.class);
                        // CLEAR_TOP closes any activities above an existing help screen in the
                        // task instead of stacking another copy.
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
     * Handles the device list, the Bluetooth enable prompt and the two screen codes; any other
     * code is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The device is built from the returned address through the default adapter,
                    // and the same address string is passed to connect.
                    mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                    Log.d(TAG, "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);
                    mService.connect(deviceAddress);
                    // mState is still disconnected at this point, so this only redraws; the real
                    // switch happens when GATT_CONNECTED arrives.
                    setUiState();
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
                    // Declining to turn Bluetooth on closes the screen, since every action here
                    // needs it.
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
     * BIND_AUTO_CREATE creates the service if it isn't running. onServiceConnected is called
     * later, so mService is still null when this method returns.
     */
    private void init() {
        Log.d(TAG, "init() mService= " + mService);
        Intent bindIntent = new Intent(this, BPPService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateListener, makeGattUpdateIntentFilter());
    }

    /**
     * The receiver gets only the actions listed here; a new service action must be added both here
     * and in onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.enzy.bppservice.GATT_CONNECTED");
        intentFilter.addAction("com.enzy.bppservice.GATT_DISCONNECTED");
        intentFilter.addAction("com.enzy.bppservice.GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.enzy.bppservice.DATA_AVAILABLE");
        intentFilter.addAction("com.enzy.bppservice.DEVICE_DOES_NOT_SUPPORTED");
        intentFilter.addAction("com.enzy.bppservice.SRV_RDY");
        intentFilter.addAction("com.enzy.bppservice.IND_RDY");
        intentFilter.addAction("com.enzy.bppservice.GET_featureval");
        intentFilter.addAction("com.enzy.bppservice.GET_manfname");
        intentFilter.addAction("com.enzy.bppservice.GET_modelno");
        intentFilter.addAction("com.enzy.bppservice.GET_serialno");
        intentFilter.addAction("com.enzy.bppservice.GET_hwrev");
        intentFilter.addAction("com.enzy.bppservice.GET_fwrev");
        intentFilter.addAction("com.enzy.bppservice.GET_swrev");
        intentFilter.addAction("com.enzy.bppservice.GET_systemid");
        intentFilter.addAction("com.enzy.bppservice.GET_icdl");
        intentFilter.addAction("com.enzy.bppservice.GET_pnpid");
        return intentFilter;
    }

    /**
     * The receiver is removed first, so no broadcast can reach a handler after mService is set to
     * null below. The catch covers the case where registration never happened. After
     * super.onDestroy the view tree is taken apart and a garbage collection is requested.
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
        mService = null;
        super.onDestroy();
        unbindDrawables(findViewById(R.id.linearLayoutBpmDataMain));
        System.gc();
    }

    /**
     * Walks the tree depth-first, clearing each background's callback so the drawable no longer
     * refers back to its view. AdapterView is skipped because its removeAllViews throws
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

    /**
     * Every resume with Bluetooth off asks again to enable it. setUiState runs for the current
     * state, and if mState is still a read step, that read is issued again.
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

    // State machine: after service discovery the feature and the device information
    // characteristics are read one by one; a read that cannot be started moves on to the next
    // step.
    private void setUiState() {
        // Recursion only moves forward through the read steps, so its depth is bounded by their
        // number. For example, if read_uuid_read_29 returns false, the state jumps to serial
        // number in the same call, and if that read fails too, on to hardware revision.
        Log.d(TAG, "... setUiState.mState " + mState);
        switch (mState) {
            case BPP_PROFILE_CONNECTED:
            {
                Log.i(TAG, "setUiState STATE_CONNECTED::device name" + mDevice.getName());
                btn_bpm_scan.setBackgroundResource(R.drawable.but_disconnect);
                // Scan stays disabled during connection and the reads; only READY or DISCONNECTED
                // enable it again.
                btn_bpm_scan.setEnabled(false);
                btn_bpm_inf.setEnabled(false);
                showMessage("connecting ...");
                break;
            }
            case BPP_PROFILE_DISCONNECTED:
            {
                Log.i(TAG, "setUiState disconnected");
                btn_bpm_scan.setBackgroundResource(R.drawable.but_scan);
                btn_bpm_scan.setEnabled(true);
                btn_bpm_inf.setEnabled(false);
                break;
            }
            case STATE_READY:
            {
                Log.i(TAG, "setUiState STATE_READY");
                // READY keeps the disconnect background set in the connected state, so a press
                // here disconnects.
                btn_bpm_scan.setEnabled(true);
                btn_bpm_inf.setEnabled(true);
                break;
            }
            case STATE_INI_featureval:
            {
                Log.i(TAG, "setUiState STATE_INI_featureval");
                // A true return means a GET_featureval reply will arrive and advance the state.
                // False skips straight to the manufacturer name.
                if (!mService.getBPPFeature()) {
                    mState = STATE_INI_manfname;
                    setUiState();
                }
                break;
            }
            case STATE_INI_manfname:
            {
                Log.i(TAG, "setUiState STATE_INI_manfname");
                if (!mService.read_uuid_read_29(mDevice)) {
                    mState = STATE_INI_serialno;
                    setUiState();
                }
                break;
            }
            case STATE_INI_modelno:
            {
                Log.i(TAG, "setUiState STATE_INI_modelno");
                // Like every read step, a false return means no reply will come, so the step
                // advances right away.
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
                // Reached only through the system ID reply or step; its reply or failure leads to
                // the PnP ID step.
                if (!mService.read_uuid_read_2A(mDevice)) {
                    mState = STATE_INI_pnpid;
                    setUiState();
                }
                break;
            }
            case STATE_INI_pnpid:
            {
                Log.i(TAG, "setUiState STATE_INI_pnpid");
                // If the PnP ID read cannot start, the indication is enabled directly. Otherwise
                // the GET_pnpid reply handler enables it.
                if (!mService.read_uuid_read_50(mDevice)) {
                    mService.enableBP2A35Indication();
                }
                break;
            }
            default:
                Log.e(TAG, "wrong mState");
        }
    }

    private void setUiStateForBTOff() {

    }

    /**
     * Disconnects only when a device was chosen, brings the existing toolbox screen forward with
     * REORDER_TO_FRONT instead of creating a new one, and then lets super finish this activity.
     */
    @Override
    public void onBackPressed() {
        if (mDevice != null) {
            mService.disconnect();
        }
        Intent intent = new Intent(currentActobj, BleToolboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        currentActobj.startActivity(intent);
        super.onBackPressed();
    }

    /**
     * Short toast; the unsupported-device path calls it from onReceive rather than through
     * runOnUiThread.
     */
    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
