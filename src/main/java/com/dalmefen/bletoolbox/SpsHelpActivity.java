/*
 * Shows a help screen whose single home button closes it when released. While alive, it exposes
 * itself through a static field. On destroy it detaches drawable callbacks and empties the view
 * tree.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

public class SpsHelpActivity  extends Activity {
	
	Button btn_sps_home;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance exists.
	 */
	public static SpsHelpActivity currentActobj;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sps_help);
        currentActobj = this;
        
        btn_sps_home = (Button) findViewById(R.id.btn_sps_home);
        
        ((Button) findViewById(R.id.btn_sps_home)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean rtVal = false;
				// Returning true on ACTION_DOWN is what lets the later UP or CANCEL reach this
				// listener; only UP finishes the activity.
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.icon_sps_g2x);
					rtVal = true;
					break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(0);
						SpsHelpActivity.this.finish();  
						rtVal = true;
					break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						v.setBackgroundResource(0);
					rtVal = true;
					break;
				}
			return rtVal;
			}
    	});
    }
    
    
    
    @Override
	public void onDestroy(){
    	currentActobj = null;
    	unbindDrawables(findViewById(R.id.linearLayoutSpsHelpMain));
    	System.gc();
    	finish();
	    super.onDestroy();
	}
	
	/**
	 * Recurses through the tree; AdapterView is skipped because its removeAllViews throws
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
    
}
