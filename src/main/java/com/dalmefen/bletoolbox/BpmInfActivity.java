/*
 * Displays device-information strings and six feature flags passed in the extras of the starting
 * Intent. onCreate logs and shows seven strings read by the BleToolboxActivity key constants. It
 * then sets each of six ImageViews to a supported or unsupported drawable by testing bits 0 to 5
 * of the int stored under the feature key. The home button finishes the screen on release, and
 * onDestroy releases background drawables the same way as the other screens.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BpmInfActivity extends Activity
{
	public static final String TAG = "BPM-INF";

	Button btn_bpm_home;
	public static BpmInfActivity currentActobj = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bpm_inf);

        currentActobj = this;
        // The extras must be present. bunDISvalue is used without a null check, so starting this
        // activity with no extras throws NullPointerException at the first log call.
        Bundle bunDISvalue = getIntent().getExtras();

        // A missing key logs the word null, because getString returns null and string
        // concatenation prints it.
        Log.i(TAG, "onCreate " + bunDISvalue.getString(BleToolboxActivity.MODEL_STRING));
        Log.i(TAG, "onCreate " + bunDISvalue.getString(BleToolboxActivity.MANF_NAME));
        Log.i(TAG, "onCreate " + bunDISvalue.getString(BleToolboxActivity.SERIAL_STRING));
        Log.i(TAG, "onCreate " + bunDISvalue.getString(BleToolboxActivity.HWREV_STRING));
        Log.i(TAG, "onCreate " + bunDISvalue.getString(BleToolboxActivity.FWREV_STRING));
        Log.i(TAG, "onCreate " + bunDISvalue.getString(BleToolboxActivity.SWREV_STRING));
        Log.i(TAG, "onCreate " + bunDISvalue.getString(BleToolboxActivity.PNPID_STRING));

        // Only the low eight bits of the int survive the byte cast, so a value of 261 (0x105) is
        // treated like 5. getInt returns 0 for a missing key, which marks all six features
        // unsupported.
        byte mFeature = (byte)bunDISvalue.getInt("com.enzy.bppservice.featureval");
        Log.i(TAG, "onCreate mFeature " + mFeature);
        ImageView imgBodyMove = (ImageView)findViewById(R.id.bpminfBodyMoveSupported);
        ImageView imgCuffFitDet = (ImageView)findViewById(R.id.bpminfCuffFitDetSupported);
        ImageView imgIrgPulseDet = (ImageView)findViewById(R.id.bpminfIrgPulseDetSupported);
        ImageView imgPulseRateRngDet = (ImageView)findViewById(R.id.bpminfPulseRateRngDetSupported);
        ImageView imgMeaPosDet = (ImageView)findViewById(R.id.bpminfMeaPosDetSupported);
        ImageView imgMultiBond = (ImageView)findViewById(R.id.bpminfMultiBondSupported);

		// Each feature is one bit of the feature value
		if((mFeature & (1)) == 1)
		{
			imgBodyMove.setImageResource(R.drawable.heart_contact_supported);
		}
		else
		{
			imgBodyMove.setImageResource(R.drawable.heart_contact_unsupported);
		}
		// Each test masks one bit and compares the result with the same mask. With mFeature 5
		// (binary 101), bits 0 and 2 are set, so imgBodyMove and imgIrgPulseDet show the supported
		// image and the other four show unsupported.
		if((mFeature & (1<<1)) == (1<<1))
		{
			imgCuffFitDet.setImageResource(R.drawable.heart_contact_supported);
		}
		else
		{
			imgCuffFitDet.setImageResource(R.drawable.heart_contact_unsupported);
		}
		if((mFeature & (1<<2)) == (1<<2))
		{
			imgIrgPulseDet.setImageResource(R.drawable.heart_contact_supported);
		}
		else
		{
			imgIrgPulseDet.setImageResource(R.drawable.heart_contact_unsupported);
		}
		if((mFeature & (1<<3)) == (1<<3))
		{
			imgPulseRateRngDet.setImageResource(R.drawable.heart_contact_supported);
		}
		else
		{
			imgPulseRateRngDet.setImageResource(R.drawable.heart_contact_unsupported);
		}
		if((mFeature & (1<<4)) == (1<<4))
		{
			imgMeaPosDet.setImageResource(R.drawable.heart_contact_supported);
		}
		else
		{
			imgMeaPosDet.setImageResource(R.drawable.heart_contact_unsupported);
		}
		// Bit 5 is the highest bit tested; bits 6 and 7 of the byte never affect the display.
		if((mFeature & (1<<5)) == (1<<5))
		{
			imgMultiBond.setImageResource(R.drawable.heart_contact_supported);
		}
		else
		{
			imgMultiBond.setImageResource(R.drawable.heart_contact_unsupported);
		}

        TextView modelnotv = (TextView) findViewById(R.id.modelno);
        // Prefixing "" turns a null value into the text "null" rather than passing null to
        // setText.
        modelnotv.setText("" + bunDISvalue.getString(BleToolboxActivity.MODEL_STRING));
        TextView manfnametv = (TextView) findViewById(R.id.manfname);
        manfnametv.setText("" + bunDISvalue.getString(BleToolboxActivity.MANF_NAME));
        TextView serialnotv = (TextView) findViewById(R.id.serialno);
        serialnotv.setText("" + bunDISvalue.getString(BleToolboxActivity.SERIAL_STRING));
        TextView hwrevtv = (TextView) findViewById(R.id.hwrev);
        hwrevtv.setText("" + bunDISvalue.getString(BleToolboxActivity.HWREV_STRING));
        TextView fwrevtv = (TextView) findViewById(R.id.fwrev);
        fwrevtv.setText("" + bunDISvalue.getString(BleToolboxActivity.FWREV_STRING));
        TextView swrevtv = (TextView) findViewById(R.id.swrev);
        swrevtv.setText("" + bunDISvalue.getString(BleToolboxActivity.SWREV_STRING));
        TextView pnpidtv = (TextView) findViewById(R.id.pnpid);
        pnpidtv.setText("" + bunDISvalue.getString(BleToolboxActivity.PNPID_STRING));

        btn_bpm_home = (Button)findViewById(R.id.btn_bpm_home);

        ((Button)findViewById(R.id.btn_bpm_home)).setOnTouchListener(new OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retVal;
				switch (event.getAction())
				{
		    		// Releasing finishes only this screen. The background is reset first so the
		    		// button is not left pressed.
		    		case MotionEvent.ACTION_UP:
		    		{
		    			v.setBackgroundResource(0);
		    			finish();
		    			retVal = true;
						break;
		    		}
					case MotionEvent.ACTION_DOWN:
					{
						v.setBackgroundResource(R.drawable.icon_bpm_g2x);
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
     * Clears the static reference and the button field, then releases drawables, all before
     * super.onDestroy runs.
     */
    @Override
	public void onDestroy()
    {
    	currentActobj = null;
    	btn_bpm_home = null;
    	// The layout must contain linearLayoutBpmDISMain, since unbindDrawables reads its
    	// background without a null check.
    	unbindDrawables(findViewById(R.id.linearLayoutBpmDISMain));
		System.gc();
		finish();
		super.onDestroy();
	}

    private void unbindDrawables(View view)
    {
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if((view instanceof ViewGroup) && !(view instanceof AdapterView))
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
}
