/*
 * Reads seven device description strings from the launching intent's extras, logs each one and
 * shows each in its own TextView. A touch listener on the home button shows a pressed background
 * on touch down and closes the activity on release. The static currentActobj is set in onCreate
 * and cleared in onDestroy. onDestroy also walks the layout tree, detaching background drawables
 * and removing child views.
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

// ========================================================================================== //
// Device Information activity
// ========================================================================================== //

public class SpsInfActivity extends Activity
{	
	Button btn_sps_home;
    public static final String TAG = "SPS-INF";
	/**
	 * Static handle to the running instance: onCreate assigns it and onDestroy resets it to null.
	 */
	public static SpsInfActivity currentActobj=null;
	
	// ========================================================================================== //
    // OnCreate: Activity created
    // ========================================================================================== //
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sps_inf);
		currentActobj = this;
        Bundle extras = getIntent().getExtras();
        
        // Each value is read with getString, so a key absent from the extras yields null.
        Log.i(TAG,"onCreate"+extras.getString("com.enzy.ble.modelstring"));
        Log.i(TAG,"onCreate"+extras.getString("com.enzy.ble.manfname"));
        Log.i(TAG,"onCreate"+extras.getString("com.enzy.ble.serialstring"));
        Log.i(TAG,"onCreate"+extras.getString("com.enzy.ble.hwrevstring"));
        Log.i(TAG,"onCreate"+extras.getString("com.enzy.ble.fwrevstring"));
        Log.i(TAG,"onCreate"+extras.getString("com.enzy.ble.swrevstring"));
        Log.i(TAG,"onCreate"+extras.getString("com.enzy.ble.pnpidstring"));
        
        TextView  modelnotv   = (TextView) findViewById(R.id.modelno);
        // Prefixing with an empty string turns a null value into the text "null", so a missing
        // extra appears on screen as the word null.
        modelnotv.setText(""+extras.getString("com.enzy.ble.modelstring"));
        
	    TextView manfnametv   = (TextView) findViewById(R.id.manfname);
	    manfnametv.setText(""+extras.getString("com.enzy.ble.manfname"));
		
	    TextView  serialnotv   = (TextView) findViewById(R.id.serialno);
	    serialnotv.setText(""+extras.getString("com.enzy.ble.serialstring"));
	    
	    TextView  hwrevtv   = (TextView) findViewById(R.id.hwrev);
	    hwrevtv.setText(""+extras.getString("com.enzy.ble.hwrevstring"));
	    
	    TextView  fwrevtv   = (TextView) findViewById(R.id.fwrev);
	    fwrevtv.setText(""+extras.getString("com.enzy.ble.fwrevstring"));
	    
	    TextView  swrevtv   = (TextView) findViewById(R.id.swrev);
	    swrevtv.setText(""+extras.getString("com.enzy.ble.swrevstring"));
	    
	    TextView  pnpidtv   = (TextView) findViewById(R.id.pnpid);
	    pnpidtv.setText(""+extras.getString("com.enzy.ble.pnpidstring"));
	    
	    btn_sps_home = (Button) findViewById(R.id.btn_sps_home);
		Button btn_sps_home = (Button) findViewById(R.id.btn_sps_home);
		btn_sps_home.setOnTouchListener(new View.OnTouchListener() 
		{
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        switch (event.getAction())
		        {
		            // Consuming the down event lets the later up or cancel event of the same
		            // gesture reach this listener; the pressed drawable stays until one of those
		            // arrives.
		            case MotionEvent.ACTION_DOWN: 
		            {
		                v.setBackgroundResource(R.drawable.icon_sps_g2x);
		                return true;
		            }
		            case MotionEvent.ACTION_UP:
		            {
		            	// No check is made of where the finger lifted, so any release that is not
		            	// cancelled clears the pressed background and ends the activity.
		            	v.setBackgroundResource(0);
		           	 	finish();
		           	 	return true;
		            }
		            // A cancelled or outside touch only restores the plain background and leaves
		            // the activity open.
		            case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_OUTSIDE: 
		            {
		                v.setBackgroundResource(0);
		                return true;
		            }
		        }
		        // Any other action, such as a move, is left unconsumed.
		        return false;
		    }
		});
	}

	// ========================================================================================== //
    // onDestroy: Activity about to be destroyed
    // ========================================================================================== //
	@Override
	public void onDestroy() {
		
		currentActobj= null;
		finish();
		// Starts the teardown from the root layout, so every view below it is visited.
		unbindDrawables(findViewById(R.id.linearLayoutSpsDISMain));
		System.gc();
		finish();
		super.onDestroy();
	}
	
	/** Releases drawable callbacks and removes child views of the given layout tree **/
	private void unbindDrawables(View view)
	{
		// Clearing the callback stops the drawable from holding a reference back to its view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView is skipped because it rejects removeAllViews. Children are recursed into
		// before the parent is emptied, so the whole subtree is unbound first.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
		((ViewGroup) view).removeAllViews();
		}
	}
}
