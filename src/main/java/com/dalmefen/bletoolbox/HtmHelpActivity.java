/*
 * Shows the activity_htm_help layout as a screen with one button that highlights while pressed and
 * closes the screen on release. onCreate stores the instance in currentActobj. onDestroy clears it
 * and unbinds drawables from the view tree.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

public class HtmHelpActivity extends Activity {

	/**
	 * Valid only from onCreate until onDestroy resets it to null; callers must test for null.
	 */
	public static HtmHelpActivity currentActobj;	//static object for terminate it from any class
	
	Button btn_htm_home;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_htm_help);
		
		currentActobj = this;
		
		btn_htm_home = (Button)findViewById(R.id.btn_htm_home);

	    final Button btn2 = (Button)findViewById(R.id.btn_htm_home);
	    btn2.setOnTouchListener(new View.OnTouchListener() 
	    {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
	            // Returning true consumes the handled actions; consuming ACTION_DOWN keeps the
	            // rest of the gesture coming to this view.
	            switch (event.getAction()) 
	            {
	            case MotionEvent.ACTION_DOWN:
	            {	
	            	//Button is Clicked
	            	v.setBackgroundResource(R.drawable.icon_htm_g2x);
	            }
	            break;
	            
	            case MotionEvent.ACTION_UP:
	            {	
	            	//Button is released
	            	v.setBackgroundResource(0);
		            // Finishing on release lets a cancelled touch just reset the background.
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
	            	// Moves and other actions are not consumed.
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
		// Unbinding happens before super.onDestroy, while the root view can still be looked up.
		unbindDrawables(findViewById(R.id.linearLayoutHtmHelpMain));
		System.gc();
		finish();
		super.onDestroy();
	}

	/**
	 * Clears background callbacks depth first and empties every container except AdapterView,
	 * which does not support removeAllViews.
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
