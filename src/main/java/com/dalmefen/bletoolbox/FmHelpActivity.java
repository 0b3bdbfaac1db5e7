/*
 * Shows a help layout with a home button that closes the screen on release. The public static
 * instance handle lives from onCreate to onDestroy, and teardown detaches background drawables
 * across the layout.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

public class FmHelpActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before creation and after teardown.
	 */
	public static FmHelpActivity currentActobj;
	Button btn_fm_home;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fm_help);

		currentActobj = this;

		btn_fm_home = (Button) findViewById(R.id.btn_fm_home);
		btn_fm_home.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Down sets the pressed background, cancel or outside clears it, and up clears it
				// and finishes. Other actions return false and are not consumed.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.setBackgroundResource(R.drawable.icon_findme_g2x);
					return true;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE: {
					v.setBackgroundResource(0);
					return true;
				}
				case MotionEvent.ACTION_UP: {
					v.setBackgroundResource(0);
					finish();
					return true;
				}
				}
				return false;
			}
		});

	}

	@Override
	public void onDestroy() {
		currentActobj = null;
		unbindDrawables(findViewById(R.id.linearLayoutFmHelpMain));
		System.gc();
		this.finish();
		super.onDestroy();
	}

	/**
	 * Children are walked before removeAllViews empties their container. AdapterView is skipped
	 * because it rejects that call.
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
