/*
 * Serves as the launcher screen. onCreate locks portrait mode, logs the device build fields and
 * attaches a touch listener to each of ten buttons: nine open a profile activity on release and
 * one opens a web page. Each profile button shows its own pressed drawable on ACTION_DOWN and
 * clears it on ACTION_CANCEL or ACTION_OUTSIDE. On ACTION_UP it calls DisableAllBtn and then
 * starts its activity, so the nine stay disabled until onResume calls EnableAllBtn when this
 * screen returns. The static constants and hexString let other activities use them; BpmInfActivity
 * reads its extras by these key strings.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.UUID;

public class BleToolboxActivity extends Activity
{
	public static final String TAG = "BLEToolBox";
	/**
	 * Set to this in onCreate and cleared at the start of onDestroy. Eight of the nine profile
	 * listeners start their activity through it, so it must be non-null when their touch ends.
	 */
	public static BleToolboxActivity currentActobj = null;

	/**
	 * Each UUID is a 16-bit Bluetooth assigned number placed in the fixed Bluetooth base UUID, so
	 * these constants differ only in the last four digits of the first group.
	 */
	public static final UUID MANUFATURE_NAME_STRING = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
	public static final UUID MODEL_NUMBER_STRING = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL_NUMBER_STRING = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
	public static final UUID HW_REVISION_STRING = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
	public static final UUID FW_REVISION_STRING = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
	public static final UUID SW_REVISION_STRING = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
	public static final UUID SYSID = UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb");
	public static final UUID ICDL = UUID.fromString("00002A2A-0000-1000-8000-00805f9b34fb");
	public static final UUID PNPID = UUID.fromString("00002A50-0000-1000-8000-00805f9b34fb");
	public static final UUID DIS_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	// Key names for Intent DIS value passing
	public static final String MANF_NAME      = "com.enzy.ble.manfname";
	/**
	 * A key must match exactly between the activity that stores an extra and the one that reads
	 * it. BpmInfActivity reads seven of these nine by getString, all but SYSTEMID_STRING and
	 * ICDL_VALUE.
	 */
	public static final String MODEL_STRING   = "com.enzy.ble.modelstring";
	public static final String SERIAL_STRING  = "com.enzy.ble.serialstring";
	public static final String HWREV_STRING   = "com.enzy.ble.hwrevstring";
	public static final String FWREV_STRING   = "com.enzy.ble.fwrevstring";
	public static final String SWREV_STRING   = "com.enzy.ble.swrevstring";
	public static final String SYSTEMID_STRING= "com.enzy.ble.systemidstring";
	public static final String ICDL_VALUE     = "com.enzy.ble.icdl";
	public static final String PNPID_STRING   = "com.enzy.ble.pnpidstring";

	/**
	 * System ID and PnP ID hold binary fields, so they are passed on as hex bytes in the order
	 * received, such as "01 0D 00".
	 */
	public static String hexString(byte[] value) {
		// Each byte goes through %02X, which prints a negative byte as its unsigned value, so the
		// bytes (byte)0xA0 and 5 give "A0 05". trim removes the space added after the last byte.
		// An empty array gives "", and a null array throws NullPointerException in the loop.
		StringBuilder hex = new StringBuilder();
		for (byte b : value) {
			hex.append(String.format("%02X ", b));
		}
		return hex.toString().trim();
	}

    /**
     * Assigned in onCreate. They must be set before EnableAllBtn or DisableAllBtn runs, since both
     * dereference every field except btn_Dalmefen.
     */
    Button btn_HRM, btn_HTM, btn_BPM, btn_GLM, btn_FM, btn_SPS, btn_CSC, btn_RC, btn_OTA, btn_Dalmefen;

    /**
     * Runs once per instance. It records this as currentActobj, looks up the buttons, enables them
     * and wires one touch listener per button. The nine profile button fields are looked up before
     * the EnableAllBtn call because that method dereferences each of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lock the activity to portrait mode only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_ble_toolbox);
        Log.d(TAG, "onCreate");
        // Assigned before any listener is attached, so listeners that launch through currentActobj
        // always find this instance.
        currentActobj = this;

        // These build values are only logged, one line each under TAG; nothing else in the class
        // uses them.
        String manufacturer = android.os.Build.MANUFACTURER;
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        String product = android.os.Build.PRODUCT;
        String device = android.os.Build.DEVICE;

        Log.d(TAG, "manufacturer " + manufacturer);
        Log.d(TAG, "brand " + brand);
        Log.d(TAG, "model " + model);
        Log.d(TAG, "product " + product);
        Log.d(TAG, "device " + device);

        // This field is not touched by EnableAllBtn or DisableAllBtn, so this button stays enabled
        // while a profile activity is being started.
        btn_Dalmefen = (Button)findViewById(R.id.btn_Dalmefen);
        ((Button)findViewById(R.id.btn_Dalmefen)).setOnTouchListener(new OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true for DOWN makes Android keep delivering the rest of the gesture to
				// this listener. MOVE and any other unlisted action return false.
				boolean retVal;
				switch (event.getAction())
				{
		    		// A release opens the web page through an ACTION_VIEW intent, which the system
		    		// routes to an app that handles the link. The button is left showing its over
		    		// drawable.
		    		case MotionEvent.ACTION_UP:
		    		{
		    			v.setBackgroundResource(R.drawable.main_info_over);
			            Uri uri = Uri.parse("http://www.devicemaker.example");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
		    			retVal = true;
		    			break;
		    		}
					// A press clears the background. Unlike the profile buttons, CANCEL and
					// OUTSIDE below leave the background unchanged.
					case MotionEvent.ACTION_DOWN:
					{
						v.setBackgroundResource(0);
	                    retVal = true;
	                    break;
					}
		    		case MotionEvent.ACTION_CANCEL: //fall through to next case
		    		case MotionEvent.ACTION_OUTSIDE:
		    		{
		    			retVal = true;
		    			break;
		    		}
		    		default:
		    		{
		    			retVal = false;
		    		}
				}
				return retVal;
			}
        });

        btn_HRM = (Button)findViewById(R.id.btn_HRM);
        btn_HTM = (Button)findViewById(R.id.btn_HTM);
        btn_BPM = (Button)findViewById(R.id.btn_BPM);
        btn_GLM = (Button)findViewById(R.id.btn_GLM);
        btn_FM = (Button)findViewById(R.id.btn_FM);
        btn_SPS = (Button)findViewById(R.id.btn_SPS);
        btn_CSC = (Button)findViewById(R.id.btn_CSC);
        btn_RC = (Button)findViewById(R.id.btn_RC);
        btn_OTA = (Button)findViewById(R.id.btn_OTA);

        EnableAllBtn();

        ((Button)findViewById(R.id.btn_HRM)).setOnTouchListener(new OnTouchListener()
        {
			// All nine profile buttons use this pattern. DOWN shows the button's own over
			// drawable. UP clears it and launches. CANCEL or OUTSIDE clears it without launching.
			// Any other action returns false and is left to the view's own handling.
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retVal;
				switch (event.getAction())
				{
		    		case MotionEvent.ACTION_UP:
		    		{
		    			v.setBackgroundResource(0);
		    			// Disabling all nine before startActivity stops a second tap on any
		    			// profile button from starting another activity before this one appears.
		    			// onResume re-enables them when this screen comes back.
		    			DisableAllBtn();
			            // The Intent needs a Context, and the anonymous listener is not one, so
			            // the activity is taken from currentActobj.
			            Intent newActivity = new Intent(currentActobj, HrmActivity.class);
			            currentActobj.startActivity(newActivity);
			            retVal = true;
		    			break;
		    		}
					case MotionEvent.ACTION_DOWN:
					{
						v.setBackgroundResource(R.drawable.main_hrm_over);
	                    retVal = true;
	                    break;
					}
		    		// The drawable is reset here so the button does not stay looking pressed after
		    		// an interrupted gesture. The event is still consumed even though nothing is
		    		// launched.
		    		case MotionEvent.ACTION_CANCEL: //fall through to next case
		    		case MotionEvent.ACTION_OUTSIDE:
		    		{
		    			v.setBackgroundResource(0);
		    			retVal = true;
		    			break;
		    		}
		    		default:
		    		{
		    			retVal = false;
		    		}
				}
				return retVal;
			}
        });

        ((Button)findViewById(R.id.btn_HTM)).setOnTouchListener(new OnTouchListener()
        {
			// Same press and release handling as btn_HRM, with its own over drawable, launching
			// HtmActivity.
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retVal;
				switch (event.getAction())
				{
		    		case MotionEvent.ACTION_UP:
		    		{
		    			v.setBackgroundResource(0);
		    			DisableAllBtn();
			            Intent newActivity = new Intent(currentActobj, HtmActivity.class);
			            currentActobj.startActivity(newActivity);
			            retVal = true;
		    			break;
		    		}
					case MotionEvent.ACTION_DOWN:
					{
						v.setBackgroundResource(R.drawable.main_htm_over);
	                    retVal = true;
	                    break;
					}
		    		case MotionEvent.ACTION_CANCEL: //fall through to next case
		    		case MotionEvent.ACTION_OUTSIDE:
		    		{
		    			v.setBackgroundResource(0);
		    			retVal = true;
		    			break;
		    		}
		    		default:
		    		{
		    			retVal = false;
		    		}
				}
				return retVal;
			}
        });

        ((Button)findViewById(R.id.btn_BPM)).setOnTouchListener(new OnTouchListener()
        {
			// Same handling as btn_HRM, launching BpmActivity after DisableAllBtn.
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retVal;
				switch (event.getAction())
				{
		    		case MotionEvent.ACTION_UP:
		    		{
		    			v.setBackgroundResource(0);
		    			DisableAllBtn();
			            Intent newActivity = new Intent(currentActobj, BpmActivity.class);
			            currentActobj.startActivity(newActivity);
			            retVal = true;
		    			break;
		    		}
					case MotionEvent.ACTION_DOWN:
					{
						v.setBackgroundResource(R.drawable.main_bpm_over);
	                    retVal = true;
	                    break;
					}
		    		case MotionEvent.ACTION_CANCEL: //fall through to next case
		    		case MotionEvent.ACTION_OUTSIDE:
		    		{
		    			v.setBackgroundResource(0);
		    			retVal = true;
		    			break;
		    		}
		    		default:
		    		{
		    			retVal = false;
		    		}
				}
				return retVal;
			}
        });

        ((Button)findViewById(R.id.btn_GLM)).setOnTouchListener(new OnTouchListener()
        {
			// Same handling as btn_HRM, launching GlmActivity after DisableAllBtn.
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retVal;
				switch (event.getAction())
				{
		    		case MotionEvent.ACTION_UP:
		    		{
		    			v.setBackgroundResource(0);
		    			DisableAllBtn();
			            Intent newActivity = new Intent(currentActobj, GlmActivity.class);
			            currentActobj.startActivity(newActivity);
			            retVal = true;
		    			break;
		    		}
					case MotionEvent.ACTION_DOWN:
					{
						v.setBackgroundResource(R.drawable.main_glm_over);
	                    retVal = true;
	                    break;
					}
		    		case MotionEvent.ACTION_CANCEL: //fall through to next case
		    		case MotionEvent.ACTION_OUTSIDE:
		    		{
		    			v.setBackgroundResource(0);
		    			retVal = true;
		    			break;
		    		}
		    		default:
		    		{
		    			retVal = false;
		    		}
				}
				return retVal;
			}
        });

        ((Button)findViewById(R.id.btn_FM)).setOnTouchListener(new OnTouchListener()
        {
			// Same handling as btn_HRM; the pressed drawable here is main_findme_over and the
			// target is FmActivity.
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retVal;
				switch (event.getAction())
				{
		    		case MotionEvent.ACTION_UP:
		    		{
		    			v.setBackgroundResource(0);
		    			DisableAllBtn();
			            Intent newActivity = new Intent(currentActobj, FmActivity.class);
			            currentActobj.startActivity(newActivity);
			            retVal = true;
		    			break;
		    		}
					case MotionEvent.ACTION_DOWN:
					{
						v.setBackgroundResource(R.drawable.main_findme_over);
	                    retVal = true;
	                    break;
					}
		    		case MotionEvent.ACTION_CANCEL: //fall through to next case
		    		case MotionEvent.ACTION_OUTSIDE:
		    		{
		    			v.setBackgroundResource(0);
		    			retVal = true;
		    			break;
		    		}
		    		default:
		    		{
		    			retVal = false;
		    		}
				}
				return retVal;
			}
        });

        ((Button)findViewById(R.id.btn_SPS)).setOnTouchListener(new OnTouchListener()
        {
			// Same handling as btn_HRM, launching SpsActivity after DisableAllBtn.
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retVal;
				switch (event.getAction())
				{
		    		case MotionEvent.ACTION_UP:
		    		{
		    			v.setBackgroundResource(0);
		    			DisableAllBtn();
			            Intent newActivity = new Intent(currentActobj, SpsActivity.class);
			            currentActobj.startActivity(newActivity);
			            retVal = true;
		    			break;
		    		}
					case MotionEvent.ACTION_DOWN:
					{
						v.setBackgroundResource(R.drawable.main_sps_over);
	                    retVal = true;
	                    break;
					}
		    		case MotionEvent.ACTION_CANCEL: //fall through to next case
		    		case MotionEvent.ACTION_OUTSIDE:
		    		{
		    			v.setBackgroundResource(0);
		    			retVal = true;
		    			break;
		    		}
		    		default:
		    		{
		    			retVal = false;
		    		}
				}
				return retVal;
			}
        });

        ((Button)findViewById(R.id.btn_CSC)).setOnTouchListener(new OnTouchListener()
        {
			// Same handling as btn_HRM, launching CscActivity after DisableAllBtn.
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retVal;
				switch (event.getAction())
				{
		    		case MotionEvent.ACTION_UP:
		    		{
		    			v.setBackgroundResource(0);
		    			DisableAllBtn();
			            Intent newActivity = new Intent(currentActobj, CscActivity.class);
			            currentActobj.startActivity(newActivity);
			            retVal = true;
		    			break;
		    		}
					case MotionEvent.ACTION_DOWN:
					{
						v.setBackgroundResource(R.drawable.main_csc_over);
	                    retVal = true;
	                    break;
					}
		    		case MotionEvent.ACTION_CANCEL: //fall through to next case
		    		case MotionEvent.ACTION_OUTSIDE:
		    		{
		    			v.setBackgroundResource(0);
		    			retVal = true;
		    			break;
		    		}
		    		default:
		    		{
		    			retVal = false;
		    		}
				}
				return retVal;
			}
        });

        ((Button)findViewById(R.id.btn_RC)).setOnTouchListener(new OnTouchListener()
        {
			// Same handling as btn_HRM; the target class here is Rcs1Activity.
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retVal;
				switch (event.getAction())
				{
		    		case MotionEvent.ACTION_UP:
		    		{
		    			v.setBackgroundResource(0);
		    			DisableAllBtn();
			            Intent newActivity = new Intent(currentActobj, Rcs1Activity.class);
			            currentActobj.startActivity(newActivity);
			            retVal = true;
		    			break;
		    		}
					case MotionEvent.ACTION_DOWN:
					{
						v.setBackgroundResource(R.drawable.main_remote_over);
	                    retVal = true;
	                    break;
					}
		    		case MotionEvent.ACTION_CANCEL: //fall through to next case
		    		case MotionEvent.ACTION_OUTSIDE:
		    		{
		    			v.setBackgroundResource(0);
		    			retVal = true;
		    			break;
		    		}
		    		default:
		    		{
		    			retVal = false;
		    		}
				}
				return retVal;
			}
        });

        ((Button)findViewById(R.id.btn_OTA)).setOnTouchListener(new OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retVal;
				switch (event.getAction())
				{
		    		case MotionEvent.ACTION_UP:
		    		{
		    			v.setBackgroundResource(0);
		    			DisableAllBtn();
			            // Uses BleToolboxActivity.this as the Context instead of currentActobj, so
			            // this launch does not depend on the static field.
			            Intent newActivity = new Intent(BleToolboxActivity.this, OtaDummyActivity.class);
			            startActivity(newActivity);
			            retVal = true;
		    			break;
		    		}
					case MotionEvent.ACTION_DOWN:
					{
						v.setBackgroundResource(R.drawable.main_ota_over);
	                    retVal = true;
	                    break;
					}
		    		case MotionEvent.ACTION_CANCEL: //fall through to next case
		    		case MotionEvent.ACTION_OUTSIDE:
		    		{
		    			v.setBackgroundResource(0);
		    			retVal = true;
		    			break;
		    		}
		    		default:
		    		{
		    			retVal = false;
		    		}
				}
				return retVal;
			}
        });

    }

    /**
     * Re-enables the nine profile buttons and clears any leftover pressed drawable. It is called
     * from onCreate and from every onResume, which is what undoes DisableAllBtn after a launched
     * activity returns.
     */
    private void EnableAllBtn()
    {
		btn_HRM.setEnabled(true);
		btn_HRM.setBackgroundResource(0);
		btn_HTM.setEnabled(true);
		btn_HTM.setBackgroundResource(0);
		btn_BPM.setEnabled(true);
		btn_BPM.setBackgroundResource(0);
		btn_GLM.setEnabled(true);
		btn_GLM.setBackgroundResource(0);
		btn_FM.setEnabled(true);
		btn_FM.setBackgroundResource(0);
		btn_SPS.setEnabled(true);
		btn_SPS.setBackgroundResource(0);
		btn_CSC.setEnabled(true);
		btn_CSC.setBackgroundResource(0);
		btn_RC.setEnabled(true);
		btn_RC.setBackgroundResource(0);
		btn_OTA.setEnabled(true);
		btn_OTA.setBackgroundResource(0);
    }

    /**
     * Called at the start of each profile launch. Clearing the backgrounds here too means no
     * disabled button is left showing a pressed drawable.
     */
    private void DisableAllBtn()
    {
		btn_HRM.setEnabled(false);
		btn_HRM.setBackgroundResource(0);
		btn_HTM.setEnabled(false);
		btn_HTM.setBackgroundResource(0);
		btn_BPM.setEnabled(false);
		btn_BPM.setBackgroundResource(0);
		btn_GLM.setEnabled(false);
		btn_GLM.setBackgroundResource(0);
		btn_FM.setEnabled(false);
		btn_FM.setBackgroundResource(0);
		btn_SPS.setEnabled(false);
		btn_SPS.setBackgroundResource(0);
		btn_CSC.setEnabled(false);
		btn_CSC.setBackgroundResource(0);
		btn_RC.setEnabled(false);
		btn_RC.setBackgroundResource(0);
		btn_OTA.setEnabled(false);
		btn_OTA.setBackgroundResource(0);
    }


    /**
     * Only logs. The buttons stay disabled through onStop until onResume runs.
     */
    @Override
	protected void onStop()
    {
		super.onStop();
		Log.d(TAG, "onStop");
	}

    /**
     * Runs after onCreate and each time the screen returns to the foreground, so the buttons come
     * back enabled once a launched activity finishes.
     */
    @Override
	public void onResume()
    {
    	super.onResume();
    	Log.d(TAG, "onResume");
		EnableAllBtn();
	}

    /**
     * Clears currentActobj first so the static field no longer refers to this instance, then
     * detaches drawables from the main layout tree.
     */
    @Override
	public void onDestroy()
    {
    	currentActobj = null;
    	super.onDestroy();
    	// The layout must contain linearLayoutbletoolboxMain, because unbindDrawables dereferences
    	// the view it receives without a null check.
    	unbindDrawables(findViewById(R.id.linearLayoutbletoolboxMain));
		System.gc();
    	finish();
	}

    /**
     * Walks the view tree depth first. Each background drawable gets a null callback so it no
     * longer holds its view. Each ViewGroup's children are processed before removeAllViews
     * detaches them.
     */
    private void unbindDrawables(View view)
    {
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		// AdapterView is skipped because its removeAllViews throws UnsupportedOperationException;
		// its children stay attached.
		if((view instanceof ViewGroup) && !(view instanceof AdapterView))
		{
			// The child count stays the same during the loop because children are removed only
			// after it ends.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
}
