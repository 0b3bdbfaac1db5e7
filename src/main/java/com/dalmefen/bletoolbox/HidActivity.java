/*
 * Shows a layout whose home button, on release, returns to the main toolbox screen through
 * onBackPressed.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class HidActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before creation and after teardown.
	 */
	public static HidActivity currentActobj;
	Button btn_hid_bckmain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hid);

		currentActobj = this;

		((Button) findViewById(R.id.btn_hid_bckmain)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.setBackgroundResource(R.drawable.icon_home_g2x);
					return true;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE: {
					v.setBackgroundResource(0);
					return true;
				}
				case MotionEvent.ACTION_UP: {
					v.setBackgroundResource(0);
					// Routes the home button through the same path as the back key.
					onBackPressed();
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
		super.onDestroy();
		// Requests a collection only after the superclass has torn the activity down.
		Runtime.getRuntime().gc();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, BleToolboxActivity.class);
		// Brings an existing BleToolboxActivity in this task to the front instead of stacking a
		// new one, and super.onBackPressed then finishes this activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		super.onBackPressed();
	}
}
