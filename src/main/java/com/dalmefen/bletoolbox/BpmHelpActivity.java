/*
 * Shows a help layout whose single home button shows a pressed drawable while held and closes the
 * screen on release. onDestroy clears the static reference and the button field, then strips
 * background drawables from the layout tree.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

public class BpmHelpActivity extends Activity
{
	Button btn_bpm_home;
	/**
	 * Set in onCreate and cleared in onDestroy; nothing in this class reads it.
	 */
	public static BpmHelpActivity currentActobj = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bpm_help);
        currentActobj = this;
        btn_bpm_home = (Button)findViewById(R.id.btn_bpm_home);

        ((Button)findViewById(R.id.btn_bpm_home)).setOnTouchListener(new OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retVal;
				switch (event.getAction())
				{
		    		// finish closes only this screen. The drawable is cleared first so it is not
		    		// left showing as pressed.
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

    @Override
	public void onDestroy()
    {
    	currentActobj = null;
    	btn_bpm_home = null;
    	// Releases drawables depth first, the same way as in BleToolboxActivity, starting at
    	// linearLayoutBpmHelpMain.
    	unbindDrawables(findViewById(R.id.linearLayoutBpmHelpMain));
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
		// AdapterView is excluded because its removeAllViews throws UnsupportedOperationException.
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
