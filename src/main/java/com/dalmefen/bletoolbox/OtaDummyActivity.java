/*
 * Shows the activity_otadummy layout with one button. Pressing the button, like the back key, goes
 * through onBackPressed, which brings BleToolboxActivity forward and then ends this screen.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class OtaDummyActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy; null when no instance is live.
	 */
	public static OtaDummyActivity currentActobj;	//static object for terminate it from any class
	
	Button btn_ota_bckmain;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otadummy);
		
		currentActobj = this;

	    final Button btn1 = (Button)findViewById(R.id.btn_ota_bckmain);
	    btn1.setOnTouchListener(new View.OnTouchListener() 
	    {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
	            // Consuming ACTION_DOWN by returning true lets this view receive the rest of the
	            // gesture.
	            switch (event.getAction()) 
	            {
	            case MotionEvent.ACTION_DOWN:
	            {	
	            	//Button is Clicked
	            	v.setBackgroundResource(R.drawable.icon_home_g2x);
	            }
	            break;
	            
	            case MotionEvent.ACTION_UP:
	            {	
	            	//Button is released
	            	v.setBackgroundResource(0);
	        		// The button and the back key share one path, so both return to
	        		// BleToolboxActivity.
	        		onBackPressed();	//Return Back to the Previous Activity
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
	            	// Unhandled actions such as moves are not consumed.
	            	return false;
	            }
				return true;
			}  	
	    });
	}

	@Override
	public void onDestroy() {
		currentActobj = null;

		super.onDestroy();
		// Garbage collection is requested only after super.onDestroy has run.
		Runtime.getRuntime().gc();
	}

	@Override
	public void onBackPressed() {
		
		// FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing BleToolboxActivity in the task to the
		// top instead of creating another one.
		Intent myIntent1 = new Intent(this, BleToolboxActivity.class);
		myIntent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(myIntent1);
		
		// The default back handling then finishes this activity.
		super.onBackPressed();
	}
}
