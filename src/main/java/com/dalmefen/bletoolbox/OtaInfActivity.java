/*
 * Displays seven strings passed as intent extras in the activity_ota_inf layout, logging each one
 * first. One button highlights while pressed and closes the screen on release. onCreate reads the
 * extras bundle, writes one TextView per key and wires the touch handling. onDestroy clears
 * currentActobj and tears down the tree under linearLayoutOtaDISMain through unbindDrawables.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

public class OtaInfActivity extends Activity {

	public static final String TAG = "OTA-INF";
	/**
	 * Refers to the live instance between onCreate and onDestroy and is null at other times, so
	 * callers elsewhere must check it.
	 */
	public static OtaInfActivity currentActobj;	//static object for terminate it from any class

	Button btn_ota_home;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ota_inf);
		
		currentActobj = this;

		// Precondition: the launching intent carries an extras bundle, because b is dereferenced
		// below without a check.
		Bundle b = getIntent().getExtras();
		
		Log.i(TAG, "onCreate" + b.getString("com.enzy.ble.modelstring"));
		Log.i(TAG, "onCreate" + b.getString("com.enzy.ble.manfname"));
		Log.i(TAG, "onCreate" + b.getString("com.enzy.ble.serialstring"));
		Log.i(TAG, "onCreate" + b.getString("com.enzy.ble.hwrevstring"));
		Log.i(TAG, "onCreate" + b.getString("com.enzy.ble.fwrevstring"));
		Log.i(TAG, "onCreate" + b.getString("com.enzy.ble.swrevstring"));
		Log.i(TAG, "onCreate" + b.getString("com.enzy.ble.pnpidstring"));
		
        TextView modelnotv = (TextView) findViewById(R.id.modelno);
        // When a key is missing, getString returns null and the "" concatenation shows the literal
        // text "null" instead of throwing; the six fields below behave the same way.
        modelnotv.setText("" + b.getString("com.enzy.ble.modelstring"));

        TextView manfnametv = (TextView) findViewById(R.id.manfname);
        manfnametv.setText("" + b.getString("com.enzy.ble.manfname"));

        TextView serialnotv = (TextView) findViewById(R.id.serialno);
        serialnotv.setText("" + b.getString("com.enzy.ble.serialstring"));

        TextView hwrevtv = (TextView) findViewById(R.id.hwrev);
        hwrevtv.setText("" + b.getString("com.enzy.ble.hwrevstring"));

        TextView fwrevtv = (TextView) findViewById(R.id.fwrev);
        fwrevtv.setText("" + b.getString("com.enzy.ble.fwrevstring"));

        TextView swrevtv = (TextView) findViewById(R.id.swrev);
        swrevtv.setText("" + b.getString("com.enzy.ble.swrevstring"));

        TextView pnpidtv = (TextView) findViewById(R.id.pnpid);
        pnpidtv.setText("" + b.getString("com.enzy.ble.pnpidstring"));

        btn_ota_home = (Button)findViewById(R.id.btn_ota_home);

	    // Uses the same view id as btn_ota_home, so both names point to one button.
	    final Button btn2 = (Button)findViewById(R.id.btn_ota_home);
	    btn2.setOnTouchListener(new View.OnTouchListener() 
	    {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
	            // Returning true consumes the handled actions, and consuming ACTION_DOWN is what
	            // lets the matching ACTION_UP or ACTION_CANCEL reach this view.
	            switch (event.getAction()) 
	            {
	            case MotionEvent.ACTION_DOWN:
	            {	
	            	//Button is Clicked
	            	v.setBackgroundResource(R.drawable.icon_ota_g2x);
	            }
	            break;
	            
	            case MotionEvent.ACTION_UP:
	            {	
	            	//Button is released
	            	v.setBackgroundResource(0);
		            // Finishing waits for release, so a touch that is cancelled or lands outside
		            // just removes the highlight.
		            finish();	// Finish current activity
	            }
	            break;
	            
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_OUTSIDE:
	            {
	            	//Button is Canceled
	            	v.setBackgroundResource(0);
	            }
	            break;
	            
	            default:
	            	// Actions not listed, such as moves, are passed on by returning false.
	            	return false;
	            }
				return true;
			}  	
	    });
	}

	@Override
	public void onDestroy() {
		currentActobj = null;
		finish();
		// Unbinding precedes super.onDestroy, while the root can still be found by id.
		unbindDrawables(findViewById(R.id.linearLayoutOtaDISMain));
		System.gc();
		finish();
		super.onDestroy();
	}

	/**
	 * Recursively clears each view's background callback and, for containers other than
	 * AdapterView, processes the children first and then detaches them with removeAllViews.
	 * AdapterView is left alone because its removeAllViews is unsupported.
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

}
